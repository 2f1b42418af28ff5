package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.fragments.AttendeeScanCodeDialog_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.util.alert.IAlertBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * AttendeeApi for username password type logins
 */
public class AttendeeApiWithUsernamePassword extends AttendeeApi {

    protected EditText mUsernameET;
    protected OnFinishListener mOnFinishListener;
    protected static boolean sIsTryingLogin = false;

    /**
     * {@inheritDoc }
     */
    @Override
    public void authenticate(final FragmentActivity activity, final OnFinishListener onFinishListener) {

        if(!autoLogin(onFinishListener, false)) {
            mOnFinishListener = onFinishListener;

            // Start login
            Util.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    sIsTryingLogin = false;

                    // Login fragment
                    LoginDialogFragment loginDialog = new LoginDialogFragment();

                    // Show as cancelable
                    loginDialog.showAllowingStateLoss(activity.getSupportFragmentManager(),
                            "login");
                }
            });
        }
    }

    @Override
    public boolean autoLogin(OnFinishListener listener, boolean triggerListenerAtAutoLoginFailure) {

        // Get preferences
        Preference prefs = Sync.getExtPreferences();

        // If both username and password are set, we login automatically
        if(prefs.contains("Sync_username")
                && prefs.contains("Sync_password")) {

            // Do login with username and password
            doLogin(
                    Controller.getContext(),
                    prefs.get("Sync_username", ""),
                    prefs.get("Sync_password", ""),
                    listener);

            // Successful
            return true;
        }
        // If we haven't auto logged in but the user is (semi) manually calling us (as opposed to effectively silently auto logging
        // in at app start when that option is not enabled for a given project) then call the listener anyway and let the calling
        // code know that login has not succeeded
        else if(listener != null && triggerListenerAtAutoLoginFailure) {
            listener.onFinish(false);
        }
        // Failed
        return false;
    }

    /**
     * Import attendee profile
     *
     * @param activity An Activity object
     * @param onProfileImportFinished The OnFinishListener object to call
     * when the task is completed
     */
    @Override
    protected void importProfile(final Activity                  activity,
                                 final OnFinishListener onProfileImportFinished) {

        // Attendee data map
        Map<String, String> attendeeDataMap = Collections.emptyMap();

        // Call through
        getOnSocialNetworkProfileListener(activity, onProfileImportFinished)
                .onSocialNetworkProfileSuccess(attendeeDataMap);
    }

    /**
     * Get attendee authentication view
     * @param inflater {@link LayoutInflater}
     * @param parent {@link ViewGroup}
     * @return The inflated view
     */
    public View getAttendeeAuthenticationView(LayoutInflater inflater, ViewGroup parent) {

        // Return the inflate view
        return inflater.inflate(R.layout.fragment_attendee_authentication, parent, false);
    }

    /**
     * Populate the view with scanned results
     *
     * @param attendeeAuthView The view to populate with scanned results
     */
    public void populateScannedResults(View attendeeAuthView) {

        // Prefs
        if(CONFIG.enableLoginScanner() || CONFIG.loginScannerScanPassword()) {
            String code = Prefs.getInstance().get("pref_scanner_code", "");

            if(CONFIG.loginScannerScanPassword()) {
                EditText passwordET = (EditText) attendeeAuthView.findViewById(R.id.password);
                passwordET.setText(code);
            }
            else {
                mUsernameET.setText(code);
            }
        }
    }

    public void populateAttendeeAuthenticationView(
            final FragmentActivity context,
            final View attendeeAuthView,
            final OnFinishListener onFinishListener) {

        // Set title
        final TextView loginTitleTV = (TextView) attendeeAuthView.findViewById(R.id.sign_in);
        loginTitleTV.setText(SEMANTICS.loginTitle());

        // Cache tfs
        mUsernameET = (EditText) attendeeAuthView.findViewById(R.id.username);
        TextInputLayout tilUsername = (TextInputLayout) attendeeAuthView.findViewById(R.id.til_username);

        final EditText passwordET = (EditText) attendeeAuthView.findViewById(R.id.password);
        final TextInputLayout tilPassword = (TextInputLayout) attendeeAuthView.findViewById(R.id.til_password);

        if (CONFIG.showPasswordInputText()) {
            // Show password text
            passwordET.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            // Hide password text
            passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Allow enter key to trigger the login action
        // Note: IMEs vary in behavior here depending on the type of IME
        // and they won't all work here
        passwordET.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    AttendeeApiWithUsernamePassword.sIsTryingLogin = true;
                    onLogin(context, attendeeAuthView, mUsernameET, passwordET, onFinishListener);
                }
                return false;
            }
        });

        // Bind hint username
        if (tilUsername != null) {
            tilUsername.setHint(SEMANTICS.loginHintUsername());
        } else {
            mUsernameET.setHint(SEMANTICS.loginHintUsername());
        }

        // Hint password
        if (tilPassword != null) {
            tilPassword.setHint(SEMANTICS.loginHintPassword());
        } else {
            if (Theme.getThemeBoolean("password_input_text_use_default_font", false)) {
                // Use the default typeface instead of the themed font
                passwordET.setTypeface(Typeface.DEFAULT);
            }
            passwordET.setHint(SEMANTICS.loginHintPassword());
        }

        // Account help button
        final Button accountHelpView = (Button) attendeeAuthView.findViewById(R.id.account_help);

        // Setup help
        final List<AccountHelpAction> accountHelpActions = getHelpActions();
        if(accountHelpActions.size() > 1) {
            accountHelpView.setText(SEMANTICS.syncAccountHelp().toUpperCase());
            accountHelpView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showHelpDialog(context, accountHelpActions);
                }
            });
        } else if(accountHelpActions.size() == 1) {
            final AccountHelpAction action = accountHelpActions.get(0);
            accountHelpView.setText(action.getLabel().toUpperCase());
            accountHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accountHelpAction(context, action);
                }
            });
        } else {
            accountHelpView.setVisibility(View.GONE);
        }

        // Do login
        final Button loginBtn = (Button) attendeeAuthView.findViewById(R.id.login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            // Mark that a login is being attempted so dismissing the dialog
            // doesn't report a cancelled login
            @Override
            public void onClick(View v) {
                AttendeeApiWithUsernamePassword.sIsTryingLogin = true;
                onLogin(context, attendeeAuthView, mUsernameET, passwordET, onFinishListener);
            }
        });

        // Populate the view with scanned results
        populateScannedResults(attendeeAuthView);

        // Scan button
        Button scannerBtn = (Button) attendeeAuthView.findViewById(R.id.scan);

        // Prefs
        if(CONFIG.enableLoginScanner() || CONFIG.loginScannerScanPassword()) {
            scannerBtn.setText(SEMANTICS.loginMethodScanner());
            scannerBtn.setVisibility(View.VISIBLE);

            // Start scan dialog
            scannerBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The login form is removed while the scanner shows: that is not a cancelled
                    // login
                    AttendeeApiWithUsernamePassword.sIsTryingLogin = true;
                    FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
                    Fragment prev = context.getSupportFragmentManager().findFragmentByTag("login");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    //Show a dialog
                    AttendeeScanCodeDialog_F dlg = new AttendeeScanCodeDialog_F();
                    dlg.setStyle(
                            DialogFragment.STYLE_NO_TITLE,
                            android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dlg.show(ft, "login");
                }
            });
        } else {
            scannerBtn.setVisibility(View.GONE);
        }

        // Remove weight
        if(accountHelpView.getVisibility() == View.GONE) {
            LinearLayout layoutButtons = (LinearLayout) attendeeAuthView.findViewById(R.id.login_buttons_layout);

            // Scanner button width & height
            ViewGroup.LayoutParams params = scannerBtn.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            scannerBtn.setLayoutParams(params);

            // Login button width & height
            params = loginBtn.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            loginBtn.setLayoutParams(params);

            // Set orientation to HORIZONTAL
            layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    protected List<AccountHelpAction> getHelpActions() {
        List<AccountHelpAction> result = new ArrayList<AccountHelpAction>();
        AccountHelpConfiguration helpConfiguration = new AccountHelpConfiguration();

        if(helpConfiguration.isPasswordRecoveryEnabled()) {
            AccountHelpAction accountHelpAction = new AccountHelpAction(SEMANTICS.syncForgotPassword(), helpConfiguration.getPasswordRecoveryUrl(mPid));
            accountHelpAction.setOpenExternal(CONFIG.passwordRecoveryOpenExternal());
            result.add(accountHelpAction);
        }
        if(helpConfiguration.isSupportEmailEnabled()) {
            result.add(new AccountHelpEmailAction(SEMANTICS.syncEmailSupport(), helpConfiguration.getSupportEmailAddress()));
        }
        if(helpConfiguration.isSignupUrlEnabled()) {
            AccountHelpAction accountHelpAction = new AccountHelpAction(SEMANTICS.syncNewUserSignUp(), helpConfiguration.getSignupUrl());
            accountHelpAction.setOpenExternal(CONFIG.signupOpenExternal());
            result.add(accountHelpAction);
        }
        if(helpConfiguration.isPasswordlessLoginEnabled()) {
            result.add(new AccountHelpPasswordlessAction(SEMANTICS.accountHelpActionPasswordlessLoginButton(), null));
        }

        return result;
    }

    protected void accountHelpAction(FragmentActivity context, AccountHelpAction action) {
        action.execute(context);
    }

    private void showHelpDialog(final FragmentActivity context, final List<AccountHelpAction> accountHelpActions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(com.selbero.azimov.R.string.sync_account_help);

        ArrayList<String> items = new ArrayList<String>(3);
        for(AccountHelpAction action : accountHelpActions) {
            items.add(action.getLabel());
        }

        // Click on a help action
        DialogInterface.OnClickListener helpActionListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                AccountHelpAction action = accountHelpActions.get(item);
                accountHelpAction(context, action);
            }
        };

        // Help actions
        builder.setItems(items.toArray(new String[items.size()]), helpActionListener);

        // Cancel
        builder.setNegativeButton(com.selbero.azimov.R.string.cancel, null);

        // Create
        AlertDialog dialog = builder.create();

        // Show
        dialog.show();
    }

    /**
     * Handle the login event. Check that the internet is connected, check
     * that the fields are not empty and that the fields meet the validation
     * requirements, attempt the login, and handle the result from the login
     * by calling doLogin
     *
     * @param activity A FragmentActivity object
     * @param loginView The parent View that contains the username and password
     * fields that is used to get the username and password
     * @param userNameET The EditText that contains the user name
     * @param passwordET The EditText that contains the password
     * @param onFinishListener The OnFinishListener object to call when the
     * event is complete
     */
    protected void onLogin(
            final FragmentActivity activity,
            final View loginView,
            EditText userNameET,
            EditText passwordET,
            final OnFinishListener onFinishListener) {

        if (NetworkUtil.internetConnectedOrAlert()) {

            // Get username & password
            String username = getUsername(loginView, userNameET);
            String password = getPassword(passwordET);

            // Validate fields
            boolean valid = validateFields(loginView, userNameET, passwordET, username, password);

            // Validated
            if (valid) {
                // Progress
                final DialogFragment loadingDialogFragment = DialogController.getLoadingDialogFragment(
                        activity.getString(R.string.loading), 0);
                loadingDialogFragment.show(activity.getSupportFragmentManager(), null);

                doLogin(activity, username, password, new OnFinishListener() {

                    @Override
                    public void onFinish(final Boolean success) {

                        // Dismiss loading
                        Util.runOnUiThread(new Runnable() {
                            public void run() {
                                if(loadingDialogFragment.isAdded() && !activity.isFinishing()) {
                                    loadingDialogFragment.dismissAllowingStateLoss();
                                }
                            }
                        });

                        // Auth listener
                        onFinishListener.onFinish(success);
                    }
                });
            }
        }
    }

    /**
     * Get a username from an EditText, Trim it, and return it.  Override this
     * to apply a different sort of rule to the username
     *
     * @param loginView The parent View that contains the username and password
     * @param userNameET The EditText that contains the username
     * @return The sanitized username
     */
    protected String getUsername(View loginView, EditText userNameET) {
        return userNameET.getText().toString().trim();
    }

    /**
     * Get a password from an EditText, Trim it, and return it.  Override this
     * to apply a different sort of rule to the password
     *
     * @param passwordET The EditText that contains the password
     * @return The sanitized password
     */
    @NonNull
    protected String getPassword(EditText passwordET) {
        return passwordET.getText().toString().trim();
    }

    /**
     * Validate that the text contained within the EditTexts meet the expected
     * parameters.  Feedback is given by setting error messages in the UI
     *
     * @param loginView The parent dialog View that contains the username and
     * password fields
     * @param userNameET The EditText that contains the username
     * @param passwordET The EditText that contains the password
     * @param username The retrieved username
     * @param password The retrieved password
     * @return True if the fields are validated
     */
    protected boolean validateFields(final View loginView,
                                     EditText userNameET, EditText passwordET,
                                     String username, String password) {

        boolean valid = true;
        if (TextUtils.isEmpty(username)) {
            userNameET.setError(SEMANTICS.loginErrorMandatoryUsername());
            valid = false;
        }

        if (TextUtils.isEmpty(password)) {
            passwordET.setError(SEMANTICS.loginErrorMandatoryPassword());
            valid = false;
        }

        // Validate if valid until now
        return valid;
    }

    /**
     * Clear username and password
     */
    @Override
    public void clearUsernamePassword() {
        // Remove credentials
        Preference preference = Sync.getExtPreferences();
        preference.remove("Sync_username");
        preference.remove("Sync_password");
    }

    /**
     * Do the login with the given username and password
     *
     * @param context The Activity context
     * @param username The user's username
     * @param password The user's password
     * @param onFinishListener The OnFinishListener object for
     * handling when the login is complete
     */
    protected void doLogin(Context context, final String username, final String password,
                              final OnFinishListener onFinishListener) {

        SyncLoginRequest.run(context, new SyncLoginRequest.OnSyncLoginRequest() {

            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                if (success) {
                    // Save username and password
                    setUsernamePasswordInPrefs(username, password);
                }

                onFinishListener.onFinish(success);
            }

            @Override
            public void onNetworkError() {
                // Alert user a network error occurred
                AlertUtil.getPopupAlert()
                        .text(R.string.login_failed_generic_msg)
                        .duration(IAlertBuilder.Duration.LONG)
                        .show();

                // Call with failed status
                onFinishListener.onFinish(false);
            }

        }, username, password, false);
    }

    /**
     * Sets the username and password in the application's Preferences
     * <p/>
     * Utility method for login
     *
     * @param username The username to set
     * @param password The password to set
     */
    private void setUsernamePasswordInPrefs(String username, String password) {
        Preference preference = Sync.getExtPreferences();
        preference.put("Sync_username", username);
        preference.put("Sync_password", password);
    }

    public static class LoginDialogFragment extends DialogFragment {

        View mAttendeeAuthView;

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Prefs.getInstance().remove("pref_scanner_code");

            // If dismissed and we are not trying login, we need to call finish listener
            if(!sIsTryingLogin) {
                AttendeeApiWithUsernamePassword api =
                        (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();

                OnFinishListener listener = api.getOnFinishListener();
                if(listener != null) {
                    listener.onFinish(null);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Shown (again): closing it now cancels the login
            sIsTryingLogin = false;
            AttendeeApiWithUsernamePassword api =
                    (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();

            // Populate scanned results to the view
            api.populateScannedResults(mAttendeeAuthView);

            // If we are logged in, we dismiss
            if(api.isLoggedIn()) {
                this.dismissAllowingStateLoss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity context = getActivity();
            final AttendeeApiWithUsernamePassword api =
                    (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();


            // Get the attendee authentication view
            mAttendeeAuthView = api.getAttendeeAuthenticationView(LayoutInflater.from(context), null);

            // Themed context
            android.content.Context themedContext = Controller.getContext();
            if(context != null && context instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity)context).getSupportActionBar();
                if(actionBar != null) {
                    themedContext = actionBar.getThemedContext();
                }
            }

            // Populate the attendee authentication view
            api.populateAttendeeAuthenticationView(context, mAttendeeAuthView, new OnFinishListener() {

                @Override
                public void onFinish(Boolean success) {
                    // Authenticated
                    AttendeeApiWithUsernamePassword api =
                            (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();

                    if(success != null && success) {
                        LoginDialogFragment.this.dismissAllowingStateLoss();
                    }

                    OnFinishListener listener = api.getOnFinishListener();
                    if(listener != null) {
                        listener.onFinish(success);
                    }
                }
            });

            // Alert Dialog Builder
            AlertDialog loginDialog = new AlertDialog.Builder(themedContext)
                    .setCancelable(true)
                    .setView(mAttendeeAuthView)
                    .create();

            loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    api.getOnFinishListener().onFinish(null);
                }
            });

            return loginDialog;
        }

        public void showAllowingStateLoss(FragmentManager manager, String tag) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    protected static class AccountHelpAction {
        protected final String label;
        protected final String url;
        private boolean openExternal;

        public AccountHelpAction(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public void setOpenExternal(boolean openExternal) {
            this.openExternal = openExternal;
        }

        public void execute(FragmentActivity context) {
            Util.OpenWebSite openWebSite = Util.OpenWebSite.with(context, url);

            // Open as dialog or externally
            if(openExternal) {
                openWebSite.setOpenExternal(true);
            } else {
                openWebSite.openAsDialog();
            }

            // Disable login check
            openWebSite.disableLoginCheck().open();
        }
    }

    protected static class AccountHelpEmailAction extends AccountHelpAction {

        public AccountHelpEmailAction(String label, String url) {
            super(label, url);
        }

        @Override
        public void execute(FragmentActivity context) {
            Util.email(context, new String[]{url}, null, null, null, null);
        }
    }

    protected static class AccountHelpPasswordlessAction extends AccountHelpAction {

        public AccountHelpPasswordlessAction(String label, String url) {
            super(label, url);
        }

        @Override
        public void execute(final FragmentActivity context) {
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_passwordless_request, null);
            final WeakReference<View> viewWeakReference = new WeakReference<View>(view);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    View alertView = viewWeakReference.get();
                    if (DialogInterface.BUTTON_POSITIVE == which && alertView != null) {
                        EditText userEmail = ((EditText) alertView.findViewById(R.id.et_email));
                        if (userEmail != null) {
                            sendPasswordlessLoginRequest(userEmail.getText().toString());
                        }
                    }
                    dialog.dismiss();
                }
            };
            new AlertDialog.Builder(context)
                    .setTitle(R.string.enter_email)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, onClickListener)
                    .setPositiveButton(R.string.send, onClickListener)
                    .show();
        }

        private void sendPasswordlessLoginRequest(String email) {
            Sync.getPreference().put("Sync_passwordless_email", email);
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("email", email);
            final DialogFragment loadingDialog = DialogController.showLoadingDialog();
            EbApiRequest.with(EbApiEndpoint.magic_link)
                    .withValues(values)
                    .withRequestAsJSON().withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                        @Override
                        public void onJsonObjectReady(boolean success, @Nullable JSONObject result) {
                            loadingDialog.dismissAllowingStateLoss();
                            IAlertBuilder alertBuilder = AlertUtil.getPopupAlert()
                                    .duration(IAlertBuilder.Duration.LONG);
                            if (success) {
                                alertBuilder.text(SEMANTICS.accountHelpActionPasswordlessLoginSent());
                            } else {
                                alertBuilder.text(R.string.api_generic_failure_message);
                            }
                            alertBuilder.show();
                        }
                    }).startRequest();
        }
    }

    public OnFinishListener getOnFinishListener() {
        return mOnFinishListener;
    }
}
