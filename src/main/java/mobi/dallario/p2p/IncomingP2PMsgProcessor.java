package mobi.dallario.p2p;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import mobi.dallario.ContextCommons;
import mobi.dallario.Feature;
import mobi.dallario.Logger;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.incoming.IncomingMsgProcessor;

/**
 * smX commands from a phone: "dallario <passphrase> <command> [text]". The command word is run as
 * the matching server command (through IncomingMsgProcessor, so its feature check applies too),
 * gated by its smX feature, and the sender gets the answer by SMS. A wrong passphrase gets no
 * action and no answer.
 */
public class IncomingP2PMsgProcessor {
	private static final String TAG = "IncomingP2PMsgProcessor";

	private IncomingP2PMsgProcessor() {
	}

	public static void processP2PMessage(Context context, String message, String sender) {
		String passphrase = SelectQueries.getSetting(context, Settings.PASSPHRASE);
		String[] words = message.trim().split(" ", 4);
		if (words.length < 3 || "".equals(passphrase) || !words[1].equalsIgnoreCase(passphrase)) {
			Log.d(TAG, "not a command for this device");
			return;
		}
		String command = words[2].toLowerCase();
		String text = words.length > 3 ? words[3] : "";
		String reply;
		if ("locate".equals(command) || "deep".equals(command)) {
			if (!Feature.isFeatureAvailable("locate".equals(command) ? Feature.smXLocate : Feature.smXDeeplocate, context)) {
				reply = "dallaRio: " + words[2] + " is not available on this device.";
			} else {
				// LocationProunedAction hands these to LDRService, which answers the sender by SMS.
				InsertQueries.setSetting(context, Settings.P2P_LOCATE_TYPE, command);
				InsertQueries.setSetting(context, Settings.P2P_SENDER, sender);
				run(context, MsgType.LOCATION_PROUNED, "");
				reply = "dallaRio: locating the device, its location follows.";
			}
		} else if ("lock".equals(command) && Feature.isFeatureAvailable(Feature.smXLock, context)) {
			run(context, MsgType.LOCK, "");
			reply = "dallaRio: the device has been locked.";
		} else if ("siren".equals(command) && Feature.isFeatureAvailable(Feature.smXSiren, context)) {
			Intent siren = new Intent("MY_SERVICE");
			siren.setPackage(context.getPackageName());
			context.startService(siren);
			reply = "dallaRio: the siren is on. Send Undo to stop it.";
		} else if ("display".equals(command) && !"".equals(text) && Feature.isFeatureAvailable(Feature.smXDisplay, context)) {
			run(context, MsgType.INFO_TEXT, text);
			reply = "dallaRio: your message is shown on the screen.";
		} else if ("undo".equals(command) && Feature.isFeatureAvailable(Feature.smXUndo, context)) {
			run(context, MsgType.REVOKE_REMOTE_RINGER, "");
			run(context, MsgType.INFO_DISABLE, "");
			reply = "dallaRio: siren and screen message are off.";
		} else {
			reply = "dallaRio: unknown or unavailable command. Use Locate, Deep, Lock, Siren, Display <text> or Undo.";
		}
		sendSMS(context, sender, reply);
	}

	private static void run(Context context, MsgType type, String text) {
		long id = ContextCommons.getId(context);
		IncomingMsgProcessor.processIncomingMessage(context, type + "@^" + id + ("".equals(text) ? "" : "@^" + text));
	}

	public static void sendSMS(Context context, String number, String text) {
		try {
			SmsManager sms = SmsManager.getDefault();
			if (SmsMessage.calculateLength(text, false)[0] > 1)
				sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
			else
				sms.sendTextMessage(number, null, text, null, null);
			Log.d(TAG, "SMS to " + number + ": " + text);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e);
		}
	}
}
