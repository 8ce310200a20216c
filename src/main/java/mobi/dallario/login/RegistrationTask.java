/*
 * Registers or renews this device with the server on a background thread and reports the outcome
 * to a subclass. doInBackground picks /device/renew or /device/register_new by the renewal flag
 * and gathers build, SIM and stored settings into one JSON POST body. It then parses the JSON
 * reply, and on a "success" status stores it through AppSettings.insertJson, adding the profile
 * fields for new registrations only. The resulting two-element array goes to onPostExecute on the
 * main thread. That method opens ActivityThankuUpdated and sets an alarm on success, and in every
 * case passes the array to afterExecution.
 */
package mobi.dallario.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.zendesk.logger.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import mobi.dallario.Constants;
import mobi.dallario.AppSettings;
import mobi.dallario.ContextCommons;
import mobi.dallario.R;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

/**
 * Subclasses supply afterExecution to react to the outcome; the task itself handles only the
 * success screen and the alarm.
 */
public abstract class RegistrationTask extends AsyncTask<Void, Void, String[]> {

    private final static String TAG = RegistrationTask.class.getSimpleName();
    String brand, deviceName, serialNmbr, manufacturer, motherboard, imei;
    byte[] userLaungage_byte, deviceLaungage_byte;
    boolean emailVerify;
    String transactionId, cemail, simSerialNo;
    private String fname = "", lname = "", email = "", cnct = "", altcnct = "", town = "",
            fCode = "", sCode = "", simIso = "";
    int app_version_code = 0;
    private String deviceLaungage = "";
    private boolean renewal = false;
    String key = "";
    String macAddress = "";
    private Context context;
    String mcc = "";
    String mnc = "";
    /**
     * Stays empty on success and becomes the second element of the returned array.
     */
    private String errorMsg = "";

