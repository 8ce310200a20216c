package mobi.dallario;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * Downloads this device's settings from the server and stores them (insertJson); also stores the
 * settings that arrive with a registration or renewal reply.
 */
public class AppSettings extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "AppSettings";
    private final Context context;

    public AppSettings(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            if (!ContextCommons.isNetworkAvailable(context)) {
                return false;
            }
            JSONObject body = new JSONObject();
            body.put("device_id", SelectQueries.getSetting(context, Settings.DEVICE_ID));
            body.put("fcm_token", SelectQueries.getSetting(context, Settings.TOKEN));
            try {
                body.put("imei", TelephonyInfo.getInstance(context).getImsiSIM1());
            } catch (Exception e) {
                body.put("imei", "N.A");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(Constants.serverUrl() + "/device/settings").openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(body.toString());
            out.flush();
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.d(TAG, "settings download failed: " + conn.getResponseCode());
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONObject reply = new JSONObject(sb.toString());
            if (!"success".equalsIgnoreCase(reply.optString("status"))) {
                Logger.d(TAG, "settings download refused: " + reply.optString("msg"));
                return false;
            }
            insertJson(context, reply, true);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, e);
            return false;
        }
    }

    /**
     * Stores each key of a server reply that names a setting (by its text, in any case); objects
     * and arrays are stored as their JSON text. With overwrite false, settings that already hold
     * a value keep it.
     */
    public static void insertJson(Context context, JSONObject json, boolean overwrite) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            for (Settings setting : Settings.values()) {
                if (setting.toString().equalsIgnoreCase(key)) {
                    if (overwrite || "".equals(SelectQueries.getSetting(context, setting))) {
                        InsertQueries.setSetting(context, setting, json.opt(key) == JSONObject.NULL ? "" : String.valueOf(json.opt(key)));
                    }
                    break;
                }
            }
        }
    }
}
