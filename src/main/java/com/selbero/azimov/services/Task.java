package com.selbero.azimov.services;

import com.selbero.azimov.enums.NetworkPriority;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of work run by the {@link HttpQueue}. Tasks of higher priority run first; tasks of the
 * same priority run in the order they were created.
 */
public abstract class Task implements Runnable, Comparable<Task> {

    private static final AtomicLong sSequence = new AtomicLong();

    /**
     * Flags given by the subclass
     */
    protected final int mFlags;

    private final NetworkPriority mPriority;

    private final long mSequence = sSequence.getAndIncrement();

    private String mErrorMessage;

    private int mResponseCode;

    public Task(int flags) {
        mFlags = flags;
        mPriority = NetworkPriority.NORMAL;
    }

    public Task(NetworkPriority priority) {
        mFlags = 0;
        mPriority = priority;
    }

    /**
     * @return an id for this task
     */
    public String uid() {
        return getClass().getName() + "#" + mSequence;
    }

    /**
     * @return true if the task has failed
     */
    public boolean failed() {
        return mErrorMessage != null;
    }

    /**
     * Called once the task has run.
     *
     * @param success true if it succeeded
     */
    protected void onFinish(boolean success) {
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    @Override
    public int compareTo(Task other) {
        int byPriority = other.mPriority.compareTo(mPriority);
        if (byPriority != 0) {
            return byPriority;
        }
        return Long.compare(mSequence, other.mSequence);
    }
}
