package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.listeners.SectionUpdateListener;
import com.selbero.azimov.model.DetailsDisplay;

/**
 * The section of a details_display row whose style the app does not know. It is never attached to
 * a screen: it has no view, no data and no loader.
 */
public class InvalidSection implements DetailsSection {

    public InvalidSection() {
    }

    @Override
    public Status getStatus() {
        return Status.NOT_ATTACHED;
    }

    /**
     * @return null: the section is never shown
     */
    @Override
    public View createView() {
        return null;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public String getHeaderTitle() {
        return "";
    }

    @Override
    public long getId() {
        return -1;
    }

    @Override
    public DetailsDisplay.EStyle getStyle() {
        return DetailsDisplay.EStyle.INVALID;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public void setSectionUpdateListener(SectionUpdateListener listener) {
    }

    @Override
    public boolean hasPadding() {
        return false;
    }

    @Override
    public String getTabCount() {
        return "";
    }

    @Override
    public boolean hasTabExtras() {
        return false;
    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
