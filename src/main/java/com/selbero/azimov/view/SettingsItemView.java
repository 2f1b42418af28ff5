/*
 * Builds a settings row of a title, a subtitle and a switch, where the row itself handles the
 * taps. A tap on an enabled row toggles the switch, which fires any checked change listener, and
 * then calls the click listener set on the row with the row as the view.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selbero.azimov.util.Util;

/**
 * A settings row: a title and a subtitle beside an on/off switch. A tap anywhere on the row flips
 * the switch, then tells the row's click listener.
 */
public class SettingsItemView extends LinearLayout {

    private final TextView mTitle;
    private final TextView mSubtitle;
    private final Switch mSwitch;
    private View.OnClickListener mOnClickListener;

    public SettingsItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final int padding = Util.dpToPixel(8);
        setPadding(padding, padding, padding, padding);

        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mTitle = new TextView(context);
        mSubtitle = new TextView(context);
        texts.addView(mTitle);
        texts.addView(mSubtitle);
        // Zero width with weight 1 lets the texts take all the space the switch leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // the row takes the taps, so that its click listener hears each change
        mSwitch = new Switch(context);
        mSwitch.setClickable(false);
        mSwitch.setFocusable(false);
        addView(mSwitch);

        // Set through super, since this class's own setOnClickListener only stores the listener
        // and never installs it.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled row ignores the tap, leaving the switch unchanged.
                if (!isEnabled()) {
                    return;
                }
                mSwitch.toggle();
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(SettingsItemView.this);
                }
            }
        });
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
        // A null or empty subtitle hides its line, so the title sits alone.
        mSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mSubtitle.setEnabled(enabled);
        mSwitch.setEnabled(enabled);
    }

    /**
     * Sets the switch; its checked change listener hears the change.
     */
    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Stored for the row handler to call after the toggle, so isChecked already holds the new
        // state when it runs.
        mOnClickListener = listener;
    }
}
