/*
 * Wraps android.util.Log.d behind a runtime switch; only the debug level is offered.
 */
package ru.melvono.common.logs;

import android.util.Log;

/**
 * Debug logging that can be switched at run time. Tags are prefixed with TAG; a null tag logs
 * under TAG alone.
 */
public final class Logs {
    public static final String TAG = "ValraZo";

    /**
     * Set from the debug_mode preference. While false, d() logs nothing.
     */
    public static volatile boolean enabled;

    public static void d(String tag, String msg) {
        // The check comes before tag(), so a disabled call builds no tag string.
        if (enabled) Log.d(tag(tag), msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (enabled) Log.d(tag(tag), msg, t);
    }

    private static String tag(String tag) {
        // Example: tag "net" logs under TAG + "/net".
        return tag == null ? TAG : TAG + "/" + tag;
    }
}
