package com.selbero.azimov.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.userData.UserData;

/**
 * The favourite mark of a list row: on when the user has the row's object among their favourites.
 */
public class FavoriteView extends ImageView {

    public FavoriteView(Context context) {
        super(context);
    }

    public FavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the favourite status of the object.
     *
     * @param object    the row's object
     * @param gaPageUri the analytics page of the list
     * @param activity  the activity the row is shown in
     */
    public void initFavoriteViewWith(DataObject object, String gaPageUri, FragmentActivity activity) {
        final boolean favorite = UserData.getFavoriteStatus(activity, object.getType(), (int) object.serial()) >= 1;
        setImageResource(favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }
}
