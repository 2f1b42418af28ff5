package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * The feedback form screen, one page per question: a menu row that opens it is a FeedbackMenuItem
 * (MenuItemFactory). No route opens it; /feedback is the feedback list, FeedbackList_F.
 */
public class FeedbackViewPager_Fragment extends Fragment {
}
