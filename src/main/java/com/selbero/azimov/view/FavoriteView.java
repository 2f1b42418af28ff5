package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.util.Analytics;

/**
 * The favourite mark of a row or details screen: on when the user has the object among their
 * favourites. A tap adds the object to the favourites of the user database, or removes it.
 */
public class FavoriteView extends ImageView {

    private DataObject mObject;

    private String mGaPageUri;

    private boolean mFavorite;

    /** The bar drawn on the mark's left edge, in the row's category colour */
    private final Paint mSeparatorPaint = new Paint();

    private boolean mShowSeparator;

    public FavoriteView(Context context) {
        super(context);
    }

    public FavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the favourite status of the object; a tap flips it, for the object types that have
     * favourites.
     *
     * @param object    the row's object
     * @param gaPageUri the analytics page of the list
     * @param activity  the activity the row is shown in
     */
    public void initFavoriteViewWith(DataObject object, String gaPageUri, FragmentActivity activity) {
        mObject = object;
        mGaPageUri = gaPageUri;
        final int status = UserData.getFavoriteStatus(activity, object.getType(), (int) object.serial());
        showFavorite(status >= 1);
        if (status < 0) {
            // no favourites for this type
            setOnClickListener(null);
            setClickable(false);
            return;
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * @return true if the object is shown as a favourite
     */
    public boolean isFavorite() {
        return mFavorite;
    }

    /**
     * Flips the favourite of the object in the user database, then shows it.
     */
    private void toggle() {
        final boolean favorite = !mFavorite;
        final long serial = mObject.serial();
        switch (mObject.getType()) {
            case "event":
                EventFavorites.setFavorite(serial, favorite);
                break;
            case "event_type":
                IndexFavorites.setFavorite(serial, favorite);
                break;
            case "venue":
                VenueFavorites.setFavorite(serial, favorite);
                break;
            case "attendee":
                AttendeeFavorites.setFavorite(serial, favorite);
                break;
        }
        showFavorite(favorite);
        if (FavoriteSyncApi.getInstance().isAutoSyncOnFavoriteEnabled() && AttendeeApi.getInstance().isLoggedIn()) {
            FavoriteSyncApi.getInstance().syncFavorites(null);
        }
        Analytics.getInstance().trackEvent(mGaPageUri, favorite ? "Add Favorite" : "Remove Favorite",
                mObject.name());
    }

    public void setSeparatorColor(int color) {
        mSeparatorPaint.setColor(color);
        invalidate();
    }

    public void showSeparator(boolean show) {
        mShowSeparator = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowSeparator) {
            canvas.drawRect(0, 0, getResources().getDisplayMetrics().density * 4, getHeight(), mSeparatorPaint);
        }
    }

    private void showFavorite(boolean favorite) {
        mFavorite = favorite;
        setImageResource(favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        setContentDescription(getResources().getString(favorite ? R.string.details_favorite_on : R.string.details_favorite_add));
    }
}
