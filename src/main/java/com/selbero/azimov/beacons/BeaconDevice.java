/*
 * Groups the actions attached to one beacon under that beacon's major id string. Identity rests on
 * the major alone: equals and hashCode both use it, so two devices with the same major but
 * different action lists are equal and collapse to one entry in a hash set or map.
 */
package com.selbero.azimov.beacons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconDevice {

    private String mMajor;
    private List<BeaconAction> mBeaconActions = new ArrayList<>();

    public BeaconDevice( final String major) {
        mMajor = major;
    }

    public String getMajor() {
        return mMajor;
    }

    public void addBeaconAction( final BeaconAction beaconAction ) {
        mBeaconActions.add( beaconAction );
    }

    public List<BeaconAction> getBeaconActions() {
        // The list is a read-only view of the live list, not a copy, so actions added later
        // through addBeaconAction show through it.
        return Collections.unmodifiableList( mBeaconActions );
    }

    // Devices are equal when their major ids match
    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) {
            return true;
        }

        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        BeaconDevice that = (BeaconDevice) o;

        // The action lists are not compared.
        return mMajor.equals( that.mMajor );
    }

    @Override
    public int hashCode() {
        return mMajor.hashCode();
    }

    @Override
    public String toString() {
        return "BeaconDevice{" +
                "mMajor='" + mMajor + '\'' +
                ", mBeaconActions=" + mBeaconActions +
                '}';
    }
}
