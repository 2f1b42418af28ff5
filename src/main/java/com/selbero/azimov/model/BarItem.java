package com.selbero.azimov.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.view.BottomBarView;

/**
 * A button of a BottomBarView: a label, an optional icon and what a tap does.
 */
public class BarItem {

    private final Button mButton;

    private BarItem(Button button) {
        mButton = button;
    }

    /**
     * @return the button of the item
     */
    public Button getView() {
        return mButton;
    }

    /**
     * Builds a bar item and puts it in its bar.
     */
    public static class BarItemBuilder {

        private final String mLabel;
        private final Drawable mIcon;
        private BottomBarView mBar;
        private View.OnClickListener mOnClickListener;

        /**
         * @param label the button's text
         * @param icon  the button's icon, or null
         */
        public BarItemBuilder(String label, Drawable icon) {
            mLabel = label;
            mIcon = icon;
        }

        /**
         * @param bar the bar the item goes in
         */
        public BarItemBuilder addToBar(BottomBarView bar) {
            mBar = bar;
            return this;
        }

        public BarItemBuilder onClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        /**
         * @return the item, added to its bar
         */
        public BarItem build() {
            Button button = new Button(mBar.getContext());
            button.setText(mLabel);
            button.setTextColor(mBar.getResources().getColor(R.color.topbar_select_btn_textColor));
            button.setBackgroundColor(Color.TRANSPARENT);
            if (mIcon != null) {
                button.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null, null);
            }
            button.setOnClickListener(mOnClickListener);
            mBar.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new BarItem(button);
        }
    }
}
