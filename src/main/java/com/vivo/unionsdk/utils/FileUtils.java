/*
 * Closes a stream: does nothing for null and discards an IOException from close, while other
 * exceptions still propagate.
 */
package com.vivo.unionsdk.utils;

import java.io.Closeable;
import java.io.IOException;

public class FileUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
