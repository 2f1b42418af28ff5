/*
 * Shows the logged-in attendee's profile or a login offer. It binds again on each resume and on
 * login and profile-update events from the bus. Save collects the trimmed names and two switches
 * into a map for updateAttendeeProfile. A new picture comes from the system content picker:
 * onActivityResult turns the returned Uri into a file path, and the upload runs. Each server call
 * shows a loading dialog, which its finish callback dismisses before a popup tells success or
 * failure.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.pojo.AttendeeProfile;
import com.selbero.azimov.pojo.ProfileImageUploadRequestBuilder;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.alert.AlertUtil;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

/**
 * The attendee's own profile (route /my_profile): the picture, name and badge (QR) code the login
 * gave, the editable fields sent to the server's profile update, and a new picture uploaded from
 * the gallery. Logged out, it offers the login.
 */
public class MyProfile_Fragment extends AzimovFragmentImpl {

    /**
     * Sent with the picker intent; onActivityResult ignores results with any other code.
     */
    static final int REQUEST_PICK_PICTURE = 41;

    /**
     * The logged-out offer and the profile block; bindProfile shows exactly one of them.
     */
    private View mLoggedOutView;
    private View mProfileView;
    private ImageView mPictureIV;
    private TextView mNameTV;
    private TextView mQrCodeTV;
    private EditText mFirstNameET;
    private EditText mLastNameET;
    private CompoundButton mShareMyScheduleSW;
    private CompoundButton mVisibleSW;

    /**
     * The URL of the picture shown, so it is fetched once
     */
    private String mShownPictureUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        // A new view has an empty ImageView. Without this reset, a URL equal to the old one would
        // be skipped in bindProfile, and the picture would never load.
        mShownPictureUrl = null;
        mLoggedOutView = view.findViewById(R.id.ll_profile_logged_out);
        mProfileView = view.findViewById(R.id.ll_profile);
        mPictureIV = (ImageView) view.findViewById(R.id.iv_profile_picture);
        mNameTV = (TextView) view.findViewById(R.id.tv_profile_name);
        mQrCodeTV = (TextView) view.findViewById(R.id.tv_profile_qr_code);
        mFirstNameET = (EditText) view.findViewById(R.id.et_profile_first_name);
        mLastNameET = (EditText) view.findViewById(R.id.et_profile_last_name);
        mShareMyScheduleSW = (CompoundButton) view.findViewById(R.id.sw_profile_share_my_schedule);
        mVisibleSW = (CompoundButton) view.findViewById(R.id.sw_profile_visible);

        view.findViewById(R.id.btn_profile_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the login goes out on the bus: this screen and the menu show it
                AttendeeApi.getInstance().login(getActivity(), null, false);
            }
        });
        view.findViewById(R.id.btn_profile_change_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(pick, REQUEST_PICK_PICTURE);
            }
        });
        view.findViewById(R.id.btn_profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        return view;
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bound on every resume, as login or profile may have changed while the screen was away.
        bindProfile();
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin event) {
        bindProfile();
    }

    @Subscribe
    public void onAttendeeProfileUpdated(AttendeeApi.OnAttendeeProfileUpdated event) {
        bindProfile();
    }

    /**
     * Shows the stored profile, or the login offer when nobody is logged in.
     */
    private void bindProfile() {
        AttendeeApi api = AttendeeApi.getInstance();
        boolean loggedIn = api.isLoggedIn();
        mLoggedOutView.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        mProfileView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (!loggedIn) {
            // Logged out, nothing more is read, so getProfile is only used while someone is logged
            // in.
            return;
        }
        AttendeeProfile profile = api.getProfile();
        mNameTV.setText(profile.getFullName());
        // An empty QR code gives an empty line rather than the label formatted around nothing.
        mQrCodeTV.setText(TextUtils.isEmpty(profile.getQrCode())
                ? "" : getString(R.string.profile_qr_code, profile.getQrCode()));
        mFirstNameET.setText(profile.getFirstName());
        mLastNameET.setText(profile.getLastName());
        mShareMyScheduleSW.setChecked(profile.isShareMyScheduleEnabled());
        mVisibleSW.setChecked(profile.isVisibleInAttendeeList());

        // The big picture is preferred. For example, with an empty big URL and a picture URL "p",
        // the URL "p" is used.
        String pictureUrl = TextUtils.isEmpty(profile.getPictureBigUrl())
                ? profile.getPictureUrl() : profile.getPictureBigUrl();
        // Fetches only when the URL changed, so repeated resumes or bus events with the same URL
        // don't load the image again.
        if (!TextUtils.equals(pictureUrl, mShownPictureUrl)) {
            mShownPictureUrl = pictureUrl;
            // Cleared first, so the old picture doesn't stay while the new one loads, or when the
            // new URL is empty.
            mPictureIV.setImageDrawable(null);
            if (!TextUtils.isEmpty(pictureUrl)) {
                ImageUtil.PopulateImageView.with(mPictureIV, pictureUrl).run();
            }
        }
    }

    /**
     * Sends the edited fields to the server.
     */
    private void saveProfile() {
        HashMap<String, String> profileData = new HashMap<>();
        profileData.put("first_name", mFirstNameET.getText().toString().trim());
        profileData.put("last_name", mLastNameET.getText().toString().trim());
        // The switches go to the server as "1" or "0".
        profileData.put("share_my_schedule", mShareMyScheduleSW.isChecked() ? "1" : "0");
        profileData.put("profile_visible", mVisibleSW.isChecked() ? "1" : "0");
        // Shown before the request starts; only the callback below dismisses it.
        final DialogFragment loading = showLoading();
        AttendeeApi.getInstance().updateAttendeeProfile(profileData, null, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // Allows state loss, as the callback can arrive after the fragment's state was
                // saved.
                loading.dismissAllowingStateLoss();
                AlertUtil.getPopupAlert()
                        .text(success ? R.string.profile_saved : R.string.generic_error_msg)
                        .show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without a Uri does nothing.
        if (requestCode != REQUEST_PICK_PICTURE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri picture = data.getData();
        // A file Uri already holds the path. Any other scheme is resolved to a file path by
        // FileUtil.
        String path = "file".equals(picture.getScheme())
                ? picture.getPath() : FileUtil.getRealPathFromURI(getActivity(), picture);
        uploadPicture(path);
    }

    /**
     * Uploads the picture file and makes it the profile picture.
     */
    private void uploadPicture(String path) {
        final DialogFragment loading = showLoading();
        new ProfileImageUploadRequestBuilder().setImage(path).runRequest(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                loading.dismissAllowingStateLoss();
                AlertUtil.getPopupAlert()
                        .text(success ? R.string.profile_picture_updated
                                : R.string.error_psn_image_upload_unknown)
                        .show();
            }
        });
    }

    private DialogFragment showLoading() {
        DialogFragment loading = DialogController.getLoadingDialogFragment(
                getString(R.string.loading), 0);
        // Shown with no tag; each caller keeps the returned dialog to dismiss it.
        loading.show(getFragmentManager(), null);
        return loading;
    }
}
