/*
 * Collects log messages whose tag is in one of three configured tag lists into a bounded in-memory
 * queue, and reports the queue as one event when a login, pay or exit flow ends. The init methods
 * read comma-separated tag lists from SdkConfig, with built-in defaults, and recompute the shared
 * enabled flag. initLogQueue must run before log has anywhere to put messages. The reset methods
 * clear tag lists, may upload with a scene code, and may empty the queue. Uploads are limited to
 * five per day-long window, counted in a record stored through SdkConfig.
 */
package com.vivo.unionsdk.log;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.vivo.unionsdk.SdkConfig;
import com.vivo.unionsdk.data.EventReporter;
import com.vivo.unionsdk.utils.Helpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * @ClasName: LogUploader
 * @Description: Sdk自己需要的日志上传到后台
 */

public final class LogUploader {
    /**
     * Gates log and the login and pay resets. It starts true, is recomputed by every init call,
     * and is turned off when log throws.
     */
    private static final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Copy-on-write lists, so log can read them on any thread while init and reset calls clear and
     * refill them.
     */
    private static final List<String> loginLogTags = new CopyOnWriteArrayList<>();
    private static final List<String> payLogTags = new CopyOnWriteArrayList<>();
    private static final List<String> commonLogTags = new CopyOnWriteArrayList<>();
    /**
     * Null until initLogQueue runs, and while it is null every offer and upload is skipped. Its
     * capacity comes from getLogLimit.
     */
    private static BoundedQueue<String> logQueue = null;
    /**
     * Loaded from SdkConfig on the first upload and kept in memory afterwards.
     */
    private static UploadRecord uploadRecord = null;

    /**
     * Falls back to 200 when the config value does not parse as an int, for example "abc".
     */
    private static int getLogLimit(Context context) {
        int limit = 200;
        try {
            limit = Integer.parseInt(SdkConfig.getInstance(context).getConfig("logLimitNumber", "200"));
        } catch (Throwable ignored) {
        }
        return limit;
    }

    /**
     * The config flag defaults to true but is combined with the negated Helpers device check. If
     * reading the config throws, the result is false.
     */
    private static boolean isUploadSwitchOn(Context context) {
        boolean on = false;
        try {
            on = Boolean.parseBoolean(SdkConfig.getInstance(context).getConfig("logUploadSwitch", "true")) && !Helpers.isVivoMobile();
        } catch (Throwable ignored) {
        }
        return on;
    }

    private static void refreshEnabled(Context context) {
        enabled.set(isUploadSwitchOn(context));
    }

    private static void loadCommonTags(Context context) {
        commonLogTags.clear();
        String commonTagsStr = SdkConfig.getInstance(context).getConfig("commonLogTags", "UnionActivity,SdkInitManager,ClientLoader,CookieShareManager,WebManager,UnionManager,SdkToApkInvoker");
        // Parts are not trimmed: "A, B" gives " B", which will not match the tag "B".
        String[] tags = commonTagsStr.split(",");
        commonLogTags.addAll(Arrays.asList(tags));
    }

