/*
 * Holds a bounded, thread-safe log of entries in memory, each stamped with the time it was built.
 */
package com.pritelor.core.log;

import java.util.ArrayDeque;
import java.util.Date;

/**
 * Keeps the newest log entries in memory.
 */
public class LogTracker {
    private static final int MAX_ENTRIES = 500;

    private final ArrayDeque<LogEntry> mEntries = new ArrayDeque<>();

    /**
     * The synchronized method keeps the add and the trim atomic. Adding the 501st entry drops the
     * oldest, so the size never exceeds 500.
     */
    public synchronized void addLog(LogEntry entry) {
        mEntries.addLast(entry);
        if (mEntries.size() > MAX_ENTRIES) {
            mEntries.removeFirst();
        }
    }

    public static class LogEntry {
        private final Date mDate = new Date();
        private final String mMessage;
        private final String mTag;
        private final Throwable mThrowable;

        public LogEntry(String msg, String tag) {
            this(msg, tag, null);
        }

        public LogEntry(String msg, String tag, Throwable t) {
            mMessage = msg;
            mTag = tag;
            mThrowable = t;
        }
    }
}
