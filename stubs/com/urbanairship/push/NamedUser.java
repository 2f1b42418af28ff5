/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship.push;

/**
 * The named user the channel is associated with.
 */
public class NamedUser {

    private String mId;

    /**
     * @param id the named user id, or null to drop the association
     */
    public synchronized void setId(String id) {
        mId = id;
    }

    public synchronized String getId() {
        return mId;
    }
}
