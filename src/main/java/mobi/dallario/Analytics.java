/*
 * Sends each screen or button event to several analytics services at once: Google Analytics,
 * Crashlytics Answers and Firebase, tagged with the AppsFlyer id. Both analyticsData overloads
 * refresh the static Firebase instance, tracker and AppsFlyer id, send a screen view, then build
 * the Firebase parameters through generateBundle, which caches settings in static fields and works
 * out the remaining validity days. buttonEvent reuses those static fields, so it relies on an
 * earlier analyticsData call; if the tracker is still null, the exception is caught and printed.
 * Every failure is caught and printed, never rethrown.
 */
package mobi.dallario;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import mobi.dallario.antivirus.AVLApplication;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    /**
     * Overwritten by every analyticsData call and read by buttonEvent, so button events carry the
     * id from the most recent screen event, or null before any.
     */
    private static String appsFlyerId;

    static Tracker mTracker;
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * These cached settings are reloaded by generateBundle only for Dashboard events or while
     * deviceId is still empty, and stay unchanged in between.
     */
    private static String deviceId = "";
    private static String registrationType = "";
    private static String voucherExpiryDt = "";
    static ContainerHolder containerHolder;
    private static int daysLeft;

    /**
     * Logs a screen view under eventName and sends a Firebase event whose parameters come only
     * from generateBundle plus the AppsFlyer id.
     */
    public static void analyticsData(final Context context, String eventName) {


        try {

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            // The application context from the Facebook SDK is cast to AVLApplication; if the cast
            // fails, the caught exception skips everything after it.
            AVLApplication app = (AVLApplication) FacebookSdk.getApplicationContext();

            mTracker = app.getDefaultTracker();

            mTracker.setScreenName(eventName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            GoogleAnalytics.getInstance(context).dispatchLocalHits();



            Fabric.with(context, new Crashlytics());
            FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());

            Answers.getInstance().logCustom(new CustomEvent(eventName));

            appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);

            Bundle mFirebaseBundle = generateBundle(app, eventName);
            mFirebaseBundle.putString("appsFlyerId", appsFlyerId);

            try {
                // Saving the id has its own try so that a storage failure still lets the Firebase
                // event below be logged.
                InsertQueries.setSetting(context, Settings.APPSFLYER_DEVICE_ID, appsFlyerId);
                Logger.d(TAG, "APPSFLYER_DEVICE_ID"+appsFlyerId);
            }catch (Exception e){
                e.printStackTrace();
            }

            // The name is cut to its first 32 characters before spaces become underscores, so
            // "Main Screen" is sent as "Main_Screen".
            String customMobiliaLogEventName = eventName.length()>32?eventName.substring(0,32):eventName;
            customMobiliaLogEventName = customMobiliaLogEventName.replaceAll(" ", "_");
            mFirebaseAnalytics.logEvent(customMobiliaLogEventName, mFirebaseBundle);


        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Same flow as the overload above, but the generated keys are merged into the caller's bundle,
     * which is changed in place and then sent.
     */
    public static void analyticsData(final Context context, String eventName,Bundle mFirebaseBundle) {

        try {

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            AVLApplication app = (AVLApplication) FacebookSdk.getApplicationContext();

            mTracker = app.getDefaultTracker();

            mTracker.setScreenName(eventName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            GoogleAnalytics.getInstance(context).dispatchLocalHits();

            Fabric.with(context, new Crashlytics());

            Answers.getInstance().logCustom(new CustomEvent(eventName));

            appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);

            Bundle bundle = generateBundle(app, eventName);
            bundle.putString("appsFlyerId", appsFlyerId);
            // putAll overwrites any of the caller's keys named deviceId, voucherExpiryDt,
            // registrationType, validityDaysRemaining or appsFlyerId; a null bundle throws here,
            // after Google Analytics and Answers have already been sent.
            mFirebaseBundle.putAll(bundle);

            String customMobiliaLogEventName = eventName.length() > 32 ? eventName.substring(0, 32) : eventName;
            customMobiliaLogEventName = customMobiliaLogEventName.replaceAll(" ", "_");
            Log.d(TAG, "analyticsData, event name ="+customMobiliaLogEventName);

            mFirebaseAnalytics.logEvent(customMobiliaLogEventName, mFirebaseBundle);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private static String getScreenName(String url){
        // Requires the static containerHolder to be set first, otherwise this throws.
        return containerHolder.getContainer().getString(url);
    }


    private static Bundle generateBundle(Context context, String eventName){

        Bundle mFirebaseBundle = new Bundle();

        if (eventName.contains("Dashboard") || "".equals(deviceId) || deviceId == null) {

            try {
                // Each empty catch leaves the previously cached value in place.
                deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);
            } catch (Exception e) {
            }

            try {
                voucherExpiryDt = SelectQueries.getSetting(context, Settings.EXPIRY_DATE);
            } catch (Exception e) {
            }

            try {
                registrationType = SelectQueries.getSetting(context, Settings.REGISTRATION_TYPE);
            } catch (Exception e) {
            }

        }

        mFirebaseBundle.putString("deviceId", deviceId);
        mFirebaseBundle.putString("voucherExpiryDt", voucherExpiryDt);
        mFirebaseBundle.putString("registrationType", registrationType);

        try {

            SimpleDateFormat currentDate = new SimpleDateFormat("dd/MM/yyyy");
            String currDate="";
            String expDate="";
            try {
                // Server time and expiry are stored as seconds, so they are scaled to
                // milliseconds; the expiry uses 1000L because an int product such as 1,700,000,000
                // * 1000 would overflow.
                currDate = currentDate.format(new Date(Long.parseLong(SelectQueries.getSetting(context, Settings.SERVER_TIME)) * 1000));
                int time = Integer.parseInt(voucherExpiryDt);
                expDate = currentDate.format(new Date(time * 1000L));
             }catch(NumberFormatException e){}


            try {

                // Formatting to dd/MM/yyyy and parsing back drops the time of day, so the
                // difference counts whole calendar days.
                Date curDate = currentDate.parse(currDate);
                Date expiryDate = currentDate.parse(expDate);

                long diff = expiryDate.getTime() - curDate.getTime();

                // A past expiry is clamped to 0; an expiry ten days after server time gives
                // 864,000,000 / 86,400,000 = "10".
                mFirebaseBundle.putString("validityDaysRemaining", Long.toString((diff >= 0 ? diff : 0) / 86400000L));

            }catch(ParseException e){}

        } catch (Exception e) {
            e.printStackTrace();
        }


        return mFirebaseBundle;
    }


    /**
     * Builds a one-entry map that uses channelName as both key and value.
     */
    public static HashMap<String, Object> convertToHashMap(String channelName){
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put(channelName, channelName);
        return returnMap;

    }



    public static void buttonEvent(String eventName, String buttonName) {

        Log.d(TAG, "buttonEvent, activityName="+eventName+", buttonName="+buttonName);

        try {

            // Normalises the label, for example "Buy Now!" becomes "buy now!", then "buy_now!",
            // and finally "buy_now" once non-word characters are stripped.
            buttonName = buttonName.toLowerCase().trim().replaceAll(" ", "_").replaceAll("__", "_").replaceAll("[^\\w]", "");
            String customActionName = buttonName + "-" + eventName;

            // The Google Analytics event uses eventName-buttonName as both category and label,
            // with the fixed action "Button".
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(eventName+"-"+buttonName)
                    .setAction("Button").setLabel(eventName+"-"+buttonName).build());


            Bundle mFirebaseBundle = new Bundle();
            mFirebaseBundle.putString("appsFlyerId", appsFlyerId);

            // The Firebase name drops eventName and is cut to 32 characters after "_clicked" is
            // appended, so a long button name can lose the suffix.
            String customMobiliaLogEventName = buttonName + "_clicked";
            customMobiliaLogEventName = customMobiliaLogEventName.length()>32?customMobiliaLogEventName.substring(0,32):customMobiliaLogEventName;

            mFirebaseAnalytics.logEvent(customMobiliaLogEventName, mFirebaseBundle);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

}
