/*
 * Logs an attendee in through an external conference service and offers a forgot-password flow.
 * `doLoginWithExternalAuth` posts the token and the URL-encoded credentials. On success it stores
 * the profile name and email and reports userRef and userKey; otherwise it shows the server's
 * message or a generic one and reports failure. `populateAttendeeAuthenticationView` adds a
 * forgot-password button that opens a dialog, and the dialog posts the email and shows the result
 * in a popup.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritelor.config.API;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.alert.AlertUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveEventAttendeeApi extends AttendeeApiWithExternalAuth {

    public final static String TAG = "com.selbero.azimov.services.ActiveEventAttendeeApi";

    @Override
    protected void doLoginWithExternalAuth(Context context, String user, String password, final OnLoginWithExternalAuthFinishListener onFinishListener) {
        String postString = "apiToken=%s&userName=%s&password=%s&format=json";
        // The user's values are URL-encoded, as a form body needs.
        postString = String.format(postString, API.activeConfToken(), Uri.encode(user), Uri.encode(password));
        String url = API.activeConfBaseUrl() + "login.do()";

        ApiRequest.with(context, url)
                .withPostString(postString)
                .withCastArrayToObject(true)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                        String errorStringToDisplay = "";

                        if (success) {
                            try {
                                // `getJSONObject` and `getString` throw when "user", "userKey" or
                                // "userRef" is missing; the catch below then sends control to the
                                // failure path.
                                JSONObject user = jsonObject.getJSONObject("user");
                                String userKey = user.getString("userKey");
                                String userRef = user.getString("userRef");
                                // The name and email are stored only when non-empty, and they are
                                // stored even if an empty userKey later turns this into a failure.
                                Preference prefs = Sync.getExtPreferences();

                                String userFullName = user.optString("name");
                                if (!TextUtils.isEmpty(userFullName)) {
                                    prefs.put("external_user_profile_name", userFullName);
                                }

                                String email = user.optString("email");
                                if (!TextUtils.isEmpty(email)) {
                                    prefs.put("external_user_profile_email", email);
                                }

                                // An empty userKey is not a success and falls through to the error
                                // popup; the return keeps a success from also reporting failure.
                                if (!TextUtils.isEmpty(userKey)) {
                                    onFinishListener.onFinish(true, userRef, userKey);
                                    return;
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "doLoginWithExternalAuth", e);
                            }
                        }

                        // A server message under "#text" is preferred; a null response or one
                        // without that key shows the generic login-failed text.
                        if (jsonObject != null && jsonObject.has("#text")) {
                            errorStringToDisplay = jsonObject.optString("#text");
                        } else {
                            errorStringToDisplay = Controller.getContext().getString(R.string.login_failed_generic_msg);
                        }
                        AlertUtil.getPopupAlert().text(errorStringToDisplay).show();
                        // Every path that does not return early reaches this call, so the listener
                        // is told the outcome exactly once.
                        onFinishListener.onFinish(false, null, null);
                    }
                }).startRequest();
    }

    @Override
    protected String getSsoPrefix() {
        return "ac";
    }


    @Override
    public void populateAttendeeAuthenticationView(final FragmentActivity activity, View form, final OnFinishListener onFinishListener) {
        // The parent sets up the form first; the account help button is then relabelled, given the
        // dialog listener and made visible.
        super.populateAttendeeAuthenticationView(activity, form, onFinishListener);
        Button forgotPasswordButton = (Button) form.findViewById(R.id.account_help);
        forgotPasswordButton.setText(activity.getString(R.string.sync_forgot_password));
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPswDialog(activity);
            }
        });
        forgotPasswordButton.setVisibility(View.VISIBLE);

    }

    public void showForgotPswDialog(final Activity  activity) {
        View inflatedView = LayoutInflater.from(activity).inflate(R.layout.forgot_psw, null, false);
        final Dialog dialog = new AlertDialog.Builder(activity)
                .setView(inflatedView).create();

        final View submit = inflatedView.findViewById(R.id.submit);
        final TextView emailTv = (TextView) inflatedView.findViewById(R.id.email);
        View cancelBtn = inflatedView.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailTv.getText().toString();
                // The dialog closes before the email is checked, so an empty email just closes it
                // without sending a request.
                dialog.dismiss();
                if (!TextUtils.isEmpty(email)) {
                    sendApiCallForForgotPsw(activity, email);
                }
            }
        });
        dialog.show();
    }

    private void sendApiCallForForgotPsw(final Activity  activity, String email){
        String postString = "apiToken=%s&email=%s&format=json";
        postString = String.format(postString, API.activeConfToken(), Uri.encode(email));
        String url = API.activeConfBaseUrl() + "forgotPassword.do()";

        ApiRequest.with(activity, url)
                .withPostString(postString)
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean success, JSONArray jsonArray) {

                        try {
                            // The result is read from the first array element; a null or empty
                            // array throws, and the catch below shows the generic error.
                            JSONObject resultObject = jsonArray.getJSONObject(0);
                            String code = resultObject.getString("@code");
                            // An "@code" of "0" means the reset email was sent; otherwise the
                            // server's "#text" is shown if present, or the generic error if not.
                            if (!TextUtils.isEmpty(code) && code.equals("0")) {
                                AlertUtil.getPopupAlert().text(R.string.attendee_reset_password_success).show();
                            } else if (!resultObject.isNull("#text")) {
                                AlertUtil.getPopupAlert().text(resultObject.getString("#text")).show();
                            } else {
                                AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
                            }
                        }catch (Exception e){
                            AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
                        }
                    }
                }).startRequest();
    }
}
