// Stand-in for Google Analytics (play-services-analytics, not served pre-AndroidX by Maven
// Central): hands out trackers whose hits go to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker named after its configuration resource id. */
    public Tracker newTracker(int configResId) {
        return new Tracker("0x" + Integer.toHexString(configResId));
    }

    /** Hits are logged as they are sent, so nothing is waiting here. */
    public void dispatchLocalHits() {
        Log.d(Tracker.TAG, "dispatchLocalHits: nothing pending");
    }
}