    /**
     * Login tags are replaced on every call, but the common list is loaded only if it is empty, so
     * an existing common list is kept.
     */
    public static void initLoginTags(Context context) {
        try {
            refreshEnabled(context);
            if (!enabled.get()) {
                return;
            }
            loginLogTags.clear();
            String loginTagsStr = SdkConfig.getInstance(context).getConfig("loginLogTags", "WebManager,WebActivity,VivoAccountCallbackWrap");
            String[] loginTags = loginTagsStr.split(",");
            loginLogTags.addAll(Arrays.asList(loginTags));

            if (commonLogTags.size() == 0) {
                loadCommonTags(context);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void initCommonTags(Context context) {
        try {
            refreshEnabled(context);
            if (!enabled.get()) {
                return;
            }
            if (context != null) {
                if (commonLogTags.size() == 0) {
                    loadCommonTags(context);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void initPayTags(Context context) {
        try {
            refreshEnabled(context);
            if (!enabled.get()) {
                return;
            }
            if (context != null) {

                payLogTags.clear();
                String payTagsStr = SdkConfig.getInstance(context).getConfig("payLogTags", "WebManager,WebActivity,PayManager,VivoPayCallbackWrapper");
                String[] payTags = payTagsStr.split(",");
                payLogTags.addAll(Arrays.asList(payTags));

                if (commonLogTags.size() == 0) {
                    loadCommonTags(context);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike the other init methods, this one creates the queue even when uploading is disabled.
     * Each call replaces the queue and discards anything already in it.
     */
    public static void initLogQueue(Context context) {
        try {
            refreshEnabled(context);
            logQueue = new BoundedQueue<>(getLogLimit(context));
            if (commonLogTags.size() == 0) {
                loadCommonTags(context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses scene 2 and ignores the enabled flag. It clears the pay and common tags but leaves the
     * login tags in place, and empties the queue after the upload.
     */
    public static void onExitReset(boolean upload, Context context) {
        try {
            payLogTags.clear();
            commonLogTags.clear();
            if (upload) {
                triggerUpload(context, 2);
            }
            if (logQueue != null) {
                logQueue.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses scene 0; here the queue is emptied only when an upload was requested.
     */
    public static void onLoginReset(boolean upload, Context context) {
        try {
            commonLogTags.clear();
            if (!enabled.get()) {
                return;
            }
            if (upload) {
                triggerUpload(context, 0);
                if (logQueue != null) {
                    logQueue.clear();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses scene 1. It clears the login and common tags but keeps the pay tags, and empties the
     * queue even when there is no upload.
     */
    public static void onPayReset(boolean upload, Context context) {
        try {
            loginLogTags.clear();
            commonLogTags.clear();

            if (!enabled.get()) {
                return;
            }
            if (upload) {
                triggerUpload(context, 1);
            }
            if (logQueue != null) {
                logQueue.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A message with a common tag is queued once and the method returns. Otherwise it is offered
     * to the login and pay checks in turn, so a tag in both lists is queued twice. For example,
     * the default "WebManager" is in all three lists, so it is queued once while the common list
     * is loaded.
     */
    public static void log(String tag, String message) {
        try {
            if (!enabled.get()) {
                return;
            }
            if (commonLogTags.contains(tag)) {
                if (logQueue != null) {
                    logQueue.offer(message);
                }
                return;
            }
            offerLoginLog(tag, message);
            offerPayLog(tag, message);
        } catch (Throwable ignored) {
            // Any failure turns off collection until the next init call recomputes the flag.
            enabled.set(false);
        }
    }

    private static void offerLoginLog(String tag, String message) {
        if (loginLogTags.size() == 0) {
            return;
        }
        if (loginLogTags.contains(tag)) {
            if (logQueue != null) {
                logQueue.offer(message);
            }
        }
    }

    private static void offerPayLog(String tag, String message) {
        if (payLogTags.size() == 0) {
            return;
        }
        if (payLogTags.contains(tag)) {
            if (logQueue != null) {
                logQueue.offer(message);
            }
        }
    }

    private static void uploadLogs(Context context, int scene) {
        try {
            if (logQueue == null) {
                return;
            }
            if (uploadRecord == null) {
                uploadRecord = UploadRecord.fromJson(SdkConfig.getInstance(context).getLogUploadRecord());
            }
            // start a new daily counter once the stored day is more than 24 hours old
            if (uploadRecord == null || (System.currentTimeMillis() - uploadRecord.day > DateUtils.DAY_IN_MILLIS)) {
                uploadRecord = new UploadRecord();
                uploadRecord.day = System.currentTimeMillis();
                uploadRecord.count = 0;
            }
            // Example: if the stored record shows 5 uploads less than a day old, this returns
            // without reporting and leaves the queue untouched.
            if (uploadRecord != null && uploadRecord.count >= 5) {
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("key", "439");
            params.put("logs_upload", logQueue.toString());
            params.put("log_scene", String.valueOf(scene));
            EventReporter.report(params, context);
            if (uploadRecord != null) {
                // The count goes up only after report returns without throwing, and the record is
                // saved after every upload so the limit holds across restarts.
                uploadRecord.count++;
                SdkConfig.getInstance(context).saveLogUploadRecord(UploadRecord.toJson(uploadRecord));
            }
        } catch (Throwable ignored) {
            // Any failure empties the queue, so those messages are lost rather than retried.
            logQueue.clear();
        }
    }

    private static void triggerUpload(Context context, int scene) {
        uploadLogs(context, scene);
    }

    /**
     * day is the start time in milliseconds of the current window, and count is the number of
     * uploads made in it.
     */
    private static class UploadRecord {
        public long day;
        public int count;

        /**
         * Returns null for empty text, malformed JSON or missing keys; uploadLogs then starts a
         * new window with a count of zero.
         */
        public static UploadRecord fromJson(String str) {
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            try {
                UploadRecord record = new UploadRecord();
                JSONObject object = new JSONObject(str);
                record.day = object.getLong("day");
                record.count = object.getInt("count");
                return record;
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Returns null for a null record or when building the JSON fails.
         */
        public static String toJson(UploadRecord record) {
            if (record == null) {
                return null;
            }
            try {
                JSONObject object = new JSONObject();
                object.put("day", record.day);
                object.put("count", record.count);
                return object.toString();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
