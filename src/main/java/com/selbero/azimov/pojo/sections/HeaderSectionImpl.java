package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.util.ImageUtil;

/**
 * The header on top of a details screen: the object's picture, its name and its subtitle. The
 * HEADER_CENTERED_TITLE style centres the texts.
 */
public class HeaderSectionImpl extends DetailsSectionImpl {

    protected TextView mTitleView;

    protected TextView mSubtitleView;

    protected ImageView mPictureView;

    public HeaderSectionImpl(final Cursor info, final DetailsView detailsView,
                             final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected View initView() {
        final View view = View.inflate(getContext(), R.layout.details_header, null);
        mTitleView = (TextView) view.findViewById(R.id.title);
        mSubtitleView = (TextView) view.findViewById(R.id.subtitle);
        mPictureView = (ImageView) view.findViewById(R.id.picture);
        addTitle(mTitleView);

        if (mStyle == DetailsDisplay.EStyle.HEADER_CENTERED_TITLE) {
            mTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
            mSubtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        populate();
        return view;
    }

    /**
     * Shows the name, the subtitle (hidden when empty) and the picture (hidden without one).
     */
    protected void populate() {
        mTitleView.setText(mDataObject.name());

        final String subtitle = getSubtitle();
        mSubtitleView.setText(subtitle);
        mSubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

        final String pictureUrl = mDataObject.getString("picture_url");
        if (!TextUtils.isEmpty(pictureUrl)) {
            mPictureView.setVisibility(View.VISIBLE);
            ImageUtil.PopulateImageView.with(mPictureView, pictureUrl).run();
        } else {
            mPictureView.setVisibility(View.GONE);
        }
    }

    /**
     * @return the line under the name: the object's subtitle
     */
    protected String getSubtitle() {
        return mDataObject.getString("subtitle");
    }

    /**
     * The header has no section title of its own.
     */
    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public boolean hasPadding() {
        return false;
    }
}
