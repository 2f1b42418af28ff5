package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * The feedback form screen, one page per question. The screen comes with its issue.
 */
public class FeedbackViewPager_Fragment extends Fragment {
}
