package com.selbero.azimov.otto;

/**
 * Bus event: a push arrived or a push message changed state, so the push inbox and its unread
 * count are to be read again.
 */
public class PushStatusChanged {
}
