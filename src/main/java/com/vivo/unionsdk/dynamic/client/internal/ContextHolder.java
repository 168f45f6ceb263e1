package com.vivo.unionsdk.dynamic.client.internal;

import android.content.Context;

/**
 * The running application's context, found through the framework since nothing hands one in.
 */
public class ContextHolder {

    public static Context getContext() {
        try {
            // Any failure gives null, so callers must be ready for a null context.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
