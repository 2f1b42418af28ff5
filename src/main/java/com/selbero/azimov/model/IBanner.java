package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.util.FileCache;

/**
 * A banner the AdController rotates: its picture, and the link a tap opens.
 */
public interface IBanner {

    /**
     * @return the banner's serial
     */
    int serial();

    /**
     * @return the link a tap on the banner opens, or null/empty for none
     */
    String url_link();

    /**
     * @return the url of the banner's picture
     */
    String pictureUrl();

    /**
     * @return the banner's name, the label of its analytics events
     */
    String name();

    /**
     * Loads the banner's picture and hands it to the listener (a null bitmap when it failed).
     *
     * @param isLandscape      whether the screen is in landscape
     * @param isTabletDualPane whether the screen shows two panes
     */
    void loadPicture(Context context, boolean isLandscape, boolean isTabletDualPane, FileCache.ListenerBitmap listener);

    /**
     * @return the kind of banner, e.g. "multi-event banner"
     */
    String getTypeName();
}
