package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.ViewUtil;

/**
 * A section that lists rows of the event DB for the object: it reads them when its view is made
 * and on every refresh, and is hidden while there are none. By default a row is a linked item
 * (column 0 its type, column 1 its serial, an optional column 2 its group, a header shown where
 * the group changes) shown with its name, subtitle and picture; a tap opens its details.
 */
public abstract class RowListSection extends DetailsSectionImpl {

    private LinearLayout mList;

    private int mRowCount;

    public RowListSection(final Cursor info, final DetailsView detailsView, final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    /**
     * @return the rows of the object, or null for none
     */
    protected abstract Cursor queryRows();

    @Override
    protected View initView() {
        mList = new LinearLayout(getActivity());
        mList.setOrientation(LinearLayout.VERTICAL);
        load();
        return mList;
    }

    /**
     * Reads the rows again: the event DB may have changed.
     */
    @Override
    public void onRefresh() {
        if (mList != null) {
            load();
        }
        super.onRefresh();
    }

    @Override
    public Status getStatus() {
        return mRowCount > 0 ? Status.VISIBLE : Status.HIDDEN;
    }

    @Override
    public boolean hasPadding() {
        return false;
    }

    private void load() {
        mList.removeAllViews();
        mRowCount = 0;
        final Cursor cursor = queryRows();
        if (cursor == null) {
            return;
        }
        try {
            mRowCount = cursor.getCount();
            addRows(mList, cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds a row per linked item, with a header above each new group.
     */
    protected void addRows(final LinearLayout list, final Cursor cursor) {
        final Context context = list.getContext();
        String group = null;
        while (cursor.moveToNext()) {
            final DataObject item = DataObjectUtil.getObject(cursor.getString(0), cursor.getLong(1));
            if (item == null) {
                continue;
            }
            if (cursor.getColumnCount() > 2 && !TextUtils.equals(group, cursor.getString(2))) {
                group = cursor.getString(2);
                list.addView(createGroupHeader(context, group));
            }
            list.addView(ViewUtil.MakeRowItem.with(context, item.name())
                    .setSubtitle(item.getString("subtitle"))
                    .setThumbnailUrl(item.getString("picture_url"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ReplaceInfoUtil.post(item);
                        }
                    })
                    .getView());
        }
    }

    private static TextView createGroupHeader(final Context context, final String group) {
        final TextView header = new TextView(context);
        final int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        header.setPadding(2 * padding, padding, 2 * padding, padding / 2);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setText(group);
        return header;
    }

    /**
     * Runs a query whose first two arguments are the object's type and serial.
     *
     * @param moreArgs the arguments after those two
     */
    protected Cursor queryForObject(final String sql, final String... moreArgs) {
        final SqliteDB db = Database.getDB();
        if (db == null) {
            return null;
        }
        final String[] args = new String[2 + moreArgs.length];
        args[0] = mDataObject.getType();
        args[1] = String.valueOf(mDataObject.serial());
        System.arraycopy(moreArgs, 0, args, 2, moreArgs.length);
        return db.query(sql, args);
    }
}
