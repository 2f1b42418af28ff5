package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * The attendee's own profile screen. The screen comes with its issue.
 */
public class MyProfile_Fragment extends Fragment {
}
