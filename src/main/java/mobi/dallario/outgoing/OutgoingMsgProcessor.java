package mobi.dallario.outgoing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import mobi.dallario.Constants;
import mobi.dallario.Logger;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.db.queries.UpdateQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.entities.MsgTextEntity;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;
import mobi.dallario.p2p.IncomingP2PMsgProcessor;

/**
 * Reports and command replies leave the device here. Each message is queued in MSGS_TBL (OPEN),
 * then the queue is flushed: to the server's /device/message, or, in multichannel (SMS) mode
 * (SMS_ACTIVATED "1"), by SMS to OUTGOING_SMS_NUMBER. To the server they go as multipart: the
 * list as JSON text, and the file a message names first (a report's JSON, a photo) as part
 * "file_<id>". Sent messages become PROCESSED; a failed send leaves them ERROR, and they go again
 * with the next flush (NetworkChangeReceiver flushes when the network returns).
 */
public class OutgoingMsgProcessor {
	private static final String TAG = "OutgoingMsgProcessor";

	private OutgoingMsgProcessor() {
	}

	public static void processOutgoingMessage(Context context, MessageEntity entity) {
		long row = InsertQueries.insertMsg(context, entity);
		Log.d(TAG, "queued " + entity + " row=" + row);
		sendPendingMsgs(context);
	}

	/**
	 * Flushes the queue; from the main thread the sending runs in the background.
	 */
	public static void sendPendingMsgs(final Context context) {
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			flush(app);
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				flush(app);
				return null;
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private static synchronized void flush(Context context) {
		try {
			long batchId = System.currentTimeMillis();
			UpdateQueries.updateOutgoingMsgBatchId(context, batchId, new Status[]{Status.OPEN, Status.ERROR});
			// Rows still INPROCESS from an interrupted flush are sent again with this batch.
			MsgTextEntity[] msgs = SelectQueries.getOutgoingMsgs(context, batchId);
			if (msgs.length == 0)
				return;
			String smsMode = SelectQueries.getSetting(context, Settings.SMS_ACTIVATED);
			String smsNumber = SelectQueries.getSetting(context, Settings.OUTGOING_SMS_NUMBER);
			boolean sent;
			if ("1".equals(smsMode) && !"".equals(smsNumber)) {
				for (MsgTextEntity m : msgs) {
					IncomingP2PMsgProcessor.sendSMS(context, smsNumber, m.msg);
				}
				sent = true;
			} else {
				sent = post(context, msgs);
			}
			for (MsgTextEntity m : msgs) {
				UpdateQueries.updateOutgoingMsgStatus(context, m.id, sent ? Status.PROCESSED : Status.ERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e);
		}
	}

	private static boolean post(Context context, MsgTextEntity[] msgs) {
		try {
			MultipartEntity entity = new MultipartEntity();
			JSONArray array = new JSONArray();
			for (MsgTextEntity m : msgs) {
				JSONObject o = new JSONObject();
				o.put("id", m.id);
				o.put("type", String.valueOf(m.type));
				o.put("content", m.msg);
				array.put(o);
				// "<device>@^<type>@^<id>@^<content>...": a report or a photo names its file first.
				String[] fields = String.valueOf(m.msg).split(Pattern.quote("@^"));
				if (fields.length > 3 && new File(fields[3]).isFile())
					entity.addPart("file_" + m.id, new FileBody(new File(fields[3])));
			}
			entity.addPart("device_id", new StringBody(SelectQueries.getSetting(context, Settings.DEVICE_ID), Charset.forName("UTF-8")));
			entity.addPart("messages", new StringBody(array.toString(), Charset.forName("UTF-8")));
			HttpPost httpPost = new HttpPost(Constants.serverUrl() + "/device/message");
			httpPost.setEntity(entity);
			String reply = EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity());
			Log.d(TAG, "/device/message reply=" + reply);
			return "success".equalsIgnoreCase(new JSONObject(reply).optString("status"));
		} catch (Exception e) {
			Log.d(TAG, "send failed: " + e);
			return false;
		}
	}

	/**
	 * POSTs a JSON body to a path of the vendor server and returns its JSON reply; a reply other
	 * than HTTP 200 throws.
	 */
	public static JSONObject postJson(String path, JSONObject body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Constants.serverUrl() + path).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("utf-8"));
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException(path + ": HTTP " + conn.getResponseCode());
			StringBuilder reply = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			String line;
			while ((line = br.readLine()) != null)
				reply.append(line);
			br.close();
			Log.d(TAG, path + " reply=" + reply);
			return new JSONObject(reply.toString());
		} finally {
			conn.disconnect();
		}
	}
}
