/*
 * Handles the periodic alarm whose "alarm_msg" extra selects the work. For "SYNC_LBAPP" it starts
 * a pending-messages task, then either registers a dummy device when no real id is stored or
 * starts LDRService. Whatever the message, it posts a "Please Register" notification while
 * Commons.isIdDummy reports the stored device id as a dummy. Failures are logged rather than
 * rethrown.
 */
package mobi.dallario;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.internetTask.RegisterDummyTask;

public class AlarmReceiver extends BroadcastReceiver {
	private static String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			android.util.Log.d(TAG, "Inside onReceive");
			// getExtras returns null for an intent without extras; the outer catch then logs the
			// resulting exception.
			Bundle extras = intent.getExtras();
			String msg = extras.getString("alarm_msg");
			android.util.Log.d(TAG, "Inside onReceive : msg : " + msg);
			Commons.writeLog(TAG + " Inside onReceive : msg : " + msg);
			// The match ignores case, so "sync_lbapp" also triggers the sync.
			if ("SYNC_LBAPP".equalsIgnoreCase(msg)) {
				Commons.writeLog("AlarmReceiver Inside onReceive before starting LDR Task");

				// Wrapped on its own so that a failure starting this task still lets the
				// registration step below run.
				try {
					PendingIncomingMsgsTask pendingIncomingMsgsTask = new PendingIncomingMsgsTask(context);
					pendingIncomingMsgsTask.execute("SYNC_LBAPP");
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(TAG, e);
				}
				String deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);
				// An empty or "dummy" id means no real registration yet, so registration is
				// attempted instead of starting LDRService.
				if ("".equals(deviceId) || "dummy".equals(deviceId)) {
					RegisterDummyTask lBRegisterTask = new RegisterDummyTask(context);
					lBRegisterTask.execute();
				} else {
					try {
						Intent ldrFileIntent = new Intent(context, LDRService.class);
						context.startService(ldrFileIntent);

					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(TAG, e);
					}
				}

			}

			if(Commons.isIdDummy(SelectQueries.getSetting(context, Settings.DEVICE_ID))){
				RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
				String title = context.getString(R.string.app_name);
				Intent lock_intent = new Intent(context, DirectCustomDashboardActivity.class);
				lock_intent.putExtra("title", title);
				lock_intent.putExtra("text", "Please Register");
				// SINGLE_TOP with CLEAR_TOP reuses a running dashboard instead of stacking a new
				// one.
				lock_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 3 and notification id 3 are fixed, so each alarm replaces the same
				// notification rather than adding another. FLAG_UPDATE_CURRENT refreshes the
				// extras of the existing PendingIntent.
				PendingIntent lockPending = PendingIntent.getActivity(context, 3, lock_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_notification_new)
						.setTicker(context.getString(R.string.app_name))
						.setAutoCancel(true)
						.setContentIntent(lockPending)
						.setContent(contentView);
				contentView.setImageViewResource(R.id.notifi_ic, R.mipmap.avl_black_icon);
				contentView.setTextViewText(R.id.notifi_title, context.getString(R.string.app_name));
				contentView.setTextViewText(R.id.notifi_content, "Please Register");
				// Show the notification
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(3, builder.build());
			}
		} catch (Exception e) {
			Log.d(TAG, "exception in onReceive :  " + e.toString());
			e.printStackTrace();
			Logger.e(TAG, e);
		}
		// Placed after the try, so it is written even when an exception was caught.
		Commons.writeLog("AlarmReceiver exitting onReceive ");
	}
}