    public RegistrationTask(Context context, String mKeyStr, String mFName, String mLName,
                            String mEmail, String mCnct, String mAltCnct, String mTown,
                            String fCode, String sCode, boolean renewalStatus, boolean isFamily, boolean mEmail_verify, String mCemail, boolean isCoe, String txnId) {
        fname = mFName;
        lname = mLName;
        email = mEmail;
        cnct = mCnct;
        altcnct = mAltCnct;
        town = mTown;
        this.fCode = fCode;
        this.sCode = sCode;
        key = mKeyStr;
        this.context = context;
        renewal = renewalStatus;
        emailVerify = mEmail_verify;
        cemail = mCemail;
        transactionId = txnId;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        // Element 0 is "success" or "error"; element 1 is the error message, empty on success.
        String[] objects = new String[2];
        boolean result = true;
        try {
            // Without a network no connection is opened, and the result is an error carrying the
            // connection-unavailable string.
            if (ContextCommons.isNetworkAvailable(context)) {
                TelephonyManager telephonyManager = null;
                URL url;
                if (renewal) {
                    url = new URL(Constants.serverUrl() + "/device/renew");
                } else {
                    url = new URL(Constants.serverUrl() + "/device/register_new");
                }

                // If the package lookup fails, version_code is sent as 0.
                try {
                    PackageInfo pInfo = context.getPackageManager().
                            getPackageInfo(context.getPackageName(), 0);
                    app_version_code = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // The finally block disconnects on every path once the connection is opened,
                // including parse and storage failures.
                try {
                con.setDoInput(true);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");

                try {
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        imei = TelephonyInfo.getInstance(context).getImsiSIM1();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    simSerialNo = ContextCommons.getSerialNumber(context);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                deviceName = "" + Build.MODEL;
                manufacturer = "" + Build.MANUFACTURER;
                motherboard = "" + Build.BOARD;
                brand = "" + Build.BRAND;
                serialNmbr = ContextCommons.getSerialNumber(context);
                // telephonyManager is read here without a null check; if the lookup above failed,
                // this throws and the outer catch reports the generic sign-in error.
                String simOperatorCode = telephonyManager.getNetworkOperator();
                String simCountryIso = telephonyManager.getSimCountryIso();
                Log.d(TAG, "isocode :" + simCountryIso);
                String simOperatorIso = telephonyManager.getSimCountryIso();
                // The operator code is split into country and network codes, for example "310260"
                // gives mcc "310" and mnc "260". A non-empty code shorter than 3 characters throws
                // in substring and ends as the generic error.
                if (simOperatorCode != null && !"".equals(simOperatorCode)) {
                    mcc = simOperatorCode.substring(0, 3);
                    mnc = simOperatorCode.substring(3);
                }
                // An empty first name is replaced by "User", and that value is what gets stored
                // after a successful new registration.
                if ("".equals(fname))
                    fname = "User";

                // Both values fall back to "N.A" when they cannot be read
                String imsiSIM1 = "N.A";
                String imsiSIM2 = "N.A";
                // If TelephonyInfo or SIM1 throws, both IMSI values stay "N.A" and SIM2 is not
                // tried; a failure on SIM2 alone keeps the SIM1 value.
                try {
                    TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
                    imsiSIM1 = telephonyInfo.getImsiSIM1();
                    try {
                        imsiSIM2 = telephonyInfo.getImsiSIM2();
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
                String userLanguage = SelectQueries.getSetting(context, Settings.USERLANGUAGE);
                deviceLaungage = Locale.getDefault().getLanguage();
                // Both languages are sent as Base64 of their UTF-8 bytes; Base64.DEFAULT appends a
                // line break, so "en" is sent as "ZW4=\n".
                deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
                // A null stored user language throws here and ends as the generic sign-in error.
                userLaungage_byte = userLanguage.getBytes("UTF-8");

                macAddress = "0";
                JSONObject data = new JSONObject();
                data
                        .put("first_name", fname)
                        .put("user_mail", SelectQueries.getSetting(context, Settings.EMAIL_ID))
                        .put("last_name", "")
                        .put("email", email)
                        .put("contact", cnct)
                        .put("alt_contact", altcnct)
                        .put("city", town)
                        .put("imei", imsiSIM1)
                        .put("imei2", imsiSIM2)
                        .put("serial_no", serialNmbr)
                        .put("voucher_code", key)
                        .put("isFamily", false)
                        .put("fcm_token", SelectQueries.getSetting(context, Settings.TOKEN))
                        .put("device_id", SelectQueries.getSetting(context, Settings.DEVICE_ID))
                        .put("device_name", deviceName)
                        .put("manufacturer", manufacturer)
                        .put("motherboard", motherboard)
                        .put("brand", brand)
                        .put("mac_id", macAddress)
                        .put("mcc", mcc)
                        .put("sim_iso", simOperatorIso)
                        .put("mnc", mnc)
                        .put("email_verify", emailVerify)
                        .put("communication_email", cemail)
                        .put("juno_cptxnid", transactionId)
                        .put("user_account_info", SelectQueries.getSetting(context, Settings.USER_ACCOUNT_INFO))
                        .put("user_language", Base64.encodeToString(userLaungage_byte, Base64.DEFAULT))
                        .put("device_language", Base64.encodeToString(deviceLaungage_byte, Base64.DEFAULT))
                        .put("install_type", SelectQueries.getSetting(context, Settings.APPVERSIONNAME));
                // Version code from the package lookup above, or 0 if that lookup failed.
                data.put("version_code", app_version_code);
                // DataOutputStream.writeBytes keeps only the low byte of each char, so the body
                // matches the JSON text byte for byte only for characters up to U+00FF.
                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.writeBytes(data.toString());

                os.flush();
                os.close();

                // The returned code is not used. For HTTP status 400 and above, getInputStream
                // throws, and the outer catch turns that into the generic error.
                con.getResponseCode();
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                // A reply that is not valid JSON throws here and also ends as the generic error.
                data = new JSONObject(sb.toString());
                Logger.d(TAG, "RegistrationTask response=" + data.toString());
                String status = data.optString("status");
                Logger.d(TAG, "RegistrationTask status=" + status);
                String msg = data.optString("msg");
                Logger.d(TAG, "RegistrationTask msg=" + msg);
                // The status is compared case-insensitively. Any other value fails and uses the
                // server's "msg" as the error text, which optString returns as "" when the field
                // is absent.
                if ("success".equalsIgnoreCase(status)) {
                    try {
                        // A storage failure marks the whole task as an error even though the
                        // server reported success.
                        AppSettings.insertJson(context, data, true);
                        // Renewal leaves the locally stored profile fields unchanged.
                        if (!renewal) {
                            InsertQueries.setSetting(context, Settings.FIRST_NAME, fname);
                            InsertQueries.setSetting(context, Settings.EMAIL_ID, email);
                            InsertQueries.setSetting(context, Settings.CONTACT, cnct);
                            InsertQueries.setSetting(context, Settings.ALTERNATE_CONTACT, altcnct);
                            InsertQueries.setSetting(context, Settings.CITY_COUNTRY, town);
                        }
                    } catch (Exception e) {
                        result = false;
                        errorMsg = context.getResources().getString(R.string.error_while_signing_in);
                        e.printStackTrace();
                    }
                } else {
                    result = false;
                    errorMsg = msg;
                }
                } finally {
                    con.disconnect();
                }
            } else {
                result = false;
                errorMsg = context.getResources().getString(R.string.internet_connection_unavailable);
            }
        } catch (Exception e) {
            // Any exception, including connection failures, maps to the generic sign-in message;
            // the server's own message is used only for a non-success status.
            result = false;
            errorMsg = context.getResources().getString(R.string.error_while_signing_in);
        }
        objects[0] = result ? "success" : "error";
        objects[1] = errorMsg;
        return objects;
    }

    @Override
    protected void onPostExecute(String[] result) {
        Logger.d(TAG, "inside RegistrationTask onPostExecute,result=" + result);
        try {
            // A failed result skips navigation and the alarm, so only afterExecution runs.
            if (result != null && "success".equalsIgnoreCase(result[0])) {
                Intent i = new Intent(context, ActivityThankuUpdated.class);
                i.putExtra("renewal", renewal);
                context.startActivity(i);
                try {
                    // A failure while setting the alarm is only printed; it does not stop
                    // afterExecution.
                    ContextCommons.setAlarm(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the success branch or any failure, with the same array doInBackground
            // returned.
            afterExecution(result);
        }
    }

    /**
     * Called on the main thread once per run, after any success navigation has been started.
     */
    public abstract void afterExecution(String[] result);
}
