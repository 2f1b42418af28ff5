package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Prefs;

/**
 * The login code scanner, opened from the login form in its place. The code read from a badge is
 * kept in Prefs "pref_scanner_code"; closing the scanner brings the login form back, which puts
 * the code in its field. This host has no camera: the dialog takes the code it is given, read by
 * a scanner or typed in its field.
 */
public class AttendeeScanCodeDialog_F extends DialogFragment {

    /**
     * The Prefs key of the last code read, as the login form reads it
     */
    public static final String PREF_SCANNER_CODE = "pref_scanner_code";

    private EditText mCodeET;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendee_scan_code, container, false);
        ((TextView) view.findViewById(R.id.tv_scan_title)).setText(SEMANTICS.loginMethodScanner());
        mCodeET = (EditText) view.findViewById(R.id.et_scan_code);
        view.findViewById(R.id.btn_scan_use_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = mCodeET.getText().toString().trim();
                if (code.length() > 0) {
                    onCodeScanned(code);
                }
            }
        });
        view.findViewById(R.id.btn_scan_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    /**
     * A code was read: it is kept for the login form, and the login form shows again.
     */
    public void onCodeScanned(String code) {
        Prefs.getInstance().put(PREF_SCANNER_CODE, code);
        dismissAllowingStateLoss();
    }
}
