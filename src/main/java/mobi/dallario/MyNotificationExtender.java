/*
 * Intercepts incoming OneSignal push notifications, records an optional url from their custom
 * data, and then displays them. onNotificationProcessing installs a builder extender that reads
 * the payload's additionalData and stores its url value as the ONESIGNAL_URL setting. It then
 * shows the notification through displayNotification, which runs that extender while building it.
 */
package mobi.dallario;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

public class MyNotificationExtender extends NotificationExtenderService {
    public static final String TAG = "MyNotificationOneSignal";

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        Log.d(TAG,"onNotificationProcessing");

        OverrideSettings overrideSettings = new OverrideSettings();
        // The extender returns the builder unchanged, so the notification looks as it would by
        // default and its only effect is the stored url. When there is no additionalData or no url
        // key, nothing is written.
        overrideSettings.extender = builder -> {
            Intent intent = new Intent();
            try {

                JSONObject data = notification.payload.additionalData;
                if (data != null) {
                    String customKey;

                    //customKey is the "url" key of the JSON payload in the additionalData field
                    customKey = data.optString("url", null);

                    //If the url is present, store it in the settings
                    if (customKey != null) {
                        if (getApplicationContext() != null) {
                            Log.d(TAG, "context is not null");
                            InsertQueries.setSetting(getApplicationContext(), Settings.ONESIGNAL_URL, customKey);
                        } else {
                            Log.d(TAG, "context is null");
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return builder;
        };

        //Displaying the notification
        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);

        Log.d("OneSignalExample", "Notification displayed with id: " + displayedResult.androidNotificationId);

        // Returning true marks the notification as handled here, so only the displayNotification
        // call above shows it.
        return true;
    }
}
