/*
 * Binds venue cursor rows into a three-line list row that shows each venue's thumbnail, name,
 * address, subtitle and a favorite toggle. bindView reads the venue serial from the cursor's first
 * column and builds a Venue from it. When the venue table has both the access_restriction and
 * access_effect columns, it asks Restrictions for a status from those two values. That status
 * picks the row's click behaviour and visibility: open the details, show a disabled alert, or
 * collapse the row. Only rows that stay visible then get their image and texts filled. The default
 * click listener reads the serial back from the clicked view's tag as a Long, so the tag set
 * during binding is what ties a tap to a venue.
 */
package com.selbero.azimov.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;

/**
 * Venue list adapter
 */
public class VenueAdapter extends RowAdapter {

    /**
     * Fragment and analytics page URI come from the fragment constructors; both stay null when the
     * adapter is built from an activity alone.
     */
    private Fragment mFragment;
    private String mGAPageUri;
    /**
     * Header text passed to displayDefaultHeader on every bind; it is null until setHeader is
     * called.
     */
    private String mHeader;

    /**
     * Constructor
     *
     * @param fragment
     * @param gaPageUri
     */
    public VenueAdapter(Fragment fragment, String gaPageUri) {
        // Delegates with a listener that opens the details of the venue whose serial is in the
        // clicked view's tag; that tag must hold a Long or the cast throws.
        this(
                fragment,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Long venueSerial = (Long) view.getTag();

                        Venue venue = new Venue(venueSerial);
                        venue.openDetails();
                    }
                },
                gaPageUri
        );
    }

    /**
     * Constructor
     *
     * @param fragment
     * @param itemClickListener
     * @param gaPageUri
     */
    public VenueAdapter(Fragment fragment, View.OnClickListener itemClickListener, String gaPageUri) {
        // The fragment must already be attached, because its activity is read here and handed to
        // the parent; a detached fragment yields a null activity.
        super(fragment.getActivity(), null, itemClickListener);
        mActivity = fragment.getActivity();
        mFragment = fragment;
        mGAPageUri = gaPageUri;
    }

    /**
     * Constructor
     *
     * @param activity
     */
    public VenueAdapter(FragmentActivity activity) {
        // Uses the same default listener as the fragment constructor but stores no fragment or
        // page URI.
        super(
                activity,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Long venueSerial = (Long) view.getTag();

                        Venue venue = new Venue(venueSerial);
                        venue.openDetails();
                    }
                }
        );
        mActivity = activity;
    }

    /**
     * Set the header
     */
    public void setHeader(String header) {
        mHeader = header;
    }

    /**
     * The resource id
     */
    @Override
    protected int getLayoutResId(Cursor cursor) {
        // Every row uses this layout, whatever the cursor holds.
        return R.layout.row_3lines;
    }

    /**
     * Bind the row
     */
    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        super.bindView(view, context, cursor);

        // Display the main header
        super.displayDefaultHeader(context, view, cursor, mHeader);

        // Get all views
        final ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
        final TextView nameTV = (TextView) view.findViewById(R.id.title);
        final TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
        final TextView subtitle2TV = (TextView) view.findViewById(R.id.subtitle2);
        final FavoriteView favoriteView = (FavoriteView) view.findViewById(R.id.favorite);

        // Tag the row with the venue serial
        final long venueSerial = cursor.getLong(0);
        setViewTag(view, venueSerial);

        // Create the venue
        final Venue venue = new Venue(venueSerial);
        venue.name();

        // Set the favorite button info
        favoriteView.initFavoriteViewWith(venue, "", mActivity);

        // Stays NORMAL when the venue table lacks either restriction column, so every venue is
        // then shown and clickable.
        Restrictions.EventRestrictionStatus status = Restrictions.EventRestrictionStatus.NORMAL;

        // Check what are the restriction settings
        if (SqliteDB.fieldExists(Database.getDB(), "venue", "access_restriction")
                && SqliteDB.fieldExists(Database.getDB(), "venue", "access_effect")) {

            String accessRestriction = venue.getString("access_restriction");
            String accessEffect = venue.getString("access_effect");

            status = Restrictions.getInstance().getEventRestrictionStatus(mContext, accessRestriction, accessEffect);
        }

        // Row layout params
        View contentView = view.findViewById(R.id.content_layout);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();

        // Every branch sets both the visibility and the height because a recycled row may still
        // carry a previous venue's state; without the reset, a row that was once hidden would stay
        // at height 0.
        switch (status) {
            case NORMAL:
                // Set click listener
                getContentLayout(view).setOnClickListener(mItemClickListener);
                // Show row
                view.setVisibility(View.VISIBLE);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;

            // A disabled venue stays visible, but a tap only shows an alert and does not open the
            // details.
            case DISABLED:
                // Disable row
                getContentLayout(view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.venue_disabled_alert_title)
                                .setMessage(R.string.venue_disabled_alert_message)
                                .setPositiveButton(R.string.close, null)
                                .create().show();
                    }
                });
                // Show row
                view.setVisibility(View.VISIBLE);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;

            case HIDDEN:
                // Hide row
                view.setVisibility(View.GONE);
                // GONE together with a zero height collapses the row; the other branches restore
                // WRAP_CONTENT when the view is reused for a shown venue.
                layoutParams.height = 0;
                break;
        }

        // Hidden rows skip the thumbnail and text lookups, which are not needed for a row that is
        // not shown. The rest runs here on the UI thread, so a recycled row never gets another
        // venue's texts late.
        if (status != Restrictions.EventRestrictionStatus.HIDDEN) {
             new Runnable() {
                @Override
                public void run() {

                    // The thumbnail is shown or hidden according to the CONFIG flag on every bind,
                    // so a reused row always follows the flag.
                    if (CONFIG.showVenueRowThumbnail()) {

                        // Show thumbnail
                        populateVisibleView(thumbnailIV, true);

                        String url = venue.picture_url();

                        // Fall back to the venue category picture
                        if (url == null) {
                            int categorySerial = venue.venueCategoryRef();
                            VenueCategory category = new VenueCategory(categorySerial);
                            url = category.picture_url();
                        }

                        // Set thumbnail
                        ImageUtil.PopulateImageView.with(thumbnailIV, url)
                            .placeholder(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.VENUE))
                            .run();
                    } else {
                        populateVisibleView(thumbnailIV, false);
                    }

                    // venue name
                    populateTextView(nameTV, venue.name());

                    // venue address
                    String address = venue.address();
                    // An empty address hides the first subtitle line rather than leaving it blank.
                    if (address.length() > 0) {
                        populateVisibleView(subtitleTV, true);
                        populateTextView(subtitleTV, address);
                    } else {
                        populateVisibleView(subtitleTV, false);
                    }

                    // subtitle2TV
                    String subtitle2 = venue.subtitle();
                    // A null or empty subtitle hides the second subtitle line.
                    if (!TextUtils.isEmpty(subtitle2)) {
                        populateVisibleView(subtitle2TV, true);
                        populateTextView(subtitle2TV, subtitle2);
                    } else {
                        populateVisibleView(subtitle2TV, false);
                    }

                }

             }.run();
        }
    }
}
