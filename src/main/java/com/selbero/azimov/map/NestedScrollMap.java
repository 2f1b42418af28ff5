package com.selbero.azimov.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.google.android.gms.maps.MapView;

/**
 * A map view that sits in a scroll view. While its scrolling is off, a drag over the map scrolls
 * the page; once on, the map keeps the drags for itself. It can tell when its size has changed, as
 * a new height only shows after the next layout pass.
 */
public class NestedScrollMap extends MapView {

    private Runnable mOnSizeChangedRunnable;

    private boolean mScrollEnabled;

    public NestedScrollMap(Context context) {
        super(context);
    }

    public NestedScrollMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param runnable run after each size change, on the main thread; null for none
     */
    public void setOnSizeChangedRunnable(Runnable runnable) {
        mOnSizeChangedRunnable = runnable;
    }

    /**
     * @param enabled true to keep the drags over the map from scrolling the page
     */
    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final ViewParent parent = getParent();
        if (mScrollEnabled && parent != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the runnable may clear itself while it runs
        final Runnable runnable = mOnSizeChangedRunnable;
        if (runnable != null) {
            runnable.run();
        }
    }
}
