package com.vivo.unionsdk.utils;

import android.content.Context;
import android.os.Build;

public class Helpers {

    public static int getAppVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Throwable e) {
            // Any failure, including a missing package or a null context, yields -1 instead of an
            // exception.
            return -1;
        }
    }

    public static String getAppVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Throwable e) {
            // The same failures give an empty string here.
            return "";
        }
    }

    /**
     * The comparison ignores case, so an upper-case manufacturer string also matches, and
     * LogUploaderTest relies on that.
     */
    public static boolean isVivoMobile() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
