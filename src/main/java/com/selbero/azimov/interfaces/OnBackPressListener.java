package com.selbero.azimov.interfaces;

public interface OnBackPressListener {
    /**
     * @return true when the back press was handled
     */
    boolean onBackPress();
}
