package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;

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
     * Builds a section header: a bold title line above a group of rows, e.g. on a debug screen.
     */
    public static class MakeSectionHeaderItem {
        private final Context mContext;
        private final int mTitleRes;

        private MakeSectionHeaderItem(Context context, int titleRes) {
            mContext = context;
            mTitleRes = titleRes;
        }

        public static MakeSectionHeaderItem with(Context context, int titleRes) {
            return new MakeSectionHeaderItem(context, titleRes);
        }

        public View getView() {
            final TextView header = new TextView(mContext);
            header.setText(mTitleRes);
            header.setTypeface(null, android.graphics.Typeface.BOLD);
            final int pad = Util.dpToPixel(8);
            header.setPadding(0, pad * 2, 0, pad);
            return header;
        }
    }

    /**
     * Builds a stand-alone row (the list rows' three-line layout) for an object: a title, a
     * subtitle and a thumbnail, e.g. the venue of an event on its details screen.
     */
    public static class MakeRowItem {
        private final Context mContext;
        private final String mTitle;
        private String mSubtitle;
        private Drawable mThumbnailDefault;
        private String mThumbnailUrl;
        private View.OnClickListener mOnClickListener;

        private MakeRowItem(Context context, String title) {
            mContext = context;
            mTitle = title;
        }

        public static MakeRowItem with(Context context, String title) {
            return new MakeRowItem(context, title);
        }

        public MakeRowItem setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        /**
         * The thumbnail shown until the thumbnail URL's image is there, or without one.
         */
        public MakeRowItem setThumbnailDefault(Drawable thumbnailDefault) {
            mThumbnailDefault = thumbnailDefault;
            return this;
        }

        public MakeRowItem setThumbnailUrl(String thumbnailUrl) {
            mThumbnailUrl = thumbnailUrl;
            return this;
        }

        /**
         * What a tap on the row does.
         */
        public MakeRowItem setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        /**
         * @return the row; the subtitle line is hidden when there is no subtitle
         */
        public View getView() {
            final View row = View.inflate(mContext, R.layout.row_3lines, null);
            ((TextView) row.findViewById(R.id.title)).setText(mTitle);
            final TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
            subtitle.setText(mSubtitle);
            subtitle.setVisibility(TextUtils.isEmpty(mSubtitle) ? View.GONE : View.VISIBLE);
            row.findViewById(R.id.subtitle2).setVisibility(View.GONE);
            row.findViewById(R.id.favorite).setVisibility(View.GONE);
            ImageUtil.PopulateImageView.with((ImageView) row.findViewById(R.id.thumbnail), mThumbnailUrl)
                    .placeholder(mThumbnailDefault)
                    .run();
            final View content = row.findViewById(R.id.content_layout);
            content.setOnClickListener(mOnClickListener);
            return row;
        }
    }

    /**
     * @return VISIBLE when visible, else GONE
     */
    public static int getVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Sets the view's visibility; a missing view is left alone.
     */
    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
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
