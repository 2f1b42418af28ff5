package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * The list of push messages received. The screen comes with its issue.
 */
public class PushMessageList_Fragment extends Fragment {
}
