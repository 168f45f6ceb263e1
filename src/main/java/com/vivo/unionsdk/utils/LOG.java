/*
 * Builds the text of one log entry as "<time> <level>/<tag>: <msg>" and a newline, then appends
 * the throwable's stack trace when one is given.
 */
package com.vivo.unionsdk.utils;

import android.util.Log;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LOG {
    // names the log files too, so no ':' or '/'; used from several threads, so formatting is synchronized
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US) {
        // The one-argument format(Date) and format(Object) calls of DateFormat both end in this
        // method, so locking here covers them too.
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    public static String formatLog(String level, String tag, String msg, Throwable t) {
        StringBuilder builder = new StringBuilder();
        builder.append(sDateFormat.format(new Date())).append(' ').append(level).append('/').append(tag)
                .append(": ").append(msg).append('\n');
        if (t != null) {
            // For a throwable whose cause chain holds an UnknownHostException, the platform
            // returns an empty string, so that entry has no trace.
            builder.append(Log.getStackTraceString(t));
        }
        return builder.toString();
    }
}
