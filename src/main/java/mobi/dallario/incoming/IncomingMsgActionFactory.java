package mobi.dallario.incoming;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.CameraDummyActivity;
import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.InfoMsgService;
import mobi.dallario.Logger;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 * Maps a command type to the action that runs it. A type without an action gives null; the
 * processor then stores the command as ERROR.
 */
public class IncomingMsgActionFactory {

	private IncomingMsgActionFactory() {
	}

	public static IIncomingMsgAction getAction(MsgType type) {
		switch (type) {
			case LOCK:
				return new LockAction();
			case LOCATION_PROUNED:
				return new LocationProunedAction();
			case REVOKE_REMOTE_RINGER:
				return new RevokeRingerAction();
			case INFO_TEXT:
				return new InfoTextAction();
			case INFO_DISABLE:
				return new InfoDisableAction();
			case REMOVE:
				return new RemoveDeviceAction();
			case MULTI:
				return new MultichannelAction();
			case REMOTE_RINGER:
				return new RingerAction();
			case WIPE:
				return new WipeAction();
			case SNEAKIE:
			case P2P_PEEKIE:
				return new PhotoAction();
			case FREQ_CHANGE:
				return new FreqChangeAction();
			case VALID_UNLOCK:
				return new ValidUnlockAction();
			case SEND_LOGS:
				return new SendLogsAction();
			default:
				return null;
		}
	}

	/**
	 * The info-text command: the text to show on the locked screen goes into DISPLAY_INFO with the
	 * display count 0 that InfoMsgService keeps as its last character, and the message is shown
	 * at once. InfoDisableAction takes it away.
	 */
	private static class InfoTextAction implements IIncomingMsgAction {
		@Override
		public Status execute(Context context, MessageEntity entity) {
			String info = TextUtils.join(" ", entity.content).trim();
			if ("".equals(info))
				return Status.ERROR;
			InsertQueries.setSetting(context, Settings.DISPLAY_INFO, info + "0");
			context.startService(new Intent(context, InfoMsgService.class));
			entity.type = MsgType.INFO_TEXT;
			return reply(context, entity, "The information is displayed on the screen.", true);
		}
	}

	/** Replies to a command as the actions do: its text, the date and success or error. */
	private static Status reply(Context context, MessageEntity entity, String text, boolean success) {
		ArrayList<String> list = new ArrayList<>();
		list.add(text);
		list.add(Commons.getDateNTimeString(new Date()));
		list.add(success ? "success" : "error");
		entity.content = list;
		OutgoingMsgProcessor.processOutgoingMessage(context, entity);
		return Status.PROCESSED;
	}

	/** The remote ringer: the siren (MY_SERVICE) sounds until the revoke command (RE) stops it. */
	private static class RingerAction implements IIncomingMsgAction {
		@Override
		public Status execute(Context context, MessageEntity entity) {
			Intent siren = new Intent("MY_SERVICE");
			siren.setPackage(context.getPackageName());
			context.startService(siren);
			return reply(context, entity, "Remote ringer started successfully.", true);
		}
	}

	/** Remote wipe: the reply is queued, then the device admin resets the phone to factory settings. */
	private static class WipeAction implements IIncomingMsgAction {
		@Override
		public Status execute(Context context, MessageEntity entity) {
			Status status = reply(context, entity, "Device wipe started.", true);
			((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(0);
			return status;
		}
	}

	/** Sneakie and peekie: a silent front-camera photo, which CameraDummyActivity sends as the reply. */
	private static class PhotoAction implements IIncomingMsgAction {
		@Override
		public Status execute(Context context, MessageEntity entity) {
			context.startActivity(new Intent(context, CameraDummyActivity.class).putExtra("msgType", entity.type.toString())
					.putExtra("entityId", entity.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return Status.PROCESSED;
		}
	}

	/** The whereabouts interval in ms (ALARM_INTERVAL); the alarms are set again with it. */
	private static class FreqChangeAction implements IIncomingMsgAction {
		@Override
		public Status execute(Context context, MessageEntity entity) {
			InsertQueries.setSetting(context, Settings.ALARM_INTERVAL, TextUtils.join("", entity.content).trim());
			ContextCommons.setAlarm(context);
			return reply(context, entity, "Whereabouts frequency changed successfully.", true);
		}
	}

	/** The valid-unlock setting (VALID_UNLOCK) as the command gives it. */
	private static class ValidUnlockAction implements IIncomingMsgAction {
		@Override
		public Status execute(Context context, MessageEntity entity) {
			InsertQueries.setSetting(context, Settings.VALID_UNLOCK, TextUtils.join("", entity.content).trim());
			return reply(context, entity, "Valid unlock setting changed successfully.", true);
		}
	}

	/** The zipped log goes to the server as the support form sends its attachment; the reply follows. */
	private static class SendLogsAction implements IIncomingMsgAction {
		@Override
		public Status execute(final Context context, final MessageEntity entity) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					File zip = new File(ContextCommons.generateZipFile(context));
					try {
						MultipartEntity parts = new MultipartEntity();
						parts.addPart("title", new StringBody(System.currentTimeMillis() + "", Charset.forName("UTF-8")));
						parts.addPart("device_id", new StringBody(SelectQueries.getSetting(context, Settings.DEVICE_ID), Charset.forName("UTF-8")));
						parts.addPart("category", new StringBody("Logs", Charset.forName("UTF-8")));
						parts.addPart("image", new FileBody(zip));
						HttpPost post = new HttpPost(Constants.serverUrl() + "/wrongpattern/technical");
						post.setEntity(parts);
						String answer = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
						return "success".equalsIgnoreCase("" + new JSONArray(answer).opt(0));
					} catch (Exception e) {
						Logger.e("SendLogsAction", e);
						return false;
					} finally {
						zip.delete();
					}
				}

				@Override
				protected void onPostExecute(Boolean sent) {
					reply(context, entity, sent ? "Logs sent successfully." : "Logs not sent.", sent);
				}
			}.execute();
			return Status.PROCESSED;
		}
	}
}
