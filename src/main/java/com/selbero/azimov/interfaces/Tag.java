package com.selbero.azimov.interfaces;

/**
 * A tag an item can have, such as an interest of an attendee.
 */
public interface Tag {

    long getSerial();

    String getName();

    /**
     * @return true when the item has the tag now, false for a tag it had
     */
    boolean isActive();
}
