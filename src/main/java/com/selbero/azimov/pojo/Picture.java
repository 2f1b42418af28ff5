package com.selbero.azimov.pojo;

import org.json.JSONObject;

/**
 * A picture on the server, as its JSON gives it: {"url": ...}.
 */
public class Picture {

    private static final String JSON_URL = "url";

    private final JSONObject mJson;

    public Picture(JSONObject json) {
        mJson = json;
    }

    /**
     * @return the picture's URL, or "" when it has none
     */
    public String getUrl() {
        return mJson.optString(JSON_URL);
    }

    /**
     * @return the picture as JSON, as it came
     */
    public JSONObject toJSON() {
        return mJson;
    }
}
