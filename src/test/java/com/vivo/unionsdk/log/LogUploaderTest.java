/*
 * Tests the log uploader against a local MockWebServer whose URL is stored as reportUrl. Each test
 * seeds the SDK config, drives the uploader, and decodes the form body of the report it posts. The
 * tests cover the login upload with its tag filter and size limit, the daily cap of five uploads,
 * and the cases where nothing is collected.
 */
package com.vivo.unionsdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.vivo.unionsdk.SdkConfig;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    /**
     * With fail-fast set, every request at once gets an empty 200 answer, so no responses need to
     * be queued.
     */
    @Before
    public void setUp() throws Exception {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
        server.start();
        // LogUploader caches the day's upload record: each test starts from its own config's
        Field record = LogUploader.class.getDeclaredField("uploadRecord");
        // Reflection reaches a private static field, so renaming that field breaks every test here
        // at setUp.
        record.setAccessible(true);
        record.set(null, null);
        // The URL is stored before any uploader call, since EventReporter reads it on each report
        // and drops the report when it is absent.
        config().putString("reportUrl", server.url("/report").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void loginLogsAreUploadedWhenLoginEnds() throws Exception {
        // With a limit of two, three kept entries go in and the oldest, "open login page", is
        // expected to be dropped, as BoundedQueue does.
        config().putString("logLimitNumber", "2").commit();
        LogUploader.initLoginTags(context);
        LogUploader.initLogQueue(context);
        LogUploader.log("WebActivity", "open login page");
        // An entry under a tag outside the login tags is expected to be left out of the report.
        LogUploader.log("UnlistedTag", "not kept");
        LogUploader.log("WebActivity", "login page loaded");
        LogUploader.log("VivoAccountCallbackWrap", "login ok");
        LogUploader.onLoginReset(true, context);

        Map<String, String> report = takeReport();
        // Fixed field values expected for a login upload. The exit path in the next test sends
        // log_scene 2 instead.
        assertEquals("439", report.get("key"));
        assertEquals("0", report.get("log_scene"));
        assertEquals("[login page loaded, login ok]", report.get("logs_upload"));
    }

    @Test
    public void sixthUploadOfADayIsNotSent() throws Exception {
        // a full count stored more than a day ago starts a new day
        config().putString("logUploadRecord", "{\"day\":" + (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - 1) + ",\"count\":5}").commit();
        // The stored day lies one millisecond past a full day back, so its count of 5 must not
        // block today's uploads.
        LogUploader.initLogQueue(context);
        // Five uploads use up the day's allowance. Each one is awaited, so they are counted in
        // order.
        for (int i = 0; i < 5; i++) {
            LogUploader.onExitReset(true, context);
            assertEquals("2", takeReport().get("log_scene"));
        }
        LogUploader.onExitReset(true, context);
        // No request within one second is taken to mean the sixth upload was held back.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void nothingIsCollectedWhenSwitchIsOffOrPhoneIsVivo() throws Exception {
        config().putString("logUploadSwitch", "false").commit();
        assertNothingCollected();
        config().remove("logUploadSwitch").commit();
        // The upper-case manufacturer string checks that the phone test ignores case.
        ShadowBuild.setManufacturer("VIVO");
        assertNothingCollected();
    }

    private void assertNothingCollected() throws Exception {
        LogUploader.initLoginTags(context);
        LogUploader.initLogQueue(context);
        LogUploader.log("WebActivity", "login page loaded");
        LogUploader.onExitReset(true, context);
        // The exit report is still sent, with an empty list, so the test waits for a real request
        // instead of for silence.
        assertEquals("[]", takeReport().get("logs_upload"));
    }

    private SharedPreferences.Editor config() {
        return context.getSharedPreferences(SdkConfig.PREFS_NAME, Context.MODE_PRIVATE).edit();
    }

    private Map<String, String> takeReport() throws Exception {
        // takeRequest returns null after 5 seconds without a request, and getBody then throws,
        // failing the test.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        Map<String, String> fields = new HashMap<>();
        for (String field : request.getBody().readUtf8().split("&")) {
            // URLDecoder turns '+' back into a space, matching URLEncoder on the sending side, so
            // "login ok" comes back unchanged.
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
        }
        return fields;
    }
}
