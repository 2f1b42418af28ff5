package com.selbero.azimov.model;

import com.selbero.azimov.interfaces.InterfaceRegion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A region entry of the deep map config ("regions" array); the Google map can be switched to
 * when regions are configured.
 */
public class DeepMapRegion implements InterfaceRegion {

    private final String mName;

    /**
     * @param region the region entry
     * @throws JSONException when the entry has no name
     */
    public DeepMapRegion(JSONObject region) throws JSONException {
        mName = region.getString("name");
    }

    @Override
    public String getName() {
        return mName;
    }
}
