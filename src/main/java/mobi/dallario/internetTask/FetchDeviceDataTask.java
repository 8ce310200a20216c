/*
 * Posts to the server's device-expiry endpoint off the main thread, authenticating with the cookie
 * and CSRF token taken from the stored session-details setting, and hands the outcome to a
 * subclass. doInBackground sets the shared fields json and errMsg. onPostExecute, which AsyncTask
 * runs on the main thread afterwards, passes them with the result to the abstract afterExecution.
 * The result is true only for an HTTP 200 reply whose "status" is "success".
 */
package mobi.dallario.internetTask;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.dallario.Constants;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

public abstract class FetchDeviceDataTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Message given to afterExecution. Every failure path overwrites it, and on success it keeps
     * this initial text.
     */
    String errMsg = "Error fetching Dats";
    private static final String TAG = "FetchDeviceDataTask";

    private String errorMsg = "";
    private Context context;
    /**
     * Holds the parsed session details first and is replaced by the parsed reply only on a 200, so
     * after any other status it still holds the session object. It stays null when there is no
     * network or the failure comes before the setting is read.
     */
    JSONObject json;

    String statusCode = "";

    String voucher,voucherValidity,freeCount,totalCount;

    public FetchDeviceDataTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... inParams) {
        boolean success = false;
        HttpURLConnection conn = null;
        try {
            if (ContextCommons.isNetworkAvailable(context)) {
                URL url = new URL(Constants.serverUrl() + "/appdashboard/fetch-device-expiry");

                conn = (HttpURLConnection) url.openConnection();

                // The setting must parse as JSON with session_name, sessid and token; a missing
                // key throws JSONException, which the outer catch turns into a false result with
                // the generic message.
                json = new JSONObject(SelectQueries.getSetting(context, Settings.SESSION_DETAILS));
                // For example session_name "S1" and sessid "x9" give the header value "S1=x9".
                String cookie = json.getString("session_name") + "=" + json.getString("sessid");
                String csrf_token = json.getString("token");

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-CSRF-Token", csrf_token);
                conn.setRequestProperty("Cookie", cookie);


                // getResponseCode sends the request and reads the status; this local hides the
                // statusCode field, which keeps its empty string.
                int statusCode = conn.getResponseCode();
                StringBuffer jsonString = new StringBuffer();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // Lines are joined without separators, which leaves a JSON body parseable.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            jsonString.append(line);
                        }
                    } finally {
                        br.close();
                    }

                    json = new JSONObject(jsonString.toString());

                    String status = json.optString("status");

                    if ("success".equals(status)) {
                        success = true;
                    }
                    else {
                        errMsg = json.optString("msg", "Error fetching Data");
                        success = false;
                    }


                }
                else {
                    // A 403 is reported as the text "403" rather than a message.
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {//403
                        errMsg = "403";
                    } else {
                        String statusMessage = conn.getResponseMessage();
                        // An empty reason phrase is turned into a message from the numeric code by
                        // Commons.getWSErrors; a null phrase is not equal to "" and so becomes
                        // errMsg itself.
                        if ("".equals(statusMessage)) {
                            errMsg = Commons.getWSErrors(context, statusCode);
                        } else {
                            errMsg = statusMessage;
                        }
                    }

                    success = false;
                }
            } else {
                success = false;
                errMsg = "Internet connection unavailable. Please enable WiFi or mobile data.";
            }
        } catch (Exception e) {
            success = false;
            errMsg = "Error fetching Data";
            e.printStackTrace();
        } finally {
            // conn is still null when the network check fails or the URL cannot be built, so it is
            // disconnected only if it was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return success;

    }

    ;// background call - internet call

    @Override
    protected void onPostExecute(Boolean result) {
        // json is sent in its string form, or as "" when it was never set.
        afterExecution(result, errMsg, json != null ? json.toString() : "");


    }

    ;// post execution of background call


    @Override
    protected void onPreExecute() {

    }

    ;// Before execution of background call


    @Override
    protected void onCancelled() {

    }

    protected abstract void afterExecution(boolean result, String errorMsg, String json);


    ;// post execution of background call


}
