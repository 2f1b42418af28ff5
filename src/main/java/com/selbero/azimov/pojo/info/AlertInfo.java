package com.selbero.azimov.pojo.info;

import com.selbero.azimov.pojo.Nav;

/**
 * Bus event: show an alert (an "/alert" route) in the app. The main screen takes it as any route
 * while it is in front; when nobody takes it, it comes back as a DeadEvent, which the beacon
 * service turns into a system notification.
 */
public class AlertInfo extends ReplaceInfo {

    public AlertInfo(Nav nav) {
        super(nav);
    }
}
