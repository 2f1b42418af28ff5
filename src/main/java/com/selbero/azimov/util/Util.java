package com.selbero.azimov.util;

import android.content.pm.ApplicationInfo;

import com.selbero.azimov.Controller;

public class Util {

    public static boolean isDebugBuild() {
        return (Controller.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
