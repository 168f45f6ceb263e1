package com.vivo.unionsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings as kept on the device: the values that the SDK's server sends are stored here.
 * SharedPreferences are cached by the platform, so each instance is only a view of the one store.
 */
public class SdkConfig {
    public static final String PREFS_NAME = "vivo_union_sdk_config";
    private static final String KEY_LOG_UPLOAD_RECORD = "logUploadRecord";
    private final SharedPreferences prefs;

    private SdkConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new view on each call; values saved through one view are read by the others.
     */
    public static SdkConfig getInstance(Context context) {
        return new SdkConfig(context);
    }

    /**
     * Gives defaultValue when the server has sent no value under this key.
     */
    public String getConfig(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public String getLogUploadRecord() {
        // Null until a record has been saved.
        return prefs.getString(KEY_LOG_UPLOAD_RECORD, null);
    }

    public void saveLogUploadRecord(String record) {
        // apply() makes the value readable at once and writes it to disk in the background.
        prefs.edit().putString(KEY_LOG_UPLOAD_RECORD, record).apply();
    }
}
