package com.selbero.azimov.interfaces;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.view.View;

import com.selbero.azimov.listeners.SectionUpdateListener;
import com.selbero.azimov.model.DetailsDisplay;

/**
 * One section of a details screen, built by the DetailsSectionFactory from a details_display row.
 * A section may load its data with a loader, so it is the loader's callbacks too.
 */
public interface DetailsSection extends LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * VISIBLE: shown; HIDDEN: built but not shown; NOT_ATTACHED: not added to the screen
     */
    enum Status {
        VISIBLE, HIDDEN, NOT_ATTACHED
    }

    /**
     * The screen's data changed: update the view.
     */
    void onRefresh();

    /**
     * The screen goes: drop the loader.
     */
    void cleanUp();

    String getHeaderTitle();

    /**
     * @return the serial of the section's details_display row
     */
    long getId();

    DetailsDisplay.EStyle getStyle();

    boolean hasHeader();

    void setSectionUpdateListener(SectionUpdateListener listener);

    Status getStatus();

    boolean hasPadding();

    String getTabCount();

    boolean hasTabExtras();

    void onTabSelected();

    /**
     * @return the section's view, built once
     */
    View createView();
}
