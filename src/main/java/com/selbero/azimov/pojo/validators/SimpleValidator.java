/*
 * Decides whether the user's permissions satisfy an event's access restriction string. The string
 * is parsed as a JSON array first, then as a JSON object, and finally compared as a plain
 * permission name. Permissions are loaded once when the validator is built.
 */
package com.selbero.azimov.pojo.validators;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.AccessRestrictionValidator;
import com.selbero.azimov.pojo.EventWithRestriction;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleValidator extends AccessRestrictionValidator {
    private final static String TAG = "SimpleValidator";
    /**
     * Read once in the constructor; permission changes made later are not seen by this instance.
     */
    private final List<String> mUserPermissions;

    public SimpleValidator() {
        mUserPermissions = Sync.getPermissions(Controller.getContext());
    }

    /**
     * Object form: an empty object allows access; otherwise a key must have the value 1 and be a
     * permission the user holds. With {"gold":1,"silver":0} and the permissions ["silver"], the
     * result is false.
     */
    private boolean isJSONObjectValid(JSONObject plan) {
        int count = plan.length();
        if (count != 0) {
            Iterator keys = plan.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                int value = plan.optInt(key);
                if (value == 1 && mUserPermissions.contains(key)) {
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected boolean matchesAccessRestriction(EventWithRestriction event) {
        String restrictionString = event.getAccessRestriction();

        try {
            // Array form: an empty array allows access; otherwise any element matching a held
            // permission allows it. With ["a","b"] and ["b"], the result is true.
            JSONArray array = new JSONArray(restrictionString);
            int length = array.length();
            if (length != 0) {
                for (int index = 0; index < length; ++index) {
                    String value = array.getString(index);
                    if (mUserPermissions.contains(value)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }

        try {
            JSONObject plan = new JSONObject(restrictionString);
            return isJSONObjectValid(plan);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }

        // When neither JSON form parses, the raw string must exactly match a held permission.
        return mUserPermissions.contains(restrictionString);
    }
}
