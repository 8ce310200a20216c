/*
 * Performs the device sign-in request on a background thread and reports its outcome as a Boolean.
 * doInBackground checks connectivity, gathers SIM identifiers and the stored device id, and POSTs
 * them to /device/login as JSON with the name, email, contact, city and location from the
 * constructor. Success requires a 200 reply whose "status" is "success". Every failure path sets
 * errorMsg. onPostExecute and onCancelled have empty bodies.
 */
package mobi.dallario.login;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.dallario.Constants;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

public class AskMifoTask extends AsyncTask<Void, Void, Boolean> {
    private final String mName, mEmail, mContact, mCity;
    private final Context mContext;

    /**
     * Stays "" on success; set to a user-facing message on every failing path.
     */
    private String errorMsg = "";
    /**
     * Set only when the server answers 200 and the body parses as JSON.
     */
    private JSONObject jsonObj;

    private final JSONObject mLocation;

    AskMifoTask(Context context, String name, String email, String contact, String city, JSONObject location) {
        mName = name;
        mEmail = email;
        mContact = contact;
        mCity = city;
        mLocation = location;
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            if (!ContextCommons.isNetworkAvailable(mContext)) {
                errorMsg = "Internet connection unavailable. Please enable WiFi or mobile data.";
                return false;
            }
            // "N.A" is sent if TelephonyInfo throws; otherwise the values from getImsiSIM1 and
            // getImsiSIM2 go out under the "imei" and "imei2" keys.
            String IMEI_SIM1 = "N.A", IMEI_SIM2 = "N.A";
            try {
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(mContext);
                IMEI_SIM1 = telephonyInfo.getImsiSIM1();
                IMEI_SIM2 = telephonyInfo.getImsiSIM2();
            } catch (Exception e) {
                // SIM identifiers unavailable; keep "N.A"
            }

            URL url = new URL(Constants.serverUrl() + "/device/login");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject requestObj = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null field or location is
            // left out of the request rather than sent as null.
            requestObj.put("name", mName).
                    put("email", mEmail).
                    put("contact", mContact).
                    put("city", mCity).
                    put("imei", IMEI_SIM1).
                    put("imei2", IMEI_SIM2).
                    put("device_id", SelectQueries.getSetting(mContext, Settings.DEVICE_ID)).
                    put("location", mLocation);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(requestObj.toString());
            out.flush();
            out.close();
            int responseCode = conn.getResponseCode();
            StringBuffer jsonString = new StringBuffer();
            boolean success;
            // The body is read only for 200; lines are joined without separators before parsing.
            if (responseCode == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        jsonString.append(line);
                    }
                } finally {
                    br.close();
                    conn.disconnect();
                }
                jsonObj = new JSONObject(jsonString.toString());
                String status = jsonObj.optString("status");
                String msg = jsonObj.optString("message");

                // optString returns "" for an absent key, so a reply with no status counts as
                // failure, and a missing message leaves errorMsg empty.
                if ("success".equalsIgnoreCase(status)) {
                    success = true;
                } else {
                    errorMsg = msg;
                    success = false;
                }
            } else {
                // Any non-200 code is turned into text by Commons.getWSErrors.
                errorMsg = Commons.getWSErrors(mContext, responseCode);
                success = false;
            }
            conn.disconnect();
            return success;

        } catch (Exception e) {
            errorMsg = "Error while signing in. Please try after sometime.";
            return false;
        }

    }

    @Override
    protected void onPostExecute(final Boolean success) {

    }

    @Override
    protected void onCancelled() {

    }
}
