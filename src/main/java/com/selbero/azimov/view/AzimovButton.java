package com.selbero.azimov.view;

import android.content.Context;
import android.widget.Button;

/**
 * A button of the app's screens built in code.
 */
public class AzimovButton extends Button {

    public AzimovButton(Context context) {
        super(context);
    }
}
