/*
 * Shows one page of an intro sequence, built from a serialized Intro stored in the fragment
 * arguments. The positive button runs an action chosen by the intro type: social profile import,
 * login, attendee opt-in, beacon enabling behind a location permission, badge activation, a
 * location permission request, or a plain advance. A completed action never moves the pager
 * directly; it posts IntroPager_F.OnNextIntroPage on the shared bus. Permission answers return
 * through onRequestPermissionsResult and are matched by request code, and analytics events record
 * actions, skips and the bluetooth state.
 */
package com.selbero.azimov.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SocialNetwork;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;

public class Intro_F extends Azimov_F{

    /**
     * getBundle writes the intro under this key and getIntro reads it back, so both must use the
     * same key.
     */
    private static final String ARG_INTRO = "ARG_INTRO";
    /**
     * Stays null until the first getIntro call, which fills it from the arguments.
     */
    private Intro mIntro;
    /**
     * The IBEACON and LOCATION pages share this one fine-location helper, so only the request code
     * tells their permission results apart.
     */
    private DangerousPermissionHelper dangerousPermissionHelper = new DangerousPermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION);
    /**
     * Code 1 leads to enableAndContinue in onRequestPermissionsResult and code 2 to a plain
     * advance, so the two values must stay distinct.
     */
    public static final int PERMISSION_REQUEST_LOCATION_BEACON = 1;
    public static final int PERMISSION_REQUEST_LOCATION = 2;

    /**
     * The "/intro" nav is stored in the same bundle as the intro; the analytics calls below read
     * their screen from getNav().
     */
    public static Intro_F newInstance(Intro intro){
        Bundle bundle = getBundle(intro);

        Nav nav = new Nav("/intro");
        NavUtil.insertNavToBundle(nav,bundle);

        Intro_F fragment = new Intro_F();
        fragment.setArguments(bundle);

        return fragment;
    }

    public static Bundle getBundle(Intro intro) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_INTRO,intro);
        return bundle;
    }

    /**
     * Requires arguments built by newInstance or getBundle: with no arguments getArguments() is
     * null and the lookup throws.
     */
    public Intro getIntro(){
        if (mIntro == null){
            mIntro = (Intro) getArguments().getSerializable(ARG_INTRO);
        }

        return mIntro;
    }

    /**
     * Returning true keeps this fragment subscribed to the bus, which is the only way
     * onAttendeeLogin receives login events.
     */
    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin onAttendeeLogin){
        // On a LOGIN page the login event is what completes the page, because takeAction's LOGIN
        // branch never advances by itself. On other pages only the title is refreshed, so the
        // newly known name can fill the placeholder. The view is null if the event arrives while
        // no view exists.
        if (getIntro().getIntroType() == Intro.IntroType.LOGIN) {
            goToNextIntroPage();
        }
        else {
            View view = getView();
            if (view != null){
                TextView titleTV = ((TextView)view.findViewById(R.id.title));
                if (titleTV != null){
                    replaceUserFullNameInTitle(titleTV);
                }
            }
        }
    }

    /**
     * Works on the text as currently shown, so once the placeholder is replaced, later calls find
     * nothing and do nothing. When the profile has no full name, the R.string.user text is used,
     * so "Hi {:user_full_name:}" becomes "Hi " followed by that string.
     */
    private void replaceUserFullNameInTitle(TextView titleTV) {

        String title = titleTV.getText().toString();

        if (title.contains("{:user_full_name:}")){
            String name    = AttendeeApi.getInstance().getProfile().getFullName();
            if (name == null){
                name = getApplicationContext().getString(R.string.user);
            }
            titleTV.setText(title.replace("{:user_full_name:}", name));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Intro intro = getIntro();

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        ImageUtil.PopulateImageView.with(imageView,intro.picture_url()).run();

        TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(intro.name());
        // A logged-out user sees the raw placeholder until a login event triggers the replacement.
        if (AttendeeApi.getInstance().isLoggedIn()) {
            replaceUserFullNameInTitle(titleTV);
        }

        TextView descTV = (TextView) view.findViewById(R.id.desc);
        descTV.setText(intro.getDesc());

        Button positiveBtn = (Button) view.findViewById(R.id.action_positive);
        positiveBtn.setText(intro.getActionText());
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeAction(intro);
            }
        });

        Button negativeBtn = (Button) view.findViewById(R.id.action_negative);
        // INVISIBLE keeps the button's layout space. PLAIN and mandatory pages can therefore be
        // left only through the positive action.
        if (intro.getIntroType() == Intro.IntroType.PLAIN || intro.isMandatory()){
            negativeBtn.setVisibility(View.INVISIBLE);
        }
        else {
            negativeBtn.setText(intro.getActionSkipText());
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToNextIntroPage();
                    trackAction("Skip", intro);
                }
            });
        }

        // Runs each time the view is created, so recreating the page sends the bluetooth state
        // again.
        if (Intro.IntroType.IBEACON.equals(intro.getIntroType()))
            trackBluetooth();
    }

    private void takeAction(final Intro intro) {
        switch (intro.getIntroType()){
            case IMPORT_LINKEDIN:
            case IMPORT_FACEBOOK:
                SocialNetwork socialNetwork = null;
                // Only the two import types reach this switch, and each maps to its own network.
                switch (intro.getIntroType()){
                    case IMPORT_LINKEDIN:
                        socialNetwork = SocialNetwork.LINKEDIN;
                        break;
                    case IMPORT_FACEBOOK:
                        socialNetwork = SocialNetwork.FACEBOOK;
                        break;
                }

                // The loading dialog is shown before the asynchronous import. Its callback
                // switches to the UI thread, dismisses the dialog only if it is still added, and
                // advances only on TRUE. A false or null result leaves the page showing, with no
                // message.
                final DialogFragment socialProgressDialog = DialogController.showLoadingDialog();

                AttendeeApi.getInstance().importProfileFromSocialNetwork(getActivity(), socialNetwork, new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        Util.runOnUiThread(Intro_F.this, new Runnable() {
                            @Override
                            public void run() {

                                if (socialProgressDialog != null && socialProgressDialog.isAdded())
                                    socialProgressDialog.dismissAllowingStateLoss();

                                if (success != null && success) {
                                    goToNextIntroPage();
                                }
                            }
                        });
                    }
                });
                // The event is tracked at tap time, before the import result is known.
                trackAction("Import Profile", intro);

                break;
            case LOGIN:
                // Advancing happens later, in onAttendeeLogin, when the login event is posted on
                // the bus.
                AttendeeApi.getInstance().login(getActivity(), null, false);
                trackAction("Login", intro);
                break;
            case ATTENDEES_OPTIN:
                final DialogFragment optInProgressDialog = DialogController.showLoadingDialog();

                AttendeeApi.getInstance().optInAttendeeList(new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        Util.runOnUiThread(Intro_F.this, new Runnable() {
                            @Override
                            public void run() {

                                if (optInProgressDialog != null && optInProgressDialog.isAdded()){
                                    optInProgressDialog.dismissAllowingStateLoss();
                                }

                                // A null result only dismisses the dialog; false shows the generic
                                // error popup; true advances.
                                if (success != null){
                                    if (success){
                                        goToNextIntroPage();
                                    }
                                    else {
                                        AlertUtil.getPopupAlert()
                                                .text(R.string.generic_error_msg)
                                                .show();
                                    }
                                }
                            }
                        });
                    }
                });
                trackAction("Attendee Optin", intro);
                break;
            case IBEACON:
                // With the permission already granted, beacons are enabled at once. Otherwise the
                // request is made with the bluetooth rationale and code 1, and flow resumes in
                // onRequestPermissionsResult.
                if (dangerousPermissionHelper.isPermissionEnabledByUser())
                    enableAndContinue();
                else
                    dangerousPermissionHelper.requestPermission(R.string.error_message_location_required_bluetooth, Intro_F.this, PERMISSION_REQUEST_LOCATION_BEACON);
                trackAction("Enable beacons", intro);
                break;
            case ACTIVATE_BADGE:
                // Unlike the other callbacks, this one posts the advance event without switching
                // to the UI thread.
                AttendeeApi.getInstance().activateBadge(getActivity(), new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean success) {
                        if (success != null && success){
                            goToNextIntroPage();

                        }
                    }
                });
                trackAction("Activate Badge", intro);

                break;
            // This is the only action that sends no analytics event.
            case LOCATION:
                if (dangerousPermissionHelper.isPermissionEnabledByUser())
                    goToNextIntroPage();
                else
                    dangerousPermissionHelper.requestPermission(R.string.error_message_location_require_push, this, PERMISSION_REQUEST_LOCATION);
                break;
            // Covers PLAIN and any type not listed above.
            default:
                trackAction("Plain Intro", intro);
                goToNextIntroPage();
                break;
        }
    }

    /**
     * Starts the activity indicator and enables the beacon service through the Product singleton.
     * It then advances, so the next page comes up even while the indicator runs.
     */
    private void enableAndContinue(){
        showActivityIndicator();
        Product.getInstance().getBeaconService().enable();
        goToNextIntroPage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_LOCATION_BEACON) {
            if (dangerousPermissionHelper.isPermissionRequestGranted(grantResults))
                enableAndContinue();
        }
        else if (requestCode == PERMISSION_REQUEST_LOCATION){
            if (dangerousPermissionHelper.isPermissionRequestGranted(grantResults))
                goToNextIntroPage();
        }
    }

    /**
     * Sends "Enabled" or "Disabled" as the label of a "Bluetooth" event.
     */
    private void trackBluetooth() {
        String state;
        if (Util.isBluetoothEnabled())
            state = "Enabled";
        else
            state = "Disabled";

        Analytics.getInstance().trackEvent(getNav().getAnalytics(), "Bluetooth", state);
    }

    /**
     * The action name becomes the event action, and the intro's button text becomes its label.
     */
    private void trackAction(String action, Intro intro){
        Analytics.getInstance().trackEvent(getNav().getAnalytics(), action, intro.getActionText());
    }

    /**
     * This fragment has no reference to the pager; whichever bus subscriber handles
     * OnNextIntroPage performs the move.
     */
    private void goToNextIntroPage(){
        BusProvider.getInstance().post(new IntroPager_F.OnNextIntroPage());
    }
}
