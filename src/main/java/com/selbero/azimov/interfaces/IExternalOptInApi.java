package com.selbero.azimov.interfaces;

/**
 * An attendee-list opt-in kept by an outside service instead of the guide's backend.
 */
public interface IExternalOptInApi {
}
