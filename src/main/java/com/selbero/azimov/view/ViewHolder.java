package com.selbero.azimov.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps the views of a list row once they have been looked up, so a recycled row does not look
 * them up again. The holder is kept as the row's tag (see get).
 */
public class ViewHolder {

    private final View mRow;

    private final SparseArray<View> mViews = new SparseArray<View>();

    public ViewHolder(View row) {
        mRow = row;
    }

    /**
     * @return the holder of the row, made and kept as the row's tag on the first call
     */
    public static ViewHolder get(View row) {
        Object tag = row.getTag();
        if (!(tag instanceof ViewHolder)) {
            tag = new ViewHolder(row);
            row.setTag(tag);
        }
        return (ViewHolder) tag;
    }

    /**
     * @return the row's view of that id, or null when the row has none
     */
    public View getView(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = mRow.findViewById(id);
            mViews.put(id, view);
        }
        return view;
    }
}
