/*
 * Wraps android.util.Log so that output is controlled by one switch, isLogsEnabled, which is true
 * when the logs_enabled resource is set or the build is a debug build. Most methods check it,
 * replace a null message with "NULL" and a null tag with "NO_TAG", write to logcat, and add an
 * entry to the product's LogTracker. Error calls end in debugBreak. infoWithHockeyApp records to
 * the tracker even when logs are off. xpire writes only once an expiry day has passed.
 */
package com.selbero.azimov.util;

import android.content.Context;

import com.pritelor.core.log.LogTracker;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A wrapper to android.util.Log
 */
public class Log {
    /**
     * Used by xpire to parse expiry strings in year-month-day form, giving midnight at the start
     * of that day in the default time zone.
     */
    public static final SimpleDateFormat XPIRE_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.getDefault());

    private static class DebugBreakException extends Exception {

    }

    /**
     * Throws and at once catches a private exception, so the caller sees no effect. It gives a
     * debugger that stops on thrown exceptions a place to halt.
     */
    public static void debugBreak() {
        try {
            throw new DebugBreakException();
        } catch (DebugBreakException e) {
            // we just needed to debug break!
        }
    }

    // Logs are enabled by the logs_enabled resource or on debug builds
    private static boolean isLogsEnabled() {
        boolean enabled = false;

        // The switch is read again on every log call. If the context or resource lookup throws,
        // enabled stays false and only a debug build turns logs on.
        try {
            Context context = Controller.getContext();
            enabled = context.getResources().getBoolean(R.bool.logs_enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enabled || Util.isDebugBuild();
    }

    /**
     * Post an error message
     */
    public static void e(Object tag, String msg) {
        if (isLogsEnabled()) {
            // The tag must not be null, because its runtime class name is used as the tag instead
            // of its text.
            e(Controller.getContext(), tag.getClass().getName(), msg, null);
        }
    }

    /**
     * Post an error message
     */
    public static void e(String tag, String msg) {
        if (isLogsEnabled()) {
            e(Controller.getContext(), tag, msg, null);
        }
    }

    /**
     * Post an error message
     */
    public static void e(Object tag, String msg, Throwable e) {
        if (isLogsEnabled()) {
            e(tag.getClass().getName(), msg, e);
        }
    }

    /**
     * Post an error message
     */
    public static void e(String tag, String msg, Throwable e) {
        if (isLogsEnabled()) {
            if (e != null) {
                // The throwable's text is appended with no separator (to "NULL" for a null
                // message), and the throwable is passed on as well.
                msg = (msg == null ? "NULL" : msg).concat(e.toString());
            }

            e(Controller.getContext(), tag, msg, e);
        }
    }


    /**
     * Post an error message
     */
    private static void e(Context context, String tag, String msg,
                          Throwable t) {
        // The public overloads have already checked the switch; this check repeats it at the point
        // where all error output is written.
        if (isLogsEnabled()) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (t != null) {
                android.util.Log.e(tag, msg, t);
            } else {
                android.util.Log.e(tag, msg);
            }

            // Each error reaches the tracker with its throwable, if any, and then passes through
            // debugBreak.
            Product.getInstance().getLogTracker()
                    .addLog(new LogTracker.LogEntry(msg, tag, t));
            debugBreak();
        }
    }

    /**
     * Post an info message
     */
    public static void i(String tag, String msg) {
        if (isLogsEnabled()) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            android.util.Log.i(tag, msg);

            Product.getInstance().getLogTracker()
                    .addLog(new LogTracker.LogEntry(msg, tag));
        }
    }

    /**
     * Post an info message, always recording it in the log tracker.
     */
    public static void infoWithHockeyApp(Object tag, String msg) {
        if (msg == null) {
            msg = "NULL";
        }

        String tagString;
        if (tag == null) {
            tagString = "NO_TAG";
        } else {
            // Unlike e(Object, ...), this overload uses the tag object's toString rather than its
            // class name.
            tagString = tag.toString();
        }

        if (isLogsEnabled()) {
            android.util.Log.i(tagString, msg);
        }

        // Outside the isLogsEnabled check, so the tracker gets this entry even on a release build
        // with logs turned off.
        Product.getInstance().getLogTracker().addLog(
                new LogTracker.LogEntry(msg, tagString));
    }

    /**
     * Post a warning
     */
    public static void w(String tag, String msg, Throwable t) {
        if (isLogsEnabled()) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (t != null) {
                android.util.Log.w(tag, msg, t);
            } else {
                android.util.Log.w(tag, msg);
            }

            Product.getInstance().getLogTracker()
                    .addLog(new LogTracker.LogEntry(msg, tag, t));
        }
    }

    /**
     * Post a warning
     */
    public static void w(String tag, String msg) {
        if (isLogsEnabled()) {
            w(tag, msg, null);
        }
    }

    /**
     * Post a debug message
     */
    public static void d(Object object, String msg) {
        // A null object gives an empty tag. That tag is not null, so d(String, String) keeps it
        // empty instead of using "NO_TAG".
        d((object == null) ? "" : object.getClass().getSimpleName(), msg);
    }


    /**
     * Post a debug message
     */
    public static void d(String tag, String msg) {
        if (isLogsEnabled()) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            // Only log the debug messages on a debug build
            if (Util.isDebugBuild()) {
                android.util.Log.d(tag, msg);
            }

            Product.getInstance().getLogTracker()
                    .addLog(new LogTracker.LogEntry(msg, tag));
        }
    }

    public static void dev(String tag, String msg) {
        // Writes to logcat only. It does no null replacement and adds nothing to the tracker.
        if (isLogsEnabled() && Util.isDebugBuild()) {
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * Post an expiring log message
     */
    public static void xpire(Object tag, String expiry, String msg) {
        if (isLogsEnabled()) {
            xpire(tag.getClass().getName(), expiry, msg);
        }
    }

    /**
     * Post an expiring log message
     */
    public static void xpire(String tag, String expiry, String message) {
        if (isLogsEnabled()) {
            try {
                Date d = XPIRE_DATE_FORMAT.parse(expiry);

                if (d == null) {
                    e(tag,
                            "Badly formatted date string (yyyy-MM-dd): "
                                    + expiry);
                } else {
                    // Before the expiry day starts nothing is written. After that the message goes
                    // straight to logcat at debug level, bypassing the tracker, and then through
                    // debugBreak.
                    if ((new Date()).after(d)) {
                        android.util.Log.d(tag, message);
                        debugBreak();
                    }
                }
            } catch (ParseException e) {
                // Parse failures are reported under this class's name, not the caller's tag.
                e(Log.class.getName(),
                        "Badly formatted date string (yyyy-MM-dd): " + expiry,
                        e);
            }
        }
    }

}
