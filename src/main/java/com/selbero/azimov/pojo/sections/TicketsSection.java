package com.selbero.azimov.pojo.sections;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * The tickets of an item (style ACTION_TICKETS): a button that opens the ticket link of the
 * section's options ({"link": url, "text": button label}; "{:column:}" tokens take the item's
 * values) in the browser. Not attached without a link.
 */
public class TicketsSection extends DetailsSectionImpl {

    private final String mLink;
    private final String mText;

    public TicketsSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
        mLink = dataObject.formatObjectValues(getContext(), mStyleOptions.optString("link"), null, true);
        mText = mStyleOptions.optString("text");
    }

    @Override
    protected View initView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.section_action_button, null);
        final Button button = (Button) view.findViewById(R.id.btn_action);
        button.setText(TextUtils.isEmpty(mText) ? getContext().getString(R.string.tickets_buy) : mText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
                }
            }
        });
        return view;
    }

    @Override
    public Status getStatus() {
        return TextUtils.isEmpty(mLink) ? Status.NOT_ATTACHED : Status.VISIBLE;
    }
}
