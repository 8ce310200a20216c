// Stand-in for Facebook in-app notifications (com.facebook.android:notifications, not served by
// Maven Central): a push whose Bundle carries a JSON "fb_push_card" is posted as a plain
// notification that opens the given Intent with the push Bundle under the extra "push"; the
// opened activity then shows the card text in a plain dialog.
package com.facebook.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationsManager {
    private static final String CARD_KEY = "fb_push_card";
    private static final String PUSH_EXTRA = "push";
    private static final String CHANNEL_ID = "fb_push_cards";

    private NotificationsManager() {
    }

    public static boolean canPresentCard(Bundle notificationBundle) {
        if (notificationBundle == null) return false;
        String card = notificationBundle.getString(CARD_KEY);
        if (card == null || card.isEmpty()) return false;
        try {
            new JSONObject(card);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static void presentNotification(Context context, Bundle notificationBundle, Intent launchIntent) {
        launchIntent.putExtra(PUSH_EXTRA, notificationBundle);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push cards",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = notificationBundle.getString(CARD_KEY, "").hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(notificationBundle.getString(CARD_KEY))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launchIntent, flags));
        manager.notify(id, builder.build());
    }

    public static boolean presentCardFromNotification(Activity activity) {
        Bundle push = activity.getIntent() != null ? activity.getIntent().getBundleExtra(PUSH_EXTRA) : null;
        if (!canPresentCard(push)) return false;
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage(push.getString(CARD_KEY))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
