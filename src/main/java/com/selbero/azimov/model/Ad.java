package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

/**
 * An advertising banner of the event database (a row of advertising_banners, read through
 * AdOld): its name, picture and link.
 */
public class Ad implements IBanner {

    private final int mSerial;
    private final String mName;
    private final String mPictureUrl;
    private final String mUrlLink;

    /**
     * Reads the banner's row; a missing row gives a banner without picture or link.
     */
    public Ad(int serial) {
        mSerial = serial;
        final AdOld row = new AdOld(serial);
        mName = row.name();
        mPictureUrl = row.getString("picture_url");
        mUrlLink = row.getString("url_link");
    }

    @Override
    public int serial() {
        return mSerial;
    }

    @Override
    public String url_link() {
        return mUrlLink;
    }

    @Override
    public String pictureUrl() {
        return mPictureUrl;
    }

    @Override
    public String name() {
        return mName;
    }

    /**
     * Fetches the picture through the file cache; a banner without picture hands on no bitmap.
     */
    @Override
    public void loadPicture(Context context, boolean isLandscape, boolean isTabletDualPane,
                            FileCache.ListenerBitmap listener) {
        if (TextUtils.isEmpty(mPictureUrl)) {
            listener.resourceLoaded(mPictureUrl, null, false);
            return;
        }
        ImageUtil.LoadBitmapFromUrl.with(mPictureUrl, listener).run();
    }

    @Override
    public String getTypeName() {
        return AdOld.TABLE_NAME;
    }
}
