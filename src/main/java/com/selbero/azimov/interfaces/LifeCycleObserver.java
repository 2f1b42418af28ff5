package com.selbero.azimov.interfaces;

import android.os.Bundle;

/**
 * A part of a screen that follows the screen's lifecycle.
 */
public interface LifeCycleObserver {

    void onCreate(Bundle savedInstanceState);

    void onRestore(Bundle savedInstanceState);

    void onSave(Bundle outState);

    void onStart();

    void onStop();

    void onRestart();

    void onResume();

    void onPause();

    void onDestroy();

    /**
     * @return true when the observer used the back press
     */
    boolean onBackPress();
}
