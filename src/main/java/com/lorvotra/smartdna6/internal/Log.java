/*
 * Each method forwards to the android.util.Log level of the same name, and the last one also
 * passes the Throwable. String.valueOf turns a null message into the text "null" before it reaches
 * the platform log.
 */
package com.lorvotra.smartdna6.internal;

/**
 * The library's switchable front for android.util.Log: nothing is logged while LOG is false.
 */
public class Log {

    /**
     * Public, static and mutable, so any caller can switch logging through this class on or off at
     * run time for the whole process. It starts on.
     */
    public static boolean LOG = true;

    public static void i(String tag, String msg) {
        if (LOG) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (LOG) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (LOG) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (LOG) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (LOG) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LOG) android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
