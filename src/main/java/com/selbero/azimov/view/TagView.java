package com.selbero.azimov.view;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Util;

/**
 * A tag shown as a rounded chip with its name.
 */
public class TagView extends TextView {

    /**
     * @param tag    the tag shown
     * @param nav    the screen the chip is on
     * @param parent the layout the chip goes in
     */
    public TagView(Tag tag, Nav nav, ViewGroup parent) {
        super(parent.getContext());
        setText(tag.getName());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = Util.dpToPixel(8);
        setPadding(2 * padding, padding / 2, 2 * padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(Util.dpToPixel(16));
        background.setStroke(Util.dpToPixel(1), Theme.getColor(parent.getContext(), R.color.actionbar_textColor));
        setBackground(background);
    }
}
