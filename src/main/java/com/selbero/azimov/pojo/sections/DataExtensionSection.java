package com.selbero.azimov.pojo.sections;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AuxAttendeeSyncApi;
import com.selbero.azimov.util.ViewUtil;
import com.squareup.otto.Subscribe;

/**
 * Extra fields of an item (a details row with a data extension key): the item's rows of table
 * data_extension whose key or grouping is the section's key, each its title and value (a row with
 * a link opens it). An attendee's fields come from the web instead when
 * AuxAttendeeSyncApi.isDataExtensionFromWeb(); they show once loaded. With an options "url" the
 * section shows that web page ("{:column:}" tokens take the item's values).
 */
public class DataExtensionSection extends DetailsSectionImpl {

    /**
     * The data extension key (column 3 of the row)
     */
    protected final String mKey;
    private final String mUrl;
    private final boolean mFromWeb;
    private LinearLayout mList;

    public DataExtensionSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
        mKey = info.getString(3);
        mUrl = dataObject.formatObjectValues(getContext(), mStyleOptions.optString("url"), null, true);
        mFromWeb = dataObject.isType(Attendee.TYPE) && AuxAttendeeSyncApi.isDataExtensionFromWeb();
        if (mFromWeb && !TextUtils.isEmpty(mKey)) {
            BusProvider.register(this);
        }
    }

    @Override
    protected View initView() {
        if (!TextUtils.isEmpty(mUrl)) {
            final WebView webView = new WebView(getActivity());
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(mUrl);
            return webView;
        }
        mList = new LinearLayout(getActivity());
        mList.setOrientation(LinearLayout.VERTICAL);
        fillRows();
        return mList;
    }

    /**
     * @return the fields: title, subtitle, value, link
     */
    private Cursor queryFields() {
        final String serial = String.valueOf(mDataObject.serial());
        return mFromWeb ? AuxAttendeeSyncApi.getAttendeeData(serial, mKey)
                : Database.getDB().query("SELECT title, subtitle, value, link FROM data_extension"
                        + " WHERE table_name = ? AND serial_ref = ? AND (key = ? OR grouping = ?)"
                        + " ORDER BY sort_order, serial",
                new String[]{mDataObject.getType(), serial, mKey, mKey});
    }

    private void fillRows() {
        mList.removeAllViews();
        if (TextUtils.isEmpty(mKey)) {
            return;
        }
        final Cursor cursor = queryFields();
        try {
            while (cursor.moveToNext()) {
                mList.addView(makeRow(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * A field: its title over its value (the subtitle when there is no value); the value alone
     * without a title.
     */
    private View makeRow(String title, String subtitle, String value, final String link) {
        final String text = TextUtils.isEmpty(value) ? subtitle : value;
        final boolean titled = !TextUtils.isEmpty(title);
        final ViewUtil.MakeRowItem row = ViewUtil.MakeRowItem.with(getActivity(), titled ? title : text);
        if (titled && !TextUtils.isEmpty(text)) {
            row.setSubtitle(text);
        }
        if (!TextUtils.isEmpty(link)) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                }
            });
        }
        return row.getView();
    }

    /**
     * The attendee's fields came from the web.
     */
    @Subscribe
    public void onAttendeeDataLoaded(AuxAttendeeSyncApi.OnAttendeeDataLoaded event) {
        if (String.valueOf(mDataObject.serial()).equals(event.mSerial)) {
            notifySectionUpdate();
        }
    }

    @Override
    public void onRefresh() {
        if (mList != null) {
            fillRows();
        }
        super.onRefresh();
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        BusProvider.unregister(this);
    }

    /**
     * A web page is always shown; fields when there are some (fields from the web may still
     * come).
     */
    @Override
    public Status getStatus() {
        if (!TextUtils.isEmpty(mUrl)) {
            return Status.VISIBLE;
        }
        if (mList != null ? mList.getChildCount() > 0 : hasFields()) {
            return Status.VISIBLE;
        }
        return mFromWeb ? Status.HIDDEN : Status.NOT_ATTACHED;
    }

    private boolean hasFields() {
        if (TextUtils.isEmpty(mKey)) {
            return false;
        }
        final Cursor cursor = queryFields();
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
