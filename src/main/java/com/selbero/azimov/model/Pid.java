/*
 * Holds one pid record and starts sign-in for it. The record is either loaded from a row of the
 * pid table that PersistentStorage creates or filled through setters. The cursor constructor maps
 * table columns onto fields by name. login() records the pid as current in Model, caches its
 * password-reset URL in PrefsCache, then asks AttendeeApi to authenticate, and the result picks
 * one of three paths: run the caller's launch action, show a failure dialog, or clear the current
 * pid. The class is Serializable, so its fields also form its serialized state.
 */
package com.selbero.azimov.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Util;

import java.io.Serializable;

public class Pid implements Serializable {
    public static final String EXTRA_ID = "com.selbero.azimov.model.Pid.EXTRA_ID";

    private String title;
    private String start_date;
    private String end_date;
    private String city;
    private String country;
    private String id;
    private String gps_lat;
    private String gps_lng;
    private String image;
    private String thumbImage;
    private String backgroundImage;
    private String description;
    private String website;
    private String venue;
    /**
     * These defaults match the pid table's column defaults: active 1 and category -1.
     */
    private int active = 1;
    private int category = -1;
    private String original_id;
    private String original_code;
    private String registration_link;
    private String store_link;
    private String password_reset_page_url;
    private String auth_url;
    private String auth_token;

    /**
     * Set either straight from the cursor or through setLoginRequired, which may ignore the value
     * it is given.
     */
    private boolean loginRequired;
    
    public Pid() {
    }

    /**
     * Hydrate Pid object with values from cursor.
     *
     * @param cursor Cursor object pointing to a pid row.
     */
    public Pid(Cursor cursor) {
        // Reads the row the cursor currently points at, so the caller must position the cursor
        // first. getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
        // so the cursor must carry every pid column listed here except category. Some names differ
        // from their columns: pid becomes id, picture_url becomes image, and picture_thumb becomes
        // thumbImage.
        id = cursor.getString(cursor.getColumnIndexOrThrow("pid"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        start_date = cursor.getString(cursor.getColumnIndexOrThrow("time_start"));
        end_date = cursor.getString(cursor.getColumnIndexOrThrow("time_stop"));
        city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
        country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
        gps_lat = cursor.getString(cursor.getColumnIndexOrThrow("gps_lat"));
        gps_lng = cursor.getString(cursor.getColumnIndexOrThrow("gps_lng"));
        image = cursor.getString(cursor.getColumnIndexOrThrow("picture_url"));
        thumbImage = cursor.getString(cursor.getColumnIndexOrThrow("picture_thumb"));
        backgroundImage = cursor.getString(cursor.getColumnIndexOrThrow("background_image_url"));
        description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        website = cursor.getString(cursor.getColumnIndexOrThrow("website"));
        venue = cursor.getString(cursor.getColumnIndexOrThrow("venue"));
        active = cursor.getInt(cursor.getColumnIndexOrThrow("active"));
        // category is optional: a cursor without that column keeps the -1 default.
        if (cursor.getColumnIndex("category") >= 0) {
            category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        }
        original_id = cursor.getString(cursor.getColumnIndexOrThrow("original_id"));
        registration_link = cursor.getString(cursor.getColumnIndexOrThrow("registration_link"));
        store_link = cursor.getString(cursor.getColumnIndexOrThrow("store_link"));
        password_reset_page_url = cursor.getString(cursor.getColumnIndexOrThrow("password_reset_page_url"));
        auth_url = cursor.getString(cursor.getColumnIndexOrThrow("auth_url"));
        auth_token = cursor.getString(cursor.getColumnIndexOrThrow("auth_token"));
        original_code = cursor.getString(cursor.getColumnIndexOrThrow("original_code"));
        // Any positive stored value counts as required, while 0, the column default, gives false.
        // This assignment bypasses setLoginRequired, so the product override check is not applied
        // to rows loaded from the database.
        loginRequired = cursor.getInt(cursor.getColumnIndexOrThrow("login_required")) > 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(final String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getGps_lat() {
        return gps_lat;
    }

    public void setGps_lat(String gps_lat) {
        this.gps_lat = gps_lat;
    }

    public String getGps_lng() {
        return gps_lng;
    }

    public void setGps_lng(String gps_lng) {
        this.gps_lng = gps_lng;
    }

    public String getImage() {
        return image;
    }

    public void setImage(final String image) { this.image = image; }

    public String getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(final String thumbImage) { this.thumbImage = thumbImage; }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(final int category) {
        this.category = category;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(final String website) {
        this.website = website;
    }
    
    public String getVenue() {
        return venue;
    }

    public void setVenue(final String venue) {
        this.venue = venue;
    }

    public String getOriginalId() {
        return original_id;
    }

    public void setOriginal_id(String original_id) {
        this.original_id = original_id;
    }
    
    public String getOriginal_code() {
        return original_code;
    }

    public void setOriginal_code(String original_code) {
        this.original_code = original_code;
    }

    public String getRegistration_link() {
        return registration_link;
    }

    public void setRegistration_link(String registration_link) {
        this.registration_link = registration_link;
    }

    public void setStore_link(String store_link) {
        this.store_link = store_link;
    }

    public String getStore_link() {
        return store_link;
    }
    
    public String getBackgroundImage() { return backgroundImage; }
    
    public void setBackgroundImage(final String backgroundImage) { this.backgroundImage = backgroundImage; }

    public void setPassword_reset_page_url(String password_reset_page_url) {
        this.password_reset_page_url = password_reset_page_url;
    }

    public String getPassword_reset_page_url() {
        return password_reset_page_url;
    }

    public String getAuth_url() {
        return auth_url;
    }

    public void setAuth_url(String auth_url) {
        this.auth_url = auth_url;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }
    
    public void setLoginRequired(boolean loginRequired) {
        // When the product allows a per-pid override, the argument is stored. Otherwise the
        // argument is ignored and the value comes from AttendeeApi.needsLoginOnAppStart with the
        // Controller context, so setLoginRequired(true) can still leave loginRequired false.
        if (Product.getInstance().allowsPerPidLoginOverride()) {
            this.loginRequired = loginRequired;
        } else {
            this.loginRequired = AttendeeApi.needsLoginOnAppStart(Controller.getContext());
        }
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void login(final FragmentActivity activity, final Runnable launchGuide) {
        // The pid becomes current in Model before authentication starts; if authentication yields
        // no result, the selection is cleared again.
        Model.setPid(getId());
        Model.setPidOriginalId(getOriginalId());

        // Only a non-empty reset URL is cached, together with the boolean true under a second
        // cache id. Otherwise this method leaves PrefsCache unchanged.
        if (!TextUtils.isEmpty(getPassword_reset_page_url())) {
            PrefsCache.getInstance().put(Settings.getStringCacheId("CONFIG_favorite_sync_forgot_password", null), getPassword_reset_page_url());
            PrefsCache.getInstance().put(Settings.getStringCacheId("CONFIG_password_recovery_enabled", "false"), true);
        }

        AttendeeApi.getInstance().authenticate(activity, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // A null result clears the current pid. True runs launchGuide directly on whatever
                // thread delivers the callback. False posts a dialog to the UI thread, built with
                // the activity passed in, since the callback itself is not moved to that thread.
                if (success != null) {
                    if (success) {
                        launchGuide.run();
                    } else {
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.login_failed_generic_msg);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    // The OK button only dismisses the dialog.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                } else {
                    // no result, reset selected PID
                    Model.clearCurrentPid();
                }

            }
        });
    }

}
