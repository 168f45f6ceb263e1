/*
 * Runs tasks one at a time, in submission order, on one background thread that is not shut down
 * here. Queuing a task and waiting for it therefore shows that all earlier tasks have finished.
 */
package com.vivo.unionsdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static void runOnWorkerThread(Runnable task) {
        worker.execute(task);
    }
}
