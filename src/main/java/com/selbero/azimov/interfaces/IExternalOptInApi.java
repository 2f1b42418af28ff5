package com.selbero.azimov.interfaces;

/**
 * An attendee-list opt-in kept by an outside service instead of the guide's backend.
 */
public interface IExternalOptInApi {

    /**
     * Sends the attendee's choice to the outside service, then runs the continuation.
     */
    void sync(boolean isOptIn, Runnable continuation);
}
