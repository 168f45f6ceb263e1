/*
 * Writes SDK log entries to a text file in a vivounion folder under the public Downloads
 * directory, doing all file work on one dedicated background thread. startLogging starts that
 * thread, binds a Handler to its looper and picks a file name from the current time. The four
 * level methods post each entry to that Handler, and writeLog appends it through a stream and
 * writer that stay open across calls. A block of device and app details is written before the
 * first entry of a file that did not exist yet. dumpDeviceInfo writes the same block to a separate
 * per-package file, replacing it each time, when the debug switch is on.
 */
package com.vivo.unionsdk.log;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.vivo.unionsdk.data.AccountInfo;
import com.vivo.unionsdk.debug.DebugSwitch;
import com.vivo.unionsdk.dynamic.client.internal.ContextHolder;
import com.vivo.unionsdk.dynamic.client.internal.HostInfo;
import com.vivo.unionsdk.utils.Device;
import com.vivo.unionsdk.utils.FileUtils;
import com.vivo.unionsdk.utils.Helpers;
import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.SafetyTask;
import com.vivo.unionsdk.utils.ThreadUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class FileLogger {

    /**
     * Every write runs on this one thread, so the shared stream and writer are never used by two
     * threads at once.
     */
    private static final HandlerThread logThread = new HandlerThread("V_UnionLogThread");
    /**
     * Empty until startLogging runs; while it is empty, writeLog drops every entry.
     */
    private static final AtomicReference<String> currentFileName = new AtomicReference<>();
    private static Handler logHandler = null;
    /**
     * Opened lazily by the first writeLog call and then reused; both stay bound to the file that
     * was current when they were opened.
     */
    private static FileOutputStream logStream = null;
    private static BufferedWriter logWriter = null;

    public static void logDebug(String tag, String msg, Throwable t) {
        postLog("D", tag, msg, t);
    }

    public static void logInfo(String tag, String msg, Throwable t) {
        postLog("I", tag, msg, t);
    }

    public static void logWarning(String tag, String msg, Throwable t) {
        postLog("W", tag, msg, t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        postLog("E", tag, msg, t);
    }

    /**
     * If startLogging has not run, logHandler is null and post throws; the outer catch swallows
     * this, so the entry is silently lost. Failures inside writeLog are swallowed on the log
     * thread as well.
     */
    private static void postLog(final String level, final String tag, final String msg, final Throwable t) {
        try {
            logHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeLog(level, tag, msg, t);
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
        }
    }

    private static void writeLog(String level, String tag, String msg, Throwable t) {
        if (TextUtils.isEmpty(currentFileName.get())) {
            return;
        }
        final String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File file = new File(absolutePath, "vivounion");
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            File logFile = new File(file, currentFileName.get());
            // Existence must be checked before the stream is opened, because opening a
            // FileOutputStream in append mode creates the file, and a later check would never see
            // a new file.
            boolean isNewFile = !logFile.exists();
            if (logStream == null || logWriter == null) {
                logStream = new FileOutputStream(logFile, true);
                logWriter = new BufferedWriter(new OutputStreamWriter(logStream));
            }
            // The header goes in only when the file was just created, so appending to an existing
            // file never repeats it.
            if (isNewFile) {
                Context context = ContextHolder.getContext();
                if (context != null) {
                    try {
                        writeDeviceInfo(context, logWriter);
                        logWriter.write("\n");
                    } catch (Throwable e) {
                    }
                }
            }
            // flush after every entry so the text reaches the file even if the process dies before
            // anything is closed.
            logWriter.write(LOG.formatLog(level, tag, msg, t));
            logWriter.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void startLogging() {
        try {
            // Guards against starting the thread twice, which would throw; repeat calls only
            // refresh the file name.
            if (!logThread.isAlive()) {
                logThread.start();
            }
            if (logHandler == null) {
                logHandler = new Handler(logThread.getLooper());
            }
            // Each call picks a new name from the current time formatted with LOG.sDateFormat.
            currentFileName.set("log_vivounion_" + LOG.sDateFormat.format(System.currentTimeMillis()) + ".txt");
        } catch (Throwable e) {
        }
    }

    /**
     * The last header line has no trailing newline, which is why writeLog writes one after it. Any
     * write failure is rethrown to the caller.
     */
    private static void writeDeviceInfo(Context context, BufferedWriter bufferedWriter) throws IOException {
        String vivoId = AccountInfo.getInstance(context).getUserId();
        String productName = Device.getProductName();
        try {
            bufferedWriter.write("manufacturer: " + Build.MANUFACTURER + "\n");
            bufferedWriter.write("productName: " + productName + "\n");
            bufferedWriter.write("packageName: " + context.getPackageName() + "\n");
            bufferedWriter.write("gameVersionCode: " + Helpers.getAppVersionCode(context, context.getPackageName()) + "\n");
            bufferedWriter.write("gameVersionName: " + Helpers.getAppVersionName(context, context.getPackageName()) + "\n");
            bufferedWriter.write("userId: " + vivoId + "\n");
            bufferedWriter.write("hostVersion: " + HostInfo.getInstance().getHostVersion() + "\n");
            bufferedWriter.write("currentVersion: 4.8.7.0\n");
            bufferedWriter.write("currentTime: " + LOG.sDateFormat.format(new Date()));
        } catch (Throwable e) {
            throw e;
        }
    }

    public static void dumpDeviceInfo(final Context context) {
        if (context == null) {
            return;
        }
        if (!DebugSwitch.getInstance().isEnabled()) {
            return;
        }
        ThreadUtils.runOnWorkerThread(new SafetyTask() {
            @Override
            public void doTask() {
                try {
                    final String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    File file = new File(absolutePath, "vivounion");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    FileOutputStream fileOutputStream = null;
                    BufferedWriter writer = null;
                    try {
                        File deviceFile = new File(file, "deviceInfo_" + context.getPackageName() + ".txt");
                        // false opens the file for overwriting, so each dump replaces the previous
                        // one instead of adding to it.
                        fileOutputStream = new FileOutputStream(deviceFile, false);
                        writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                        writeDeviceInfo(context, writer);
                    } catch (Throwable e) {
                    } finally {
                        // The writer is closed before the stream so its buffered text is flushed
                        // into the file first.
                        FileUtils.closeQuietly(writer);
                        FileUtils.closeQuietly(fileOutputStream);
                    }
                } catch (Throwable e) {
                }
            }
        });
    }
}
