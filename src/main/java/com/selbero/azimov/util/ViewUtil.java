package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * View helpers.
 */
public class ViewUtil {
    /** An opening or closing tag or an entity, e.g. "<b>", "</p>", "<br/>", "&amp;" */
    private static final Pattern HTML_PATTERN = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>|&[a-zA-Z#0-9]+;");

    /**
     * Sets a description on the text view, rendered as HTML when it looks like HTML.
     *
     * @param clickableLinks let the user follow the links in the text
     */
    public static void setDescriptionText(String text, TextView textView, boolean clickableLinks) {
        if (text == null) {
            text = "";
        }
        if (HTML_PATTERN.matcher(text).find()) {
            textView.setText(Html.fromHtml(text));
        } else {
            textView.setText(text);
        }
        if (clickableLinks) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The kinds of object a row's thumbnail can stand for, each with its placeholder picture.
     */
    public enum PLACEHOLDER_TYPE {
        VENUE(android.R.drawable.ic_dialog_map),
        EVENT(android.R.drawable.ic_menu_agenda);

        private final int mDrawableResId;

        PLACEHOLDER_TYPE(int drawableResId) {
            mDrawableResId = drawableResId;
        }
    }

    /**
     * @return the picture a thumbnail shows while its image loads, or when it has none
     */
    public static Drawable getPlaceholderDrawable(Context context, PLACEHOLDER_TYPE type) {
        return ContextCompat.getDrawable(context, type.mDrawableResId);
    }

    /**
     * Tints the drawable with the color (a color value, not a resource id).
     */
    public static void tintDrawableWithColor(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
