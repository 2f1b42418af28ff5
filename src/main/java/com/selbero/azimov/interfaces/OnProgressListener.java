/*
 * Receives a task's progress as a current amount out of a maximum.
 */
package com.selbero.azimov.interfaces;

public interface OnProgressListener {
    void onProgressChange(long current, long max);
}
