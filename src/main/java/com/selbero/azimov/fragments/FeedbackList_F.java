package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * The list of feedback forms. The screen comes with its issue.
 */
public class FeedbackList_F extends Fragment {
}
