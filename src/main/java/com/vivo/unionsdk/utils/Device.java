/*
 * Gives the build's product name, read directly from the platform constants.
 */
package com.vivo.unionsdk.utils;

import android.os.Build;

public class Device {

    public static String getProductName() {
        return Build.PRODUCT;
    }
}
