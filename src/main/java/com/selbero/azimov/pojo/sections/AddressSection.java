package com.selbero.azimov.pojo.sections;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.DataObjectUtil;

/**
 * The address of a details screen's venue (style ACTION_ADDRESS): the venue's address, with its
 * name when the screen is another object's; a tap opens the address in a maps app.
 */
public class AddressSection extends DetailsSectionImpl {

    /** The venue, null when the object has none */
    private final Venue mVenue;

    public AddressSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
        mVenue = DataObjectUtil.getVenueFromObject(dataObject);
    }

    @Override
    protected View initView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.section_address, null);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        addTitle(title);
        if (mVenue != null) {
            title.setText(mVenue.address());
            if (mVenue != mDataObject && !TextUtils.isEmpty(mVenue.name())) {
                subtitle.setText(mVenue.name());
                subtitle.setVisibility(View.VISIBLE);
            }
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMaps();
            }
        });
        return view;
    }

    /**
     * Not attached without a venue or an address.
     */
    @Override
    public Status getStatus() {
        if (mVenue == null || !mVenue.exist() || TextUtils.isEmpty(mVenue.address())) {
            return Status.NOT_ATTACHED;
        }
        return Status.VISIBLE;
    }

    /**
     * Opens the address in the maps app (a geo: search for the address).
     */
    private void openMaps() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(mVenue.address()));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
