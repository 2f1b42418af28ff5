package com.selbero.azimov.view;

import android.content.Context;
import android.widget.TextView;

/**
 * The app's text view, for text views built in code.
 */
public class AzimovTextView extends TextView {

    public AzimovTextView(Context context) {
        super(context);
    }
}
