package mobi.dallario.internetTask;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

/**
 * Extends a family device with the account's voucher through the web dashboard, using the stored
 * session (as FetchDeviceDataTask). afterExecution gets the device id on success, otherwise the
 * error text, or "403" when the session has expired.
 */
public abstract class AddDeviceTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private String voucher, deviceId;
    private String msg = "Error adding device";

    public AddDeviceTask(Context context, String voucher, String deviceId) {
        this.context = context;
        this.voucher = voucher;
        this.deviceId = deviceId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject session = new JSONObject(SelectQueries.getSetting(context, Settings.SESSION_DETAILS));
            HttpURLConnection conn = (HttpURLConnection) new URL(Constants.serverUrl() + "/appdashboard/add-device").openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-CSRF-Token", session.getString("token"));
            conn.setRequestProperty("Cookie", session.getString("session_name") + "=" + session.getString("sessid"));
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(new JSONObject().put("device_id", deviceId).put("voucher", voucher).toString());
            wr.close();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    body.append(line);
                }
                br.close();
                JSONObject json = new JSONObject(body.toString());
                if ("success".equals(json.optString("status"))) {
                    return true;
                }
                msg = json.optString("msg", msg);
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                msg = "403";
            } else {
                msg = Commons.getWSErrors(context, code);
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        afterExecution(success, success ? deviceId : msg);
    }

    protected abstract void afterExecution(boolean isSuccessful, String requestDeviceId);
}
