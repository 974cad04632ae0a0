/*
 * Wraps android.util.Log so output appears only while the static LOG flag is true, which init sets
 * from its isDebug argument. Each method returns Log's result when it logs and -1 when output is
 * suppressed.
 */
package com.weldavel.analytics.utils;

import android.util.Log;

/**
 * LOG
 */
public class LogUtil {
    public static boolean LOG = false;

    public static int d(String tag, String msg) {
        if (LOG) {
            return Log.d(tag, msg);
        }
        return -1;
    }

    public static int i(String tag, String msg) {
        if (LOG) {
            return Log.i(tag, msg);
        }
        return -1;
    }

    public static int e(String tag, String msg) {
        if (LOG) {
            return Log.e(tag, msg);
        }
        return -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (LOG) {
            return Log.e(tag, msg, tr);
        }
        return -1;
    }
}
