/*
 * Posts the stored session to the dashboard endpoint on a background thread and keeps the reply
 * when it reports success. The cookie and CSRF token come from the session JSON stored under
 * SESSION_DETAILS, so that setting must already hold a login reply. onPreExecute shows a blocking
 * progress dialog and doInBackground makes the request. onPostExecute dismisses the dialog, then
 * either stores the reply under DEVICE_INFO_JSON and calls afterExecution, or calls notUploaded
 * with the error code and message. Subclasses supply these two callbacks.
 */
package mobi.dallario.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import mobi.dallario.Constants;
import mobi.dallario.Commons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.LoginActivity;
import mobi.dallario.MiControlActivity;
import mobi.dallario.R;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceInfoTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Holds the session JSON during setup and is replaced by the response once one is parsed;
     * onPostExecute stores it only when success is true.
     */
    JSONObject json;
    /**
     * These stay empty unless a non-200 status or one of the typed exceptions sets them. For
     * example, a reply that parses but whose status is not "success" reaches notUploaded with two
     * empty strings.
     */
    private String errCode = "";
    private String errMsg = "";
    String TAG = "DeviceInfoTask";
    private Context context;
    private ProgressDialog mProgressDialog;

    public DeviceInfoTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean err = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Constants.serverUrl() + "/appdashboard/dashboard");
            conn = (HttpURLConnection) url.openConnection();
            json = new JSONObject(SelectQueries.getSetting(context, Settings.SESSION_DETAILS));

            String sess_id = json.getString("session_name");
            // The cookie value has the form name=id: session_name "SESS" and sessid "abc" give
            // "SESS=abc".
            sess_id = sess_id + "=" + json.getString("sessid");
            String token = json.getString("token");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-CSRF-Token", token);
            conn.setRequestProperty("Cookie", sess_id);
            // No body is written; the request carries only the session headers, and reading the
            // response code sends it.
            int responseCode = conn.getResponseCode();
            StringBuffer jsonString = new StringBuffer();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                try {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        jsonString.append(line);
                    }
                } finally {
                    br.close();
                }
                Log.d(TAG, "json" + jsonString);

                json = new JSONObject(jsonString.toString());
                // The result is true only when the reply's "status" equals "success"; any other or
                // missing status gives false.
                err = "success".equals(json.optString("status"));

            } else {
                try {
                    // errMsg is set before errCode, so if getWSErrors throws, both keep their
                    // earlier values.
                    errMsg = Commons.getWSErrors(context, responseCode);
                    errCode = responseCode + "";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            errMsg = context.getResources().getString(R.string.malformed_url_exception);
        } catch (JSONException e) {
            errMsg = "Error while parsing Json";
        } catch (ProtocolException e) {
            errMsg = "Unknown protocol exception";
        } catch (IOException e) {
            errMsg = "Internet Connection Error";
        } catch (Exception e) {
            // Any other failure is only logged, which leaves errMsg empty.
            Log.e(TAG, "Device info request failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return err;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            // The dialog can be null here when showProgressDialog threw before creating it.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (success) {
            InsertQueries.setSetting(context, Settings.DEVICE_INFO_JSON, json.toString());
            afterExecution();
        } else {
            notUploaded(errCode, errMsg);
        }
    }

    protected abstract void afterExecution();

    protected abstract void notUploaded(String errCode, String errMsg);

    private void showProgressDialog() {
        try {
            String message = context.getResources().getString(R.string.please_wait);
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(message);
                mProgressDialog.setCancelable(false);
                // Consuming every key, together with setCancelable(false), stops the back key from
                // closing the dialog while the request runs.
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                });
            }
            // The dialog is shown at once for the two named activity types. Any other context is
            // cast to MiControlActivity and shown only if that activity is not finishing. A
            // context of another type throws ClassCastException, which the catch below absorbs, so
            // no dialog appears.
            if (context instanceof DirectCustomDashboardActivity) {
                mProgressDialog.show();
            } else if (context instanceof LoginActivity) {
                mProgressDialog.show();
            } else if (!((MiControlActivity) this.context).isFinishing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
