package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses multi-event catalog feeds and writes them into the PID and category cache tables.
 */
public class MultiEventCatalogUtil implements Serializable {

    private static final String TAG = MultiEventCatalogUtil.class.getName();

    /**
     * Refreshes the in DB pid list cache with new pids from the parameter jsonFeed
     *
     * @param context the context to use the methods on
     * @param jsonFeed the feed containing the new pids data
     */
    public static void refreshPidListCache(Context context, String jsonFeed) {
        // A null context or an empty feed leaves the caches untouched.
        if (context == null || TextUtils.isEmpty(jsonFeed)) {
            return;
        }

        // Try to create array from the json feed
        // This is expected to be a json array
        JSONArray flatJsonArray = null;
        try {
            // Two feed shapes are accepted. A flat array stores every PID with state 0. An object
            // can carry "featured" (state 1) and/or "events" (state 0).
            flatJsonArray = new JSONArray(jsonFeed);
        } catch (JSONException e) {
            Log.w(TAG, "JSON feed was not an array, checking if feed is a JsonObject...");
        }

        // If we managed to create a Json Array out of the feed
        if (flatJsonArray != null) {

            // Get the pids
            ArrayList<Pid> pids = getPidsFromJsonArray(flatJsonArray);

            // Refresh cache
            CachePidTable.getInstance(context).refreshPids(pids, 0);

        } else {

            // Since we did not manage to create an JsonArray out of the feed
            // try again with an JSON object
            JSONObject pidsObj = null;
            try {
                // A feed that is neither an array nor an object is logged, and the caches stay
                // unchanged.
                pidsObj = new JSONObject(jsonFeed);
            } catch (JSONException e) {
                Log.e(TAG, "refreshPidListCache 2", e);
                return;
            }

            // If we have the "featured" member
            if (pidsObj.has("featured")) {

                // Prepare an array that we will try to create
                JSONArray jsonArray = null;
                try {
                    // If "featured" is present but is not an array, jsonArray stays null and
                    // the stored featured pids are kept.
                    jsonArray = pidsObj.getJSONArray("featured");
                } catch (JSONException e) {
                    Log.e(TAG, "refreshPidListCache 3", e);
                }

                if (jsonArray != null) {
                    // Create the pids with state 1, e.g. "featured"
                    ArrayList<Pid> pids = getPidsFromJsonArray(jsonArray);

                    // Refresh the cache with pids with state 1 === "featured"
                    CachePidTable.getInstance(context).refreshPids(pids, 1);
                }
            }

            // If the object has the "events" member
            // e.g. container of other pids
            if (pidsObj.has("events")) {

                // Pepare to create the array
                JSONArray jsonArray = null;
                try {
                    // Events are refreshed after featured, and each refresh passes its own state
                    // value.
                    jsonArray = pidsObj.getJSONArray("events");
                } catch (JSONException e) {
                    Log.e(TAG, "refreshPidListCache 4", e);
                    return;
                }

                // Create the other pids
                ArrayList<Pid> pids = getPidsFromJsonArray(jsonArray);

                // Refresh the cache with pids that have state 0
                CachePidTable.getInstance(context).refreshPids(pids, 0);
            }
        }
    }

    /**
     * Refreshes the local DB cache with categories received in the feed
     *
     * @param context the context to use the methods on
     * @param jsonFeed the feed with the new data to store
     */
    public static void refreshCategoryListCache(Context context, String jsonFeed) {

        if (context == null || TextUtils.isEmpty(jsonFeed)) {
            return;
        }

        JSONObject pidsObj = null;
        try {
            pidsObj = new JSONObject(jsonFeed);
        } catch (JSONException e) {
            Log.e(TAG, "refreshCategoryListCache 1", e);
            return;
        }

        // If the pids object has the "categories" member
        // store all of them in the DB, first deleting the old ones
        if (pidsObj.has("categories")) {
            JSONArray jsonArray = null;
            try {
                jsonArray = pidsObj.getJSONArray("categories");
            } catch (JSONException e) {
                Log.e(TAG, "refreshCategoryListCache 2", e);
                return;
            }

            // Old categories are deleted before the new ones are added. A feed without
            // "categories", or whose "categories" is not an array, keeps the existing rows.
            CachePidCategoryTable.getInstance(context).deleteCategories();
            CachePidCategoryTable.getInstance(context).addCategories(jsonArray);
        }

    }

