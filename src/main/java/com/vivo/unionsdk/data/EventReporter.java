/*
 * Posts one event as a URL-encoded form to the report URL kept in the SDK config. The URL is read
 * on the calling thread, and when it is missing or empty nothing is sent. Otherwise encoding and
 * the HTTP round trip run on the single shared worker thread, wrapped in a SafetyTask, so a
 * failure is dropped with no retry and no callback.
 */
package com.vivo.unionsdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.unionsdk.SdkConfig;
import com.vivo.unionsdk.utils.FileUtils;
import com.vivo.unionsdk.utils.SafetyTask;
import com.vivo.unionsdk.utils.ThreadUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends events to the SDK's data-report server, whose URL the SDK config keeps under "reportUrl".
 */
public class EventReporter {

    public static void report(final HashMap<String, String> params, Context context) {
        final String reportUrl = SdkConfig.getInstance(context).getConfig("reportUrl", null);
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }
        ThreadUtils.runOnWorkerThread(new SafetyTask() {
            @Override
            public void doTask() throws Exception {
                StringBuilder body = new StringBuilder();
                // The map is read later, on the worker thread, so changes a caller makes after
                // report returns can still reach the body. A null key or value makes URLEncoder
                // throw, which drops the whole report. Example: {a=1, b=x y} gives a=1&b=x+y, in
                // HashMap iteration order.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
                OutputStream out = null;
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.flush();
                    // Reading the response code makes the request complete. The status is not
                    // checked, so an error answer is treated the same as success.
                    connection.getResponseCode();
                } finally {
                    // closeQuietly accepts the null left when getOutputStream failed, and
                    // disconnect runs in every case.
                    FileUtils.closeQuietly(out);
                    connection.disconnect();
                }
            }
        });
    }
}
