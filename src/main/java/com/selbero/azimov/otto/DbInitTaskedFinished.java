package com.selbero.azimov.otto;

/**
 * Bus event: the event DB is open and the caches that depend on it have been reset.
 */
public class DbInitTaskedFinished {
}
