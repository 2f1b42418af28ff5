/*
 * Sizes an image view so it takes the full offered width and a height from the picture's aspect
 * ratio, capped by the maximum height.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fills its width and takes the height the picture's aspect ratio gives it,
 * up to its maximum height.
 */
public class ResizableImageView extends ImageView {

    private int mMaxHeight = Integer.MAX_VALUE;

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        mMaxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();
        // Without a drawable or with no intrinsic size the ratio cannot be computed, so the
        // standard measuring is used.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // For a width of 1080 and a 400 by 300 picture: ceil(1080 * 300 / 400) = 810, then the
        // lower of 810 and the cap.
        final int height = Math.min(mMaxHeight,
                (int) Math.ceil((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()));
        setMeasuredDimension(width, height);
    }
}
