/*
 * Shows who is logged in and a button whose label and visibility follow the login state, read
 * again on each resume and on each profile update from the bus. A tap asks to confirm, with
 * wording chosen by the login state at tap time. OK logs out. When CONFIG_multi_db_picker is set,
 * it also clears the current event and starts the Loader in a fresh task.
 */
package com.selbero.azimov.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.AttendeeApi;
import com.squareup.otto.Subscribe;

/**
 * The screen that logs out of the event (the menu's logout row): who is logged in, and the logout
 * button, which asks to confirm. In a multi-event guide the event is left too: the app starts
 * again at the event picker; there a guest's button leaves the event.
 */
public class LogoutMultiEvent_Fragment extends AzimovFragmentImpl {

    /**
     * Found in onCreateView; bindStatus rewrites both whenever the login state may have changed.
     */
    private TextView mStatusTV;
    private View mLogoutBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, as the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_logout, container, false);
        mStatusTV = (TextView) view.findViewById(R.id.tv_logout_status);
        mLogoutBtn = view.findViewById(R.id.btn_logout);
        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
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
        // Login can change while the screen is away, so the status is bound again on every resume.
        bindStatus();
    }

    @Subscribe
    public void onAttendeeProfileUpdated(AttendeeApi.OnAttendeeProfileUpdated event) {
        // Called from the bus while the screen is registered on it, so a login or profile change
        // made elsewhere shows at once.
        bindStatus();
    }

    private void bindStatus() {
        AttendeeApi api = AttendeeApi.getInstance();
        if (api.isLoggedIn()) {
            // Logged in: the button is always shown, with the logout label.
            mStatusTV.setText(getString(R.string.logout_logged_in_as, api.getProfile().getFullName()));
            mLogoutBtn.setVisibility(View.VISIBLE);
            ((TextView) mLogoutBtn).setText(R.string.logout);
        } else {
            mStatusTV.setText(R.string.logout_logged_out);
            // a guest of a multi-event guide may still leave the event
            mLogoutBtn.setVisibility(getResources().getBoolean(R.bool.CONFIG_multi_db_picker) ? View.VISIBLE : View.GONE);
            ((TextView) mLogoutBtn).setText(R.string.leave_event);
        }
    }

    private void confirmLogout() {
        // Read at tap time, so the dialog's title and message match the state the user saw.
        final boolean loggedIn = AttendeeApi.getInstance().isLoggedIn();
        new AlertDialog.Builder(getActivity())
                .setTitle(loggedIn ? R.string.logout : R.string.leave_event)
                .setMessage(loggedIn ? R.string.logout_prompt : R.string.leave_event_prompt)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs out only on OK; cancel just closes the dialog.
                        logout();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void logout() {
        FragmentActivity activity = getActivity();
        AttendeeApi.getInstance().logout(activity);
        // Without the multi-event picker, nothing follows the logout here. The isFinishing check
        // keeps a finishing activity from starting the Loader.
        if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker) && !activity.isFinishing()) {
            // leave the event: the Loader opens the event picker
            Model.clearCurrentPid();
            Intent intent = new Intent(activity, Loader.getLoaderClass());
            // CLEAR_TASK, which only works together with NEW_TASK, drops every screen of the old
            // event, so Back cannot return to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
