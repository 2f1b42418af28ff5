package com.selbero.azimov.enums;

/**
 * The kinds of objects a random serial can be asked for (DataObjectUtil.getRandomSerialForType).
 * Apart from EVENT and ATTENDEE, the name is the event DB table the serial is read from.
 */
public enum DataObjectType {
    EVENT, ATTENDEE, VENUE
}
