// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk, not served by Maven Central):
// init/tracking/deep-link calls go to android.util.Log; the install id is a random UUID kept in
// the app's own preferences, so it stays the same for one installation.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        Log.i(TAG, "init key=" + devKey + " package=" + context.getPackageName()
                + " listener=" + (conversionListener != null));
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking key=" + devKey + " package=" + application.getPackageName());
    }

    public void sendDeepLinkData(Activity activity) {
        Log.i(TAG, "sendDeepLinkData " + activity.getClass().getSimpleName()
                + " data=" + activity.getIntent().getData());
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
