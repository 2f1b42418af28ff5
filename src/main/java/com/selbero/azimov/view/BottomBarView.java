package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

/**
 * A bar of buttons (BarItems) along the bottom of a screen.
 */
public class BottomBarView extends LinearLayout {

    public BottomBarView(Context context) {
        super(context);
    }

    public BottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives the bar its look: items side by side, centred, on the top bar colour.
     */
    public void style() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = Util.dpToPixel(4);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(getResources().getColor(R.color.topbar_bgColor));
    }

    /**
     * Removes the items of the bar.
     */
    public void removeItemViews() {
        removeAllViews();
    }
}
