package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * A fragment without a view that tells its host activity each time it resumes, i.e. when the
 * activity's fragments can be changed again.
 */
public class EmptyFragmentWithCallbackOnResume extends Fragment {

    /**
     * Told each time the fragment resumes.
     */
    public interface OnFragmentAttachedListener {
        void OnFragmentAttached();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof OnFragmentAttachedListener) {
            ((OnFragmentAttachedListener) getActivity()).OnFragmentAttached();
        }
    }
}
