/*
 * Walks through a game's use of the SDK logging under Robolectric. It points the report URL at a
 * locally running server, turns on debug output, writes file log entries at four levels plus a
 * device dump, and runs the login-log upload path. It then prints every file in the download log
 * folder. Nothing is asserted, so the output has to be read by eye.
 */
package com.vivo.unionsdk.example;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.vivo.unionsdk.SdkConfig;
import com.vivo.unionsdk.log.FileLogger;
import com.vivo.unionsdk.log.LogUploader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What a game does with the SDK's logging. Run it with
 * {@code mvn -B test -Dtest=LogExample -DreportUrl=http://127.0.0.1:PORT/report}.
 */
@RunWith(RobolectricTestRunner.class)
public class LogExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // When the reportUrl property is unset, putString stores null, which removes the key, so
        // EventReporter sends nothing.
        context.getSharedPreferences(SdkConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("reportUrl", System.getProperty("reportUrl")).commit();
        // The Robolectric equivalent of the setprop switch: DebugSwitch.isEnabled returns true,
        // and dumpDeviceInfo writes its file, as FileLoggerTest expects.
        ShadowLog.setLoggable("VivoUnionSDK", Log.DEBUG);

        FileLogger.startLogging();
        FileLogger.logDebug("UnionActivity", "game started", null);
        FileLogger.logInfo("SdkInitManager", "sdk initialised", null);
        FileLogger.logWarning("WebManager", "slow network", null);
        FileLogger.logError("PayManager", "pay failed", new IllegalStateException("order expired"));
        FileLogger.dumpDeviceInfo(context);

        // Tags are initialised before the queue and before any log call, the same order
        // LogUploaderTest uses.
        LogUploader.initLoginTags(context);
        LogUploader.initLogQueue(context);
        LogUploader.log("WebActivity", "login page opened");
        LogUploader.log("VivoAccountCallbackWrap", "login succeeded");
        LogUploader.onLoginReset(true, context);

        // The files appear in the background, so a fixed pause comes before the listing. If the
        // folder was never created, listFiles returns null and the loop throws.
        Thread.sleep(2000);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vivounion");
        for (File file : dir.listFiles()) {
            System.out.println("===== " + file.getName() + "\n" + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
    }
}
