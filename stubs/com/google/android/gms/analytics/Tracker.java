// Stand-in for the analytics service's tracker: it keeps the current screen name and logs each hit
// it is sent (with the tracking id and screen) instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> full = new HashMap<>(hit);
        full.put("tid", trackingId);
        if (screenName != null) {
            full.put("cd", screenName);
        }
        Log.i("Analytics", full.toString());
    }
}
