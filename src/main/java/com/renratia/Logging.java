package com.renratia;

import android.util.Log;

/**
 * The plug-in's logging, over android.util.Log. Debug output is on when the tag "RenraTia" is
 * loggable at DEBUG (adb shell setprop log.tag.RenraTia DEBUG).
 */
public class Logging {
    private static final String DEBUG_TAG = "RenraTia";

    /**
     * Only gates extra output; the log methods below write under the caller's tag whatever this
     * returns.
     */
    public static boolean isDebuggingEnabled() {
        return Log.isLoggable(DEBUG_TAG, Log.DEBUG);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Same as the three-argument logError; both names end in one Log.e call.
     */
    public static void logErrorWithException(String tag, String message, Throwable throwable) {
        logError(tag, message, throwable);
    }
}
