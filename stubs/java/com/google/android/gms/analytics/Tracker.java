// Stand-in for Google Analytics (play-services-analytics, not served pre-AndroidX by Maven
// Central): each hit, with the current screen name, is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    static final String TAG = "GAv4";
    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i(TAG, "Tracker " + name + " hit: " + hit);
    }
}
