/*
 * Shows a login dialog built from the dialog_login layout and turns each user action into a call
 * on the listener. The setters only store values, and show reads them when it builds the dialog,
 * so they take effect only if called before show. show sets up the message, the username field and
 * the two links, adds a Log in button that checks the fields and a Cancel button, and keeps the
 * built dialog in mDialog so the link handlers can close it.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * A dialog asking for a password, and optionally a username, with optional links to reset the
 * password and to create an account. What the user does is reported to the listener.
 */
public class LoginDialog {

    /**
     * Hears what the user does in the dialog.
     */
    public interface OnLoginDialogListener {
        /** Log in tapped with the fields filled in; domain is "" (there is no domain field) */
        void onLoginClick(String username, String password, String domain);

        void onResetPasswordClick();

        void onCreateAccountClick();

        /** Log in tapped with a required field left empty */
        void onEmptyUsernameOrPassword();

        void onCancelClick();
    }

    private final Activity mActivity;
    private final OnLoginDialogListener mListener;
    /**
     * Defaults to true, so both links show unless the caller turns them off.
     */
    private boolean mShowAllMessages = true;
    private boolean mUsernameVisible = true;
    /**
     * Null or empty means the dialog has no title; the same holds for the message below.
     */
    private String mTitle;
    private String mMessage;
    /**
     * Passed to the builder; when false, back presses and taps outside do not close the dialog.
     */
    private boolean mCancelable = true;
    /**
     * Replaced on each show; the link click handlers dismiss through it, which works because they
     * can only fire after show has assigned it.
     */
    private AlertDialog mDialog;

    public LoginDialog(Activity activity, OnLoginDialogListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Whether to show the reset password and create account links.
     */
    public void setShowAllMessages(boolean showAllMessages) {
        mShowAllMessages = showAllMessages;
    }

    public void setUsernameVisible(boolean usernameVisible) {
        mUsernameVisible = usernameVisible;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    public void show() {
        // Inflated without a parent, since the dialog becomes its container through setView.
        final View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_login, null);
        final EditText usernameET = (EditText) view.findViewById(R.id.login_username);
        final EditText passwordET = (EditText) view.findViewById(R.id.login_password);

        TextView messageTV = (TextView) view.findViewById(R.id.login_message);
        // The message view is only made visible here; with no message it keeps the layout's own
        // visibility.
        if (!TextUtils.isEmpty(mMessage)) {
            messageTV.setText(mMessage);
            messageTV.setVisibility(View.VISIBLE);
        }
        usernameET.setVisibility(mUsernameVisible ? View.VISIBLE : View.GONE);

        View resetPassword = view.findViewById(R.id.login_reset_password);
        View createAccount = view.findViewById(R.id.login_create_account);
        // When false the links get neither visibility nor click listeners, so they stay as the
        // layout defines them.
        if (mShowAllMessages) {
            resetPassword.setVisibility(View.VISIBLE);
            createAccount.setVisibility(View.VISIBLE);
            resetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The links are not dialog buttons, so the dialog does not close by itself; it
                    // is dismissed before the listener is told.
                    mDialog.dismiss();
                    mListener.onResetPasswordClick();
                }
            });
            createAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    mListener.onCreateAccountClick();
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setView(view)
                .setCancelable(mCancelable)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The username is trimmed and the password is not: "  ada " becomes "ada",
                        // while a password of only spaces is not empty and passes the check.
                        String username = mUsernameVisible ? usernameET.getText().toString().trim() : "";
                        String password = passwordET.getText().toString();
                        // With the username hidden only the password is checked, and the username
                        // sent is "".
                        if (TextUtils.isEmpty(password) || (mUsernameVisible && TextUtils.isEmpty(username))) {
                            mListener.onEmptyUsernameOrPassword();
                        } else {
                            mListener.onLoginClick(username, password, "");
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button and a cancel by back press both end in onCancelClick.
                        mListener.onCancelClick();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mListener.onCancelClick();
                    }
                });
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        mDialog = builder.create();
        mDialog.show();
    }
}