    /**
     * Transforms the JSonArray passed in to an arraylist of pids by parsing each entry.
     *
     * @param jsonArray the array to parse the pids from, each entry needs to be an json object !
     * @return ArrayList<Pid> list of created pids
     */
    private static ArrayList<Pid> getPidsFromJsonArray(JSONArray jsonArray) {
        ArrayList<Pid> result = new ArrayList<Pid>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    // An entry that is not an object leaves jsonObject null. buildPid() then
                    // returns null and the entry is skipped, so one bad entry does not discard the
                    // list.
                    jsonObject = jsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    Log.e(TAG, "getPidsFromJsonArray", e);
                }
                Pid pid = PidBuilder.buildPid(jsonObject);
                if (pid != null) {
                    result.add(pid);
                }
            }
        }
        return result;
    }

    /**
     * A static classe that serves for the DRY principle. This class serializes JSon objects to pids
     *
     */
    public static class PidBuilder {

        /**
         * Parses the json object to create a pid
         *
         * @param jsonObject the json object to parse the pid from
         * @return Pid the created pid object out of the parsed json object
         */
        public static Pid buildPid(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            Pid pid = new Pid();
            // Any JSONException, such as a non-integer "active" or a "store_links" value that is
            // not an object, discards the whole PID and returns null.
            try {
                if (jsonObject.has("id")) {
                    pid.setId(jsonObject.getString("id"));
                }

                if (jsonObject.has("title")) {
                    pid.setTitle(jsonObject.getString("title"));
                }

                if (jsonObject.has("active")) {
                    pid.setActive(jsonObject.getInt("active"));
                }

                if (jsonObject.has("start_date")) {
                    pid.setStart_date(jsonObject.getString("start_date"));
                }

                if (jsonObject.has("end_date")) {
                    pid.setEnd_date(jsonObject.getString("end_date"));
                }

                if (jsonObject.has("city")) {
                    pid.setCity(jsonObject.getString("city"));
                }

                if (jsonObject.has("country")) {
                    pid.setCountry(jsonObject.getString("country"));
                }

                if (jsonObject.has("gps_lat")) {
                    pid.setGps_lat(jsonObject.getString("gps_lat"));
                }

                if (jsonObject.has("gps_lng")) {
                    pid.setGps_lng(jsonObject.getString("gps_lng"));
                }

                if (jsonObject.has("image_url")) {
                    pid.setImage(jsonObject.getString("image_url"));
                }

                if (jsonObject.has("description") && !jsonObject.isNull("description")) {
                    pid.setDescription(jsonObject.getString("description"));
                }

                if (jsonObject.has("website") && !jsonObject.isNull("website")) {
                    pid.setWebsite(jsonObject.getString("website"));
                }

                // Thumb image
                if (jsonObject.has("thumb_image") && !jsonObject.isNull("thumb_image")) {
                    pid.setThumbImage(jsonObject.getString("thumb_image"));
                }

                // Background image
                if (jsonObject.has("background_image_url") && !jsonObject.isNull("background_image_url")) {
                    pid.setBackgroundImage(jsonObject.getString("background_image_url"));
                }

                // Venue
                if (jsonObject.has("venue") && !jsonObject.isNull("venue")) {
                    pid.setVenue(jsonObject.getString("venue"));
                }

                // Original Code
                if (jsonObject.has("original_code") && !jsonObject.isNull("original_code")) {
                    pid.setOriginal_code(jsonObject.getString("original_code"));
                }

                // Original Id
                if (jsonObject.has("original_id")) {
                    pid.setOriginal_id(jsonObject.getString("original_id"));
                }

                // registration URl
                if (jsonObject.has("registration_url") && !jsonObject.isNull("registration_url")) {
                    pid.setRegistration_link(jsonObject.getString("registration_url"));
                }

                // Store links
                if (jsonObject.has("store_links") && !jsonObject.isNull("store_links")) {
                    JSONObject links = jsonObject.getJSONObject("store_links");

                    // From this object get the android links
                    if (links.has("android")) {

                        JSONObject androidLinks = links.getJSONObject("android");

                        // Lanuch url
                        if (androidLinks.has("launch") && !androidLinks.isNull("launch")) {
                            pid.setStore_link(androidLinks.getString("launch"));
                        }
                    }
                }

                // Category
                if (jsonObject.has("category") && !jsonObject.isNull("category")) {
                    pid.setCategory(jsonObject.getInt("category"));
                } else {
                    // A missing or null category is stored as -1.
                    pid.setCategory(-1);
                }

                // password reset page url
                if (jsonObject.has("password_reset_page_url") && !jsonObject.isNull("password_reset_page_url")) {
                    pid.setPassword_reset_page_url(jsonObject.getString("password_reset_page_url"));
                }

                // URL and API Token
                if (jsonObject.has("extra") && !jsonObject.isNull("extra")) {
                    JSONObject extra = jsonObject.getJSONObject("extra");

                    if (extra.has("url") && !extra.isNull("url")) {
                        pid.setAuth_url(extra.getString("url"));
                    }
                    if (extra.has("apiToken") && !extra.isNull("apiToken")) {
                        pid.setAuth_token(extra.getString("apiToken"));
                    }
                    if (extra.has("api_token") && !extra.isNull("api_token")) {
                        // "api_token" is checked after "apiToken", so it wins when both keys are
                        // present.
                        pid.setAuth_token(extra.getString("api_token"));
                    }
                }

                // Login required
                if (jsonObject.has("login_required") && !jsonObject.isNull("login_required")) {
                    // Any value above zero means login is required; for example, 0 gives false and
                    // 2 gives true.
                    pid.setLoginRequired(jsonObject.getInt("login_required") > 0);
                } else {
                    // Fall back to whether the app needs a login on start
                    pid.setLoginRequired(AttendeeApi.needsLoginOnAppStart(Controller.getContext()));
                }
            } catch (JSONException e) {
                Log.e(TAG, "buildPid", e);
                pid = null;
            }

            return pid;
        }
    }
}
