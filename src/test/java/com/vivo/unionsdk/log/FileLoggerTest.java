/*
 * Checks the file logger under Robolectric in three ways. A log file must start with a device
 * header and then hold its entries in order. The device-info dump must be written only while the
 * debug switch is on. LOG's shared date format must give correct text when used from several
 * threads at once. setUp seeds a user id and installs a host package so the header has known
 * values. Files are written in the background, so reads poll the download folder for the expected
 * text instead of reading once.
 */
package com.vivo.unionsdk.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import com.vivo.unionsdk.data.AccountInfo;
import com.vivo.unionsdk.dynamic.client.internal.HostInfo;
import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.ThreadUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder the logger writes to, searched by name prefix in readWhenContains.
     */
    private final File logDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vivounion");

    @Before
    public void setUp() {
        // commit writes synchronously, so the id is stored before any logging starts, and the
        // header check expects u1001.
        context.getSharedPreferences(AccountInfo.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(AccountInfo.KEY_USER_ID, "u1001").commit();
        PackageInfo host = new PackageInfo();
        host.packageName = HostInfo.HOST_PACKAGE_NAME;
        // assertHeader expects exactly this value on the hostVersion line, which HostInfo reads
        // through the package manager.
        host.versionCode = 4200;
        shadowOf(context.getPackageManager()).installPackage(host);
    }

    @Test
    public void logEntriesAreWrittenAfterDeviceHeader() throws Exception {
        FileLogger.startLogging();
        FileLogger.logInfo("UnionActivity", "game started", null);
        FileLogger.logError("PayManager", "pay failed", new IllegalStateException("no network"));

        // Polls for the exception text, the last thing written, before checking the order.
        String log = readWhenContains("log_vivounion_", "IllegalStateException: no network");
        assertHeader(log);
        // Both entries must follow the header's currentTime line, and the error must follow the
        // info entry. The space before the level letter separates it from the timestamp that
        // LOG.formatLog puts first.
        int header = log.indexOf("currentTime: ");
        assertTrue(log.indexOf(" I/UnionActivity: game started\n") > header);
        assertTrue(log.indexOf(" E/PayManager: pay failed\n") > log.indexOf("game started"));
        // The stack trace reaches the file: its frames name this test class, which created the
        // exception.
        assertTrue(log.contains("at " + getClass().getName()));
    }

    @Test
    public void deviceInfoIsDumpedOnlyWhenDebugSwitchIsOn() throws Exception {
        String deviceFile = "deviceInfo_" + context.getPackageName() + ".txt";
        // With no loggable level set for the tag, Robolectric reports DEBUG as not loggable, so
        // this call is expected to write nothing.
        FileLogger.dumpDeviceInfo(context);
        // An empty task queued on the single worker finishes only after every earlier task, so the
        // absence check below does not race any dump work queued there.
        CountDownLatch workerDone = new CountDownLatch(1);
        ThreadUtils.runOnWorkerThread(workerDone::countDown);
        assertTrue(workerDone.await(5, TimeUnit.SECONDS));
        assertFalse(new File(logDir, deviceFile).exists());

        ShadowLog.setLoggable("VivoUnionSDK", Log.DEBUG);
        FileLogger.dumpDeviceInfo(context);
        // With the switch on, the dump file must carry the same header as the log file.
        assertHeader(readWhenContains(deviceFile, "currentTime: "));
    }

    @Test
    public void timesAreFormattedRightFromSeveralThreads() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int n = 0; n < 4; n++) {
            // The four threads start 0, 400, 800 and 1200 days after the epoch. Each takes 20000
            // steps of 3607 s (one hour and seven seconds), about 835 days, so the ranges overlap
            // and every step changes the minutes and seconds.
            final long start = n * 400 * DateUtils.DAY_IN_MILLIS;
            results.add(pool.submit(() -> {
                // Each thread keeps its own format as the reference. Both use the default time
                // zone, so correct output must match exactly.
                SimpleDateFormat own = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
                for (int i = 0; i < 20000; i++) {
                    long time = start + i * 3_607_000L;
                    // format(long) boxes the value and goes through Format.format(Object) into the
                    // synchronized override.
                    if (!LOG.sDateFormat.format(time).equals(own.format(time))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            // get rethrows any exception from a thread, so a crash fails the test as well as a
            // mismatch does.
            assertTrue(result.get());
        }
        pool.shutdown();
    }

    /**
     * Each value is matched together with its surrounding newlines, so a value that only begins
     * with the expected one, such as 42000 for 4200, does not pass.
     */
    private void assertHeader(String text) throws Exception {
        PackageInfo game = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The header must be the very start of the text.
        assertTrue(text, text.startsWith("manufacturer: "));
        assertTrue(text, text.contains("\npackageName: " + context.getPackageName() + "\n"));
        assertTrue(text, text.contains("\ngameVersionCode: " + game.versionCode + "\n"));
        assertTrue(text, text.contains("\ngameVersionName: " + game.versionName + "\n"));
        assertTrue(text, text.contains("\nuserId: u1001\n"));
        assertTrue(text, text.contains("\nhostVersion: 4200\n"));
        assertTrue(text, text.contains("\ncurrentVersion: 4.8.7.0\n"));
    }

    private String readWhenContains(String namePrefix, String expected) throws Exception {
        String text = "";
        // Up to 250 tries 20 ms apart, about 5 seconds. On timeout it returns the text last read,
        // possibly empty, so the caller's assertion shows it.
        for (int i = 0; i < 250 && !text.contains(expected); i++) {
            Thread.sleep(20);
            File[] files = logDir.listFiles((dir, name) -> name.startsWith(namePrefix));
            // More than one matching file counts as not ready, so leftover files from an earlier
            // run make the read time out.
            if (files != null && files.length == 1) {
                text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            }
        }
        return text;
    }
}
