package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;

/**
 * The splash screen shown while the Loader works: the app name and a progress indicator. Once it
 * is on screen it tells the host activity, if that is an {@link OnSplashAttachedListener}.
 */
public class Splash_F extends Fragment {

    /**
     * Told once the splash is on screen.
     */
    public interface OnSplashAttachedListener {
        void OnSplashAttached();
    }

    /** The host has been told already */
    private boolean mAttachedReported = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mAttachedReported && getActivity() instanceof OnSplashAttachedListener) {
            mAttachedReported = true;
            ((OnSplashAttachedListener) getActivity()).OnSplashAttached();
        }
    }
}
