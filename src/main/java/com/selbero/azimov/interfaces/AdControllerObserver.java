package com.selbero.azimov.interfaces;

/**
 * A screen hosting the banners of an AdController.
 */
public interface AdControllerObserver {

    /**
     * The banner area changed its height: a banner is shown.
     *
     * @param height the new height in pixels
     */
    void onNewAdShown(int height);
}
