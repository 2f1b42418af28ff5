package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.ImageUtil;

/**
 * The map of the object's venue when its map region's overlay is one picture (a .png or .jpg
 * map) rather than tiles: the picture, as wide as the screen. Not attached when the object has no
 * venue or the region no picture.
 */
public class ImageMapSection extends DetailsSectionImpl {

    private final Venue mVenue;

    /**
     * The picture of the venue's map region
     */
    private final String mImageUrl;

    public ImageMapSection(final Cursor info, final DetailsView detailsView,
                           final DataObject dataObject) {
        super(info, detailsView, dataObject);
        mVenue = DataObjectUtil.getVenueFromObject(dataObject);
        mImageUrl = mVenue != null ? MapRegion.getOverlayUrlFromVenueSerial(mVenue.serial()) : null;
    }

    @Override
    public Status getStatus() {
        if (mVenue != null && mVenue.exist() && !TextUtils.isEmpty(mImageUrl)) {
            return super.getStatus();
        }
        return Status.NOT_ATTACHED;
    }

    @Override
    protected View initView() {
        final ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageUtil.PopulateImageView.with(imageView, mImageUrl).run();
        return imageView;
    }

    /**
     * The map spans the screen's width.
     */
    @Override
    public boolean hasPadding() {
        return false;
    }
}
