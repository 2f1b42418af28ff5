package com.pritelor.core.util;

/**
 * The core's log calls, handed on to the app's {@link com.selbero.azimov.util.Log}.
 */
public class Log {

    public static void e(String tag, String msg) {
        com.selbero.azimov.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        com.selbero.azimov.util.Log.e(tag, msg, t);
    }

    /**
     * @param tag the object logging; its class name is the tag
     */
    public static void e(Object tag, String msg, Throwable t) {
        com.selbero.azimov.util.Log.e(tag, msg, t);
    }

    /**
     * @param tag the object logging; its class name is the tag
     */
    public static void d(Object tag, String msg) {
        com.selbero.azimov.util.Log.d(tag, msg);
    }

    /**
     * Logs a failure that should never happen.
     */
    public static void wtf(String tag, String msg, Throwable t) {
        com.selbero.azimov.util.Log.e(tag, msg + ": ", t);
    }

    /**
     * The name of the method that calls this one.
     */
    public static String currentMethodName() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method, 2 its caller
        return stack.length > 2 ? stack[2].getMethodName() : "";
    }
}
