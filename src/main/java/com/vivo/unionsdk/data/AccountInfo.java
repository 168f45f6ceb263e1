/*
 * Reads the signed-in user id from its own private SharedPreferences file. Each getInstance call
 * builds a new object over the same store, so the object holds no state of its own.
 */
package com.vivo.unionsdk.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in vivo account, as the SDK keeps it in SharedPreferences.
 */
public class AccountInfo {
    public static final String PREFS_NAME = "vivo_union_account";
    public static final String KEY_USER_ID = "userId";
    private final SharedPreferences prefs;

    private AccountInfo(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AccountInfo getInstance(Context context) {
        return new AccountInfo(context);
    }

    public String getUserId() {
        // An id that was never stored comes back as an empty string, not null.
        return prefs.getString(KEY_USER_ID, "");
    }
}
