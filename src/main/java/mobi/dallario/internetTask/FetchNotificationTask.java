/*
 * Synchronises notifications with the server and stores the ones it returns in the local database.
 * doInBackground builds a body from the device id, the highest stored server id and getSyncArray's
 * list of locally unsynced notifications, then posts it. On a 200 it updates the local sync status
 * and calls saveToDb, which fills notiArray and inserts rows. onPostExecute then calls
 * afterExecution with that array on success, or shows errorMsg in a toast on failure.
 */
package mobi.dallario.internetTask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zendesk.logger.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.NotificationEntity;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.db.queries.UpdateQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FetchNotificationTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Shown in the failure toast. Only the no-network branch replaces it, so a non-200 reply or an
     * exception shows this default text.
     */
    private String errorMsg = "Error fetching Notification";
    Context context;
    private static String json = "";
    private static final String TAG = "FetchNotificationTask";

    /**
     * The array passed to afterExecution is the one this task's saveToDb stored, or an empty
     * array if the reply had none.
     */
    private JSONArray notiArray = new JSONArray();

    public FetchNotificationTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... inParams) {
        Log.d(TAG, "FetchNotificationTask: doInBackground");

        boolean success = false;
        try {
            if (ContextCommons.isNetworkAvailable(context)) {
                URL url = new URL(Constants.serverUrl() + "/device/notification_fetch");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {

                conn.setDoInput(true);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject param = new JSONObject();
                String deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);
                param.put("device_id", deviceId);
                // An empty result from the query is sent as "0".
                String serverId=SelectQueries.getMaxServerId(context);
                if("".equals(serverId))
                {
                    serverId="0";
                }
                param.put("max_server_id",serverId);

                // Each locally unsynced notification goes up in the same request that fetches new
                // ones.
                param.put("sync_data", getSyncArray());


                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes sends only the low eight bits of each char, so the body goes out as
                // one byte per character.
                wr.writeBytes(param.toString());
                wr.flush();
                wr.close();


                // getResponseCode sends the request. Any status other than 200 falls through with
                // success false and no exception.
                int statusCode = conn.getResponseCode();
                StringBuffer jsonString = new StringBuffer();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            jsonString.append(line);
                        }
                    } finally {
                        br.close();
                    }
                    Log.d(TAG, "FetchNotificationTask json==" + jsonString.toString());

                    JSONObject json = new JSONObject(jsonString.toString());
                    // Runs before saveToDb, so it acts only on rows present before this reply's
                    // notifications are inserted.
                    UpdateQueries.updateNotificationSyncStatus(context);
                    saveToDb(json);
                    // Set even when saveToDb stopped on a JSONException, because saveToDb catches
                    // that itself.
                    success = true;

                }
                } finally {
                    conn.disconnect();
                }
            } else {
                errorMsg = "Internet connection unavailable. Please enable WiFi or mobile data.";
            }
        } catch (Exception e) {
            // Any exception here leaves success false, so onPostExecute shows the toast instead of
            // calling afterExecution.
            e.printStackTrace();
        }

        return success;
    }

    ;// background call - internet call

    @Override
    protected void onPostExecute(Boolean result) {
        // afterExecution is called only on success; on failure the user sees the toast and the
        // subclass is not called.
        if (result) {
            afterExecution(result, errorMsg, notiArray);
        } else {
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    ;// post execution of background call


    protected abstract void afterExecution(boolean result, String errorMsg, JSONArray nArray);

    ;// post execution of background call

    public void decodeParams(NotificationEntity notificationEntity) {
        String noti_json = notificationEntity.noti_json;

    }

    /**
     * One entity is reused for every element, and each field is overwritten before insertion. A
     * missing "notification" key throws before the assignment, so notiArray stays empty.
     */
    public void saveToDb(JSONObject json) {
        try {
            notiArray = json.getJSONArray("notification");
            NotificationEntity mNotificationEntity = new NotificationEntity();


            for (int i = 0; i < notiArray.length(); i++) {
                JSONObject jObj = notiArray.getJSONObject(i);
                // getInt and the getString calls below throw on a missing key. The loop then
                // stops, with the elements before it already inserted and the later ones skipped.
                mNotificationEntity.serverId = jObj.getInt("id");


                mNotificationEntity.type = jObj.getString("type");
                mNotificationEntity.read_flag = jObj.getString("read_flag");
                mNotificationEntity.read_timestamp = jObj.getString("read_timestamp");
                // Current time in whole seconds as a string, for example 1234567 ms giving "1234".
                mNotificationEntity.received_timestamp = System.currentTimeMillis() / 1000L + "";
                mNotificationEntity.show_flag =jObj.getString("show_flag");
                mNotificationEntity.noti_json = jObj.getString("notification_text");



                // New rows are stored as not yet synced, so getSyncArray will pick them up in a
                // later request.
                mNotificationEntity.syncStatus = "NOT_IN_SYNC";


                mNotificationEntity.drawerType = jObj.getString("drawer_type");


                // Type "1" is stored as received, types "2" and "3" are rewritten first, and any
                // other type is not stored.
                if ("1".equals(mNotificationEntity.type)) {
                    InsertQueries.insertNotification(context, mNotificationEntity);
                } else if ("2".equals(mNotificationEntity.type) || "3".equals(mNotificationEntity.type)) {
                    String startTimeStamp = jObj.getString("start_timestamp");
                    String exprTimeStamp = jObj.getString("end_timestamp");
                    // notification_text must itself be JSON containing a "summary" object. For
                    // example {"summary":{"title":"x"}} with start "10" and end "20" becomes
                    // {"summary":{"title":"x","start_date":"10","expiry_date":"20"}}, and that
                    // string replaces noti_json.
                    JSONObject noti_json = new JSONObject(jObj.getString("notification_text"));
                    JSONObject summeryObj = noti_json.getJSONObject("summary");
                    summeryObj.put("start_date", startTimeStamp);
                    summeryObj.put("expiry_date", exprTimeStamp);
                    noti_json.remove("summary");
                    noti_json.put("summary", summeryObj);
                    mNotificationEntity.noti_json = noti_json.toString();
                    InsertQueries.insertNotification(context, mNotificationEntity);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one JSON object per unsynced notification. Numeric and type fields are turned into
     * strings with + "", so a null type is sent as "null".
     */
    private JSONArray getSyncArray() {
        Logger.d(TAG, "inside getSubOrderArray");
        ArrayList<NotificationEntity> subOrderNotSynced = SelectQueries.getNotificationNotSynced(context);
        JSONArray notifiArray = new JSONArray();
        for (NotificationEntity entity : subOrderNotSynced) {
            Logger.d(TAG, "entity=" + entity);
            JSONObject notifiObj = new JSONObject();
            try {
                notifiObj.put("id", entity.noti_id + "");
                notifiObj.put("read_flag", entity.read_flag + "");
                notifiObj.put("server_id", entity.serverId + "");
                notifiObj.put("notification_type", entity.type + "");
                // JSONObject.put with a null value removes the key, so a null show_flag or
                // read_timestamp is left out of the object.
                notifiObj.put("show_flag", entity.show_flag);
                notifiObj.put("read_timestamp", entity.read_timestamp);
                notifiArray.put(notifiObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        return notifiArray;
    }


}
