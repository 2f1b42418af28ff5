package com.selbero.azimov.enums;

/**
 * The kind of object a details screen shows.
 */
public enum DetailsType {
    EVENT, INDEX, VENUE, ATTENDEE, LEAD
}
