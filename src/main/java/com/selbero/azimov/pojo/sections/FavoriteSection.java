package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.view.FavoriteView;

/**
 * The favourite toggle of a details screen (style ADD_FAVORITE): the star and a label; a tap on
 * the row adds the object to the user's favourites or removes it. Only for the object types that
 * have favourites.
 */
public class FavoriteSection extends DetailsSectionImpl {

    private FavoriteView mFavoriteView;

    private TextView mTitle;

    public FavoriteSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected View initView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.section_favorite, null);
        mFavoriteView = (FavoriteView) view.findViewById(R.id.favorite);
        mTitle = (TextView) view.findViewById(R.id.title);
        addTitle(mTitle);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFavoriteView.performClick();
                showLabel();
            }
        });
        showFavorite();
        return view;
    }

    /**
     * Reads the favourite again: a sync may have changed it.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        if (mFavoriteView != null) {
            showFavorite();
        }
    }

    @Override
    public Status getStatus() {
        final int status = UserData.getFavoriteStatus(getContext(), mDataObject.getType(), (int) mDataObject.serial());
        return status < 0 ? Status.NOT_ATTACHED : Status.VISIBLE;
    }

    private void showFavorite() {
        mFavoriteView.initFavoriteViewWith(mDataObject, mNav.getAnalytics(), getActivity());
        // the row takes the taps
        mFavoriteView.setClickable(false);
        showLabel();
    }

    private void showLabel() {
        mTitle.setText(mFavoriteView.isFavorite() ? R.string.details_favorite_on : R.string.details_favorite_add);
    }
}
