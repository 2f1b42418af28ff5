/*
 * A horizontal row in which children added one at a time share its width evenly.
 */
package com.pritelor.core.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of views that share its width evenly.
 */
public class BarLayout extends LinearLayout {

    public BarLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child) {
        // Zero width with weight 1 gives each child an equal share; other addView overloads keep
        // their own params.
        super.addView(child, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
}
