package mobi.dallario.incoming;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.regex.Pattern;

import mobi.dallario.Logger;
import mobi.dallario.R;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.p2p.IncomingP2PMsgProcessor;

public class IncomingSmsReceiver extends BroadcastReceiver {

	private static final String TAG = "IncomingSmsReceiver";
	SmsManager sms;
	String message = "";
	int number;

	public void onReceive(final Context context, Intent intent) {

		Logger.d("IncomingSmsReceiver", "Inside onReceive");
		// Incoming commands are ignored while smX is disabled by the user
		String isSMXEnable = SelectQueries.getSetting(context,
				Settings.SMX_USER_ENABLE);
		if ("false".equals(isSMXEnable)) {
			return;
		}

		// Retrieves a map of extended data from the intent.
		final Bundle bundle = intent.getExtras();

		String sixDigitPatternStr = "(|^)\\d{6}";
		Pattern pattern = Pattern.compile(sixDigitPatternStr);

		try {

			if (bundle != null) {

				final Object[] pdusObj = (Object[]) bundle.get("pdus");

				for (int i = 0; i < pdusObj.length; i++) {

					SmsMessage currentMessage = SmsMessage
							.createFromPdu((byte[]) pdusObj[i]);
					String senderNum = ("" + currentMessage
							.getDisplayOriginatingAddress()).toLowerCase();

					message = currentMessage.getDisplayMessageBody();

					Logger.d("SmsReceiver", "senderNum: " + senderNum + "; message: "
							+ message);

					String smsNumber = SelectQueries.getSetting(context,
							Settings.INCOMING_SMS_NUMBER).toLowerCase();
					String deviceId = SelectQueries.getSetting(context,
							Settings.DEVICE_ID);
					String passcode = SelectQueries.getSetting(context,
							Settings.PASSPHRASE);
					String altContact = SelectQueries.getSetting(context,
							Settings.ALTERNATE_CONTACT);
					String mobile = "";

					if (message.contains("has activated SoS at location https://sos.example/")) {
						RemoteViews contentV = new RemoteViews(
								context.getPackageName(),
								R.layout.custom_notification);
						final String sosPhrase = "has activated SoS at location ";
						int urlStart = message.indexOf(sosPhrase + "https://sos.example/")
								+ sosPhrase.length();
						int urlEnd = message.indexOf("Accuracy", urlStart) - 1;
						if (urlEnd < urlStart) {
							urlEnd = message.length();
						}
						String url = message.substring(urlStart, urlEnd);
						Logger.d("IncomingSmsReceiver", "final msg" + url);
						String appName = context.getString(R.string.app_name);
						Intent intent1 = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						PendingIntent contentIntent = PendingIntent.getActivity(
								context, 3, intent1,
								PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								context)
								.setSmallIcon(R.drawable.ic_notification_new)
								.setTicker(
										context.getString(R.string.app_name))
								.setAutoCancel(true)
								.setContentIntent(contentIntent)
								.setContent(contentV);
						contentV.setImageViewResource(R.id.notifi_ic,
								R.mipmap.avl_black_icon);
						contentV.setTextViewText(R.id.notifi_title,
								context.getString(R.string.app_name));
						contentV.setTextViewText(R.id.notifi_content, message);

						NotificationManager notificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(3, mBuilder.build());

						Intent intent2 = new Intent("MY_SERVICE");
						intent2.setPackage("mobi.dallario");
						context.startService(intent2);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Logger.d("IncomingSmsReceiver", "Inside screen off action");
								Intent in = new Intent("MY_SERVICE");
								in.setPackage("mobi.dallario");
								Logger.d("IncomingSmsReceiver", "Exitting screen of action : " + context.stopService(in));

							}
						}, 10000);
					}

					if (TextUtils.isEmpty(altContact) == false) {
						try {
							mobile = altContact.substring(altContact
									.indexOf("-") + "-".length());
							Logger.d(TAG, "mobile :" + altContact + "  "
									+ mobile);
						} catch (Exception e) {
							Logger.e(TAG, e);
							e.printStackTrace();
						}
					}
					if (deviceId == null || "".equals(deviceId))
						continue;

					message = message.replaceAll("\\s+", " ");

					Logger.d(TAG, message);

					if (senderNum.endsWith(smsNumber)) {

						context.sendBroadcast(new Intent(
								"SmsMessage.intent.MAIN").putExtra(
								"get_msg", message));
						IncomingMsgProcessor.processIncomingMessage(context,
								message);
					} else if ("dallario help".equals(message.toLowerCase())) {
						if (mobile.length() > 4
								&& senderNum.endsWith(mobile)) {
							IncomingP2PMsgProcessor
									.sendSMS(
											context,
											senderNum,
											"dallaRio command format: dallario "
													+ passcode
													+ " [smX command viz. Locate/Siren/Lock etc] ");
						} else {
							IncomingP2PMsgProcessor
									.sendSMS(
											context,
											senderNum,
											"dallaRio command format: dallario [your secret code] [smX command viz. Locate/Siren/Lock etc] ");
						}
					} else {
						if (passcode != null
								&& !"".equalsIgnoreCase(passcode)) {
							final String prefix = "dallario " + passcode.toLowerCase() + " ";
							if (message.toLowerCase().startsWith(prefix)) {
								IncomingP2PMsgProcessor.processP2PMessage(
										context, message, senderNum);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
			e.printStackTrace();
		}
	}
}
