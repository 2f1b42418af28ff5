package com.selbero.azimov.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

/**
 * Banner implementation that is used by the multi-event modules
 *
 */
public class MultiEventBanner implements IBanner {

    /**
     * The picture url
     */
    private String mPictureUrl;
    /**
     * The url to launch on click
     */
    private String mOnClickUrl;

    /**
     * Constructor
     *
     * @param picture_url the url of the picture
     * @param onClick_url the link to launch when the banner is clicked
     */
    public MultiEventBanner(String picture_url, String onClick_url) {
        super();

        mPictureUrl = picture_url;
        mOnClickUrl = onClick_url;
    }

    /**
     * This class does not override hashCode(), so the serial is the object identity hash. Two
     * banners with identical URLs get different serials, and the value does not survive a restart.
     */
    @Override
    public int serial() {
        // We are using the hashcode to serialize these types of items
        return this.hashCode();
    }

    @Override
    public String url_link() {
        return mOnClickUrl;
    }

    @Override
    public String pictureUrl() {
        return mPictureUrl;
    }

    @Override
    public String name() {
        // Multi-event banners have no name, so "" is returned.
        return "";
    }

    @Override
    public void loadPicture(Context context, boolean isLandscape, boolean isTabletDualPane,
                            FileCache.ListenerBitmap listener) {

        // If the picture url is empty then short circuit and return the listener
        if (TextUtils.isEmpty(mPictureUrl)) {

            // Return a default picture if no picture url is specified
            listener.resourceLoaded(null, BitmapFactory.decodeResource(context.getResources(), R.drawable.multievent_header), false);
            return;
        }

        ImageUtil.LoadBitmapFromUrl.with(mPictureUrl, listener).run();
    }

    @Override
    public String getTypeName() {
        return "multi-event banner";
    }

}
