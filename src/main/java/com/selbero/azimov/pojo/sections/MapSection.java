package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selbero.azimov.fragments.DataObjectDetails_F;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.DataObjectUtil;

import java.lang.ref.WeakReference;

/**
 * The Google map of the object's venue inside its details screen: the venue's pin and its
 * region's overlay. The map is inert until tapped; a tap makes it fill the screen, and its button
 * brings it back. Not attached when the object has no venue.
 */
public class MapSection extends DetailsSectionImpl {

    private final Venue mVenue;

    /**
     * The details screen, which makes and runs the map
     */
    private final WeakReference<Fragment> mFragment;

    public MapSection(final Cursor info, final DetailsView detailsView,
                      final DataObject dataObject) {
        super(info, detailsView, dataObject);
        mVenue = DataObjectUtil.getVenueFromObject(dataObject);
        mFragment = detailsView.getFragment();
    }

    @Override
    public Status getStatus() {
        if (mVenue != null && mVenue.exist()) {
            return super.getStatus();
        }
        return Status.NOT_ATTACHED;
    }

    @Override
    protected View initView() {
        return ((DataObjectDetails_F) mFragment.get()).createVenueMapView(mVenue);
    }

    /**
     * The map spans the screen's width.
     */
    @Override
    public boolean hasPadding() {
        return false;
    }
}
