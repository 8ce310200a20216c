/*
 * Sets up process-wide services each time the app process starts. attachBaseContext installs
 * MultiDex before onCreate runs. onCreate then starts, in order, the Facebook SDK, analytics,
 * OneSignal, the one-time settings, Zendesk, AppsFlyer attribution and the job scheduler.
 * AppsFlyer's install-conversion callback feeds setInstallData, which builds a text summary in the
 * static InstallConversionData for other classes to read. Only JobManagerCreateException is caught
 * around the block from the settings to the jobs, so any other exception thrown there leaves
 * onCreate.
 */
package mobi.dallario.antivirus;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobManagerCreateException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Map;

import mobi.dallario.Analytics;
import mobi.dallario.ContextCommons;
import mobi.dallario.Logger;
import mobi.dallario.R;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.jobs.DallarioJobCreator;

public class AVLApplication extends Application {
    private static final String TAG = AVLApplication.class.getSimpleName();
    private Tracker mTracker;
    /**
     * Starts empty and grows by one five-line block, appended by setInstallData.
     */
    public static String InstallConversionData = "";
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Counts the setInstallData calls that appended data. setInstallData appends only while this
     * is 0, so at most one block is added per process.
     */
    public static int sessionCount = 0;

    /**
     * Builds the tracker from the analytics_tracker XML config on the first call and returns that
     * same instance afterwards. The method is synchronized so two first callers cannot each create
     * a tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.analytics_tracker);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // What facebook-core's FacebookInitProvider does in a merged manifest, before the first event.
        FacebookSdk.sdkInitialize(getApplicationContext());
        Analytics.analyticsData(this, AVLApplication.class.getSimpleName());
        // App events logged from here on rely on sdkInitialize having run above.
        AppEventsLogger.activateApp(getApplicationContext());

        // OneSignal setup has its own try, so a failure there is only logged and the rest of
        // onCreate still runs.
        try {
            ContextCommons.initializeOneSignal(getApplicationContext());
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        try {
            // An empty setting marks the first start on this install. The current time in
            // milliseconds is stored once and kept on later starts.
            String intexInstallSetting = SelectQueries.getSetting(this, Settings.INTEX_INSTALL_TIME);
            if ("".equals(intexInstallSetting)) {
                InsertQueries.setSetting(this, Settings.INTEX_INSTALL_TIME, "" + System.currentTimeMillis());
            }
            // The morning alarm is scheduled only while this flag is empty. The flag is then set
            // to done, so later starts skip the alarm.
            String isMorningAlarmSetting = SelectQueries.getSetting(this, Settings.IS_MORNING_ALARM_SET);
            if ("".equals(isMorningAlarmSetting)) {
                ContextCommons.morningAlarm(this);
                InsertQueries.setSetting(this, Settings.IS_MORNING_ALARM_SET, "done");
            }

            ZendeskConfig.INSTANCE.init(this, getString(R.string.zd_url), getString(R.string.zd_appid), getString(R.string.zd_oauth));

            // Both success callbacks log every attribute, but only the install-conversion callback
            // stores data.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        Log.d("AppsFlyer_4.8.14", "attribute: " + attrName + " = " + conversionData.get(attrName));
                    }

                    setInstallData(conversionData);
                }


                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    Log.d("AppsFlyer_4.8.14", "error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        Log.d("AppsFlyer_4.8.14", "attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d("AppsFlyer_4.8.14", "error onAttributionFailure : " + errorMessage);
                }
            };
            // init registers the conversion listener, so it has to come before startTracking,
            // which begins reporting with the same key.
            AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(this, AF_DEV_KEY);
            // If JobManager.create throws, DallarioJobCreator is never registered.
            JobManager.create(this).addJobCreator(new DallarioJobCreator());

        } catch (JobManagerCreateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static void setInstallData(Map<String, String> conversionData) {
        // Example: a first callback with af_status Organic adds the line Install Type: Organic,
        // and later callbacks are ignored because sessionCount is already 1. A key missing from
        // the map prints as null, since get returns null and string concatenation writes it out.
        if (sessionCount == 0) {
            String install_type = "Install Type: " + conversionData.get("af_status") + "\n";
            String media_source = "Media Source: " + conversionData.get("media_source") + "\n";
            String install_time = "Install Time(GMT): " + conversionData.get("install_time") + "\n";
            String click_time = "Click Time(GMT): " + conversionData.get("click_time") + "\n";
            String is_first_launch = "Is First Launch: " + conversionData.get("is_first_launch") + "\n";
            InstallConversionData = InstallConversionData + install_type + media_source + install_time + click_time + is_first_launch;
            sessionCount++;
        }
    }

}
