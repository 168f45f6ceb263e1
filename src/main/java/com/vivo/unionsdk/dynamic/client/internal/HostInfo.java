/*
 * Gives the version code of the installed host package, looked up through the application context
 * found at call time. It gives -1 when the package is absent or no context is found.
 */
package com.vivo.unionsdk.dynamic.client.internal;

import com.vivo.unionsdk.utils.Helpers;

/**
 * The installed vivo service app that hosts the SDK.
 */
public class HostInfo {
    public static final String HOST_PACKAGE_NAME = "com.vivo.sdkplugin";
    private static final HostInfo instance = new HostInfo();

    public static HostInfo getInstance() {
        return instance;
    }

    public int getHostVersion() {
        return Helpers.getAppVersionCode(ContextHolder.getContext(), HOST_PACKAGE_NAME);
    }
}
