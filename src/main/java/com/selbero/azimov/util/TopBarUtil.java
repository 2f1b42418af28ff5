package com.selbero.azimov.util;

import android.widget.RelativeLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;

/**
 * Styling of the bars shown at the top of a screen's content, such as the map region bar.
 */
public class TopBarUtil {

    /**
     * Gives the bar the top bar background: the theme's "topbar_bgColor", or the local colour of
     * that name.
     */
    public static void styleTopBar(RelativeLayout topBar) {
        Reflect.setViewBackgroundDrawable(topBar,
                Theme.DrawableBuilder.with(topBar.getContext())
                        .res(R.color.topbar_bgColor).build());
    }
}
