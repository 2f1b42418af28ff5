/*
 * Adjusts the event rows on a venue's detail screen by overriding two hooks from
 * DetailEventAdapter: the subtitle is always hidden, and the thumbnail follows a stored setting.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ViewHolder;

/**
 * Event list adapter
 */
public class VenueDetailEventAdapter extends DetailEventAdapter {

    /**
     * Constructor
     *
     * @param activity
     * @param itemClickListener
     */
    public VenueDetailEventAdapter(final FragmentActivity activity,
                                   final View.OnClickListener itemClickListener) {
        super(
                activity,
                itemClickListener
        );

    }

    /**
     * Hide the subtitle on the venue detail
     *
     * @param status
     * @param holder
     * @param context
     * @param eventSubtitle
     * @param eventVenueName
     * @param venuePictureUrl
     */
    @Override
    protected void setSubtitle(Restrictions.EventRestrictionStatus status, ViewHolder holder, Context context, String eventSubtitle, String eventVenueName, String venuePictureUrl) {
        // All of the arguments are ignored, so the subtitle is hidden whatever the restriction
        // status, the venue name or the picture.
        populateVisibleView(holder.getView(R.id.subtitle), false);
    }

    @Override
    protected void setThumbnail(Context context, ViewHolder holder, String url) {
        // The setting defaults to true, so thumbnails show unless it is stored as false.
        if (Settings.getBoolean("CONFIG_venue_details_show_event_row_thumbnail", true)) {
            ImageView thumbnailIV = (ImageView) holder.getView(R.id.thumbnail);
            populateImageView(thumbnailIV, url, ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.EVENT));
        } else {
            // When thumbnails are off, the whole thumbnail_layout container is hidden, not just
            // the image view.
            populateVisibleView(holder.getView(R.id.thumbnail_layout), false);
        }
    }
}
