/*
 * Places visible children in rows, like words in a paragraph. onMeasure and onLayout both walk the
 * children with the same wrapping rule and the same spacing. onMeasure uses it to size the layout,
 * and onLayout uses the measured sizes to place each child. Both skip GONE children, and both must
 * keep the same rule, or children land outside the measured height.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.util.Util;

/**
 * Lays its children out left to right, going on to a new line when one does not fit.
 */
public class FlowLayout extends ViewGroup {

    /**
     * The space between two children and between two lines
     */
    private final int mSpacing = Util.dpToPixel(6);

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width means there is no limit, so every child fits on the first line and
        // the layout never wraps.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is capped at the content width but may be as tall as it likes.
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth == Integer.MAX_VALUE ? 0 : maxWidth,
                    maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Wrapping needs x > 0, so the first child on a line never wraps; a child wider than
            // maxWidth gets a line of its own instead of leaving an empty line. For example, with
            // maxWidth 100, spacing 6 and widths 40, 40, 40, the third child starts at 92, 92 + 40
            // > 100, so it moves to a new line.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight + mSpacing;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth();
            // Taken before the spacing is added, so the gap after the last child on a line is not
            // counted in the width.
            usedWidth = Math.max(usedWidth, x);
            x += mSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This uses the same wrap test as onMeasure, offset by the left padding: x >
        // getPaddingLeft() here matches x > 0 there.
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + width > maxX) {
                x = getPaddingLeft();
                y += lineHeight + mSpacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + width, y + height);
            x += width + mSpacing;
            lineHeight = Math.max(lineHeight, height);
        }
    }
}
