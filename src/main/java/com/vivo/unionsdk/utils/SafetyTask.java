package com.vivo.unionsdk.utils;

/**
 * A task whose failure never kills the thread that runs it.
 */
public abstract class SafetyTask implements Runnable {

    /**
     * Catches Throwable, so Errors are swallowed too and a failed task leaves no log.
     */
    @Override
    public final void run() {
        try {
            doTask();
        } catch (Throwable ignored) {
        }
    }

    public abstract void doTask() throws Exception;
}
