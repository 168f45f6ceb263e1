package com.vivo.unionsdk.debug;

import android.util.Log;

/**
 * The SDK's debug output switch: off by default, on with {@code adb shell setprop log.tag.VivoUnionSDK DEBUG}.
 */
public class DebugSwitch {
    private static final DebugSwitch instance = new DebugSwitch();

    public static DebugSwitch getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        // Read on every call, so setting the property takes effect without a restart.
        return Log.isLoggable("VivoUnionSDK", Log.DEBUG);
    }
}
