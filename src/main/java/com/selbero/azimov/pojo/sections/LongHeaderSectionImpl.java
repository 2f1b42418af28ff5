package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.DataObjectUtil;

/**
 * A header whose name is shown whole, however many lines it takes, with the object's category
 * under it (a venue's venue category) in place of the subtitle.
 */
public class LongHeaderSectionImpl extends HeaderSectionImpl {

    public LongHeaderSectionImpl(final Cursor info, final DetailsView detailsView,
                                 final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected View initView() {
        final View view = super.initView();
        mTitleView.setMaxLines(Integer.MAX_VALUE);
        mTitleView.setEllipsize(null);
        return view;
    }

    /**
     * @return the name of the object's category, else its subtitle
     */
    @Override
    protected String getSubtitle() {
        if (DataObjectUtil.isVenue(mDataObject)) {
            final int categorySerial = ((Venue) mDataObject).venueCategoryRef();
            if (categorySerial > 0) {
                final String category = new VenueCategory(categorySerial).name();
                if (!TextUtils.isEmpty(category)) {
                    return category;
                }
            }
        }
        return super.getSubtitle();
    }
}
