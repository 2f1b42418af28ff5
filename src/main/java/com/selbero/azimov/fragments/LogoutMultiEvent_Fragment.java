package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * The screen that logs out of an event of a multi-event guide. The screen comes with its issue.
 */
public class LogoutMultiEvent_Fragment extends Fragment {
}
