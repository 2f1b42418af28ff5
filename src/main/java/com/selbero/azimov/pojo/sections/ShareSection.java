/*
 * Builds a tappable row titled by addTitle. A tap sends a plain-text ACTION_SEND whose subject is
 * the item's name and whose text is the name plus the item's details link, through a chooser.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;

/**
 * The share row of a details screen (style SHARE): a tap shares the item's name and its link (the
 * app's deep link to the item's details) through the apps the user picks.
 */
public class ShareSection extends DetailsSectionImpl {

    public ShareSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected View initView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.section_share, null);
        addTitle((TextView) view.findViewById(R.id.title));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        return view;
    }

    private void share() {
        final FragmentActivity activity = getActivity();
        // The section may no longer have an activity when the tap arrives, and then nothing is
        // sent.
        if (activity == null) {
            return;
        }
        final String name = mDataObject.name();
        // The link is the share_link_prefix string followed by the text of a details-route Nav for
        // this object.
        final String link = activity.getString(R.string.share_link_prefix)
                + new Nav(NavUtil.ROUTE_DETAILS, mDataObject).toString();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        // The name and the link go on separate lines of the text.
        intent.putExtra(Intent.EXTRA_TEXT, name + "\n" + link);
        // The chooser lets the user pick the app that receives the text.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.details_share_chooser)));
    }
}
