package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.net.URI;

/**
 * The in-app alert of an "/alert" route (a beacon message): its title and message, OK opens the
 * alert's link (or the OK button's own link), cancel goes back or opens the cancel link. The links
 * carry the beacon major and action id of the alert, for the click-through tracking.
 */
public class Alert_F extends AzimovFragmentImpl {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_alert, container, false);
        final Nav nav = getNavFromArgs();

        ((TextView) view.findViewById(R.id.tv_alert_title)).setText(nav.getAlertTitle());
        ((TextView) view.findViewById(R.id.tv_alert_message)).setText(nav.getAlertMessage());

        final Button okBtn = (Button) view.findViewById(R.id.btn_alert_ok);
        okBtn.setText(TextUtils.isEmpty(nav.getAlertOk()) ? getString(android.R.string.ok) : nav.getAlertOk());
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Nav link = !TextUtils.isEmpty(nav.getAlertOkUrl())
                        ? new Nav(URI.create(nav.getAlertOkUrl())) : nav.getAlertNav();
                close();
                open(link, nav);
            }
        });

        final Button cancelBtn = (Button) view.findViewById(R.id.btn_alert_cancel);
        cancelBtn.setText(TextUtils.isEmpty(nav.getAlertCancel()) ? getString(android.R.string.cancel) : nav.getAlertCancel());
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (!TextUtils.isEmpty(nav.getAlertCancelUrl())) {
                    open(new Nav(URI.create(nav.getAlertCancelUrl())), nav);
                }
            }
        });
        return view;
    }

    @Override
    public CharSequence getTitle() {
        return getNavFromArgs().getAlertTitle();
    }

    /**
     * Takes the alert off the screen: back to the screen it was shown over.
     */
    private void close() {
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Opens the link, marked with the beacon of the alert.
     */
    private static void open(Nav link, Nav alert) {
        if (link != null) {
            link.setBeaconMajor(alert.getBeaconMajor());
            link.setBeaconActionId(alert.getBeaconActionId());
            ReplaceInfoUtil.post(link);
        }
    }
}
