package com.weldavel.game321sdk.utils;

public class DateTools {

    /**
     * The current time in milliseconds.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
