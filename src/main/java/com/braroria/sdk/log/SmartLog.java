/*
 * Wraps android.util.Log so that each debug call is skipped when Constants.RELEASE_BUILD is true,
 * while logI and logE write in every build.
 */
package com.braroria.sdk.log;

import android.util.Log;

import com.braroria.sdk.Constants;

/**
 * Log wrapper: i, d, v and e write only in a debug build, logI and logE always write.
 */
public class SmartLog {
    private SmartLog() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    public static void i(String tag, String msg) {
        // The flag is read on every call, and the message string is still built by the caller even
        // when nothing is written.
        if (!Constants.RELEASE_BUILD) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (!Constants.RELEASE_BUILD) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (!Constants.RELEASE_BUILD) {
            Log.v(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (!Constants.RELEASE_BUILD) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (!Constants.RELEASE_BUILD) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * For messages that must appear in release builds too; it does not check RELEASE_BUILD.
     */
    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
