package com.selbero.azimov.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;

/**
 * Asks whether to download a new event DB while off Wi-Fi. Download starts the download of the
 * waiting DB url; both answers are then reported to the host activity if it is a
 * {@link Callback}.
 */
public class NetworkDownloadDialogFragment extends DialogFragment {
    private static final String ARG_URL = "url";

    /**
     * The host activity's answer to the prompt.
     */
    public interface Callback {
        void onCancel();

        void onAccept();
    }

    /**
     * @param url the url of the DB waiting to be downloaded (Database also keeps it in Prefs
     *            under {@link Database#PREF_WAITING_DB_URL_PROMPT})
     */
    public static DialogFragment createDialog(String url) {
        NetworkDownloadDialogFragment fragment = new NetworkDownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.network_download_title)
                .setMessage(R.string.network_download_message)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accept();
                    }
                })
                .setNegativeButton(R.string.upgrade_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancel();
    }

    private void accept() {
        String url = Prefs.getInstance().get(Database.PREF_WAITING_DB_URL_PROMPT, (String) null);
        if (TextUtils.isEmpty(url) && getArguments() != null) {
            url = getArguments().getString(ARG_URL);
        }
        Database.downloadDBNoNetworkCheck(url);
        if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onAccept();
        }
    }

    private void cancel() {
        if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onCancel();
        }
    }
}
