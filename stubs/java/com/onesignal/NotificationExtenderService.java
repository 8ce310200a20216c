// Stand-in for OneSignal (com.onesignal:OneSignal, not served by Maven Central with its
// dependencies): an IntentService that turns an incoming push (Intent extras "title", "body" and
// "additionalData", a JSON text) into an OSNotificationReceivedResult, hands it to
// onNotificationProcessing, and posts it with NotificationManager when the subclass does not.
package com.onesignal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationExtenderService extends IntentService {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_ADDITIONAL_DATA = "additionalData";
    private static final String TAG = "OneSignal";
    private static final String CHANNEL_ID = "onesignal_default";
    private static final AtomicInteger nextNotificationId = new AtomicInteger(1);

    private OSNotificationReceivedResult current;

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = intent.getStringExtra(EXTRA_TITLE);
        payload.body = intent.getStringExtra(EXTRA_BODY);
        String data = intent.getStringExtra(EXTRA_ADDITIONAL_DATA);
        if (data != null) {
            try {
                payload.additionalData = new JSONObject(data);
            } catch (JSONException e) {
                Log.w(TAG, "additionalData is not JSON: " + data);
            }
        }
        current = new OSNotificationReceivedResult();
        current.payload = payload;
        if (!onNotificationProcessing(current)) {
            displayNotification(new OverrideSettings());
        }
    }

    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        OSNotificationPayload payload = current != null ? current.payload : new OSNotificationPayload();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        CharSequence title = payload.title != null ? payload.title : getApplicationInfo().loadLabel(getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(payload.body)
                .setAutoCancel(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }
        if (overrideSettings != null && overrideSettings.extender != null) {
            builder = overrideSettings.extender.extend(builder);
        }
        OSNotificationDisplayedResult result = new OSNotificationDisplayedResult();
        result.androidNotificationId = nextNotificationId.getAndIncrement();
        manager.notify(result.androidNotificationId, builder.build());
        return result;
    }
}
