package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

/**
 * Base of the list adapters whose rows open something: each row has a content layout
 * (R.id.content_layout) that is tapped, tagged with the serial of the row's object, and an
 * optional header above the first row (R.id.header).
 */
public abstract class RowAdapter extends CursorAdapter {

    /** The activity the rows are shown in */
    protected FragmentActivity mActivity;

    /** Hears the taps on a row's content layout; the tapped view's tag is the row's serial */
    protected View.OnClickListener mItemClickListener;

    /**
     * @param context           the activity the rows are shown in
     * @param cursor            the rows, or null until they are loaded
     * @param itemClickListener hears the row taps
     */
    public RowAdapter(Context context, Cursor cursor, View.OnClickListener itemClickListener) {
        super(context, cursor, 0);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
        mItemClickListener = itemClickListener;
    }

    /**
     * @return the layout of the row at the cursor's position
     */
    protected abstract int getLayoutResId(Cursor cursor);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(getLayoutResId(cursor), parent, false);
    }

    /**
     * Lets a tap on the row's content layout reach the item click listener.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        getContentLayout(view).setOnClickListener(mItemClickListener);
    }

    /**
     * Shows the header above the first row, when there is one.
     */
    protected void displayDefaultHeader(Context context, View view, Cursor cursor, String header) {
        final TextView headerView = (TextView) view.findViewById(R.id.header);
        if (headerView == null) {
            return;
        }
        if (cursor.getPosition() == 0 && !TextUtils.isEmpty(header)) {
            headerView.setText(header);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Tags the row's tapped view (its content layout) with the serial, for the click listener.
     */
    protected void setViewTag(View view, long serial) {
        getContentLayout(view).setTag(serial);
    }

    /**
     * @return the part of the row that is tapped: R.id.content_layout, or the row itself
     */
    protected View getContentLayout(View view) {
        final View contentLayout = view.findViewById(R.id.content_layout);
        return contentLayout != null ? contentLayout : view;
    }

    /**
     * Shows or removes a view of the row. May be called from any thread.
     */
    protected void populateVisibleView(final View view, final boolean visible) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Sets a text of the row. May be called from any thread.
     */
    protected void populateTextView(final TextView textView, final String text) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }
}
