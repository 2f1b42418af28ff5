package com.selbero.azimov.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
     * Tints the drawable with the color (a color value, not a resource id).
     */
    public static void tintDrawableWithColor(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
