// Stand-in for the Cache Cleaner app's receiver base (com.frozendevs.cache.cleaner, not served by
// Maven Central): an android BroadcastReceiver whose onReceive logs the broadcast it got.
package com.frozendevs.cache.cleaner.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CacheCleaner", "received " + intent);
    }
}
