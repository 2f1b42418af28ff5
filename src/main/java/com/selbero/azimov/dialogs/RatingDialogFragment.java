/*
 * Asks the user to rate the app in a dialog whose OK button logs an analytics event, opens the
 * store through Util.market and stores a "market_opened" flag in Prefs.
 */
package com.selbero.azimov.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Util;

public class RatingDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Held in a final local so the anonymous click listener can still reach the activity when
		// OK is pressed after this method returns.
		final Activity activity = getActivity();
		// Cancel has a null listener, so it only dismisses the dialog and leaves the flag unset.
		return new AlertDialog.Builder(activity)
				.setMessage(SEMANTICS.rateThisApp())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// report the event
						Analytics.getInstance()
								.trackEvent(Model.getCID(activity), "Rate this App", "");

						// open the app store
						Util.market(activity, activity.getString(R.string.rate_this_app) + "...");

						// mark that we opened the market
						Prefs.getInstance().put("market_opened", true);

					}
				})
				.setNegativeButton(R.string.cancel, null).create();
	}

}
