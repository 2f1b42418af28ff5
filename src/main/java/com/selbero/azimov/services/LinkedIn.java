package com.selbero.azimov.services;

/**
 * Plain stand-in for the LinkedIn sign-in, a sign-in service that this build does not have: no
 * attendee is ever signed in with LinkedIn here, so the schedule sharing that rests on it never runs.
 */
public final class LinkedIn {

    private LinkedIn() {
    }

    public static boolean isLoggedIn() {
        return false;
    }
}
