package com.selbero.azimov.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PrefsGlobal;

/**
 * The device has started, and its alarms are gone: marks the fresh boot, for which the reminder
 * alarms are set again when the event DB opens (Model), and opens the event DB when it is not open.
 */
public class AlarmSetter extends BroadcastReceiver {

    /**
     * True from a boot until the reminders are set again
     */
    public static final String PREF_FRESH_BOOT = "AlarmSetter.PREF_FRESH_BOOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        PrefsGlobal.getInstance().put(PREF_FRESH_BOOT, true);
        if (!Database.isDBOpened()) {
            Database.openAvailableDatabase(context);
        }
    }
}
