/*
 * Sends the login credentials with SIM, network and app details to the login endpoint on a
 * background thread, and stores the JSON reply as the session on HTTP 200. doInBackground collects
 * SIM values, MCC/MNC codes, the country and the app version code, writes the country and version
 * code to settings, and posts the JSON body. onPostExecute saves the reply under SESSION_DETAILS
 * and calls afterExecution, or calls notUploaded with the code and message. DeviceInfoTask reads
 * that stored session for its cookie and token, so this task has to finish first.
 */
package mobi.dallario.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import mobi.dallario.Constants;
import mobi.dallario.Commons;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

public abstract class LoginSessionFetchTask extends AsyncTask<Void, Void, Boolean> {
    JSONObject json;
    StringBuffer jsonString;
    /**
     * This is assigned twice in doInBackground: first the display name, then the language code
     * that gets encoded.
     */
    private String deviceLaungage = "";
    /**
     * Both byte arrays hold UTF-8 encodings but are not added to the request body.
     */
    byte[] deviceLaungage_byte;
    byte[] userLaungage_byte;
    String countryCode = "";
    int app_version_code = 0;
    private String username, password;
    private Boolean rememberMe;
    private String errCode = "";
    private String errMsg = "";
    private Context context;
    private static final String TAG = "LoginSessionFetchTask";

    @Override
    protected void onPreExecute() {
    }

    public LoginSessionFetchTask(Context context, String username, String password, Boolean rememberMe) {
        this.context = context;
        this.username = username;
        this.password = password;
        this.rememberMe = rememberMe;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean err = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Constants.serverUrl() + "/device/login/login");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            // "N.A" stays when TelephonyInfo throws, and it is sent as "imei" and "imei2".
            String simOperatorName = "N.A";
            String simOpCode = "N.A";
            try {
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
                simOperatorName = telephonyInfo.getImsiSIM1();
                simOpCode = telephonyInfo.getImsiSIM2();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // -1 marks a code that could not be read, and it is sent as -1.
            int mcc = -1, mnc = -1, mcc2 = -1, mnc2 = -1, networkMcc = -1, networkMnc = -1;
            try {

                // Below API 22 the codes come from the TelephonyManager operator strings. From API
                // 22 they come from the active subscriptions, which needs READ_PHONE_STATE, and
                // the network codes then stay -1.
                if (android.os.Build.VERSION.SDK_INT < 22) {
                    String networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
                    if (networkOperator != null && !"".equals(networkOperator)) {
                        // The first three characters are the MCC and the rest is the MNC: "40445"
                        // gives mcc 404 and mnc 45.
                        mcc = Integer.parseInt(networkOperator.substring(0, 3));
                        mnc = Integer.parseInt(networkOperator.substring(3));
                    }
                    networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
                    if (!TextUtils.isEmpty(networkOperator)) {
                        networkMcc = Integer.parseInt(networkOperator.substring(0, 3));
                        networkMnc = Integer.parseInt(networkOperator.substring(3));
                    }
                } else {
                    SubscriptionManager localSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        List<SubscriptionInfo> localList = localSubscriptionManager.getActiveSubscriptionInfoList();

                        if (localList != null) {
                            for (int i = 0; i < localList.size(); i++) {
                                Log.d(TAG, "subscriptionInfo = " + localList.get(i));
                                // The first subscription fills mcc/mnc and each later one
                                // overwrites mcc2/mnc2, so with three subscriptions the third
                                // one's codes are sent.
                                if (i == 0) {
                                    mcc = localList.get(i).getMcc();
                                    mnc = localList.get(i).getMnc();
                                } else {
                                    mcc2 = localList.get(i).getMcc();
                                    mnc2 = localList.get(i).getMnc();
                                }
                            }
                        }
                    }
                }
                deviceLaungage = Locale.getDefault().getDisplayLanguage();
                // An exception anywhere in this try block skips its remaining steps, so
                // countryCode can stay "" and app_version_code can stay 0.
                countryCode = (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso()).toUpperCase();
                InsertQueries.setSetting(context, Settings.COUNTRY_CODE, countryCode);
                try {
                    app_version_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    InsertQueries.setSetting(context, Settings.APPVERSIONCODE, app_version_code);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If this setting comes back null, getBytes throws, and the outer catch ends the task
            // with false and empty error strings.
            String userlanguage = SelectQueries.getSetting(context, Settings.USERLANGUAGE);
            deviceLaungage = Locale.getDefault().getLanguage();
            deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
            userLaungage_byte = userlanguage.getBytes("UTF-8");
            JSONObject obj = new JSONObject();
            obj.put("username", username);
            obj.put("password", password);
            obj.put("action", "dashboard");
            obj.put("rememberMe", rememberMe);
            obj.put("imei", simOperatorName);
            obj.put("imei2", simOpCode);
            // Some keys are put twice, and JSONObject keeps the later value: country_code comes
            // from the stored setting and app_version_code from the local int.
            obj.put("country_code", countryCode);
            obj.put("networkMcc", networkMcc);
            obj.put("networkMnc", networkMnc);
            obj.put("app_version_code", SelectQueries.getSetting(context, Settings.APPVERSIONCODE));
            obj.put("mnc", mnc);
            obj.put("mcc", mcc);
            obj.put("mcc2", mcc2);
            obj.put("mnc2", mnc2);
            obj.put("networkMnc", networkMnc);
            obj.put("networkMcc", networkMcc);
            obj.put("country_code", SelectQueries.getSetting(context, Settings.COUNTRY_CODE));
            obj.put("app_version_code", app_version_code);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(obj.toString());
            wr.flush();
            wr.close();

            // The body stream is closed before the response code is read, so the request is
            // complete when the status is checked.
            int responseCode = conn.getResponseCode();
            jsonString = new StringBuffer();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    jsonString.append(line);
                }
                br.close();
                json = new JSONObject(jsonString.toString());
                // Here true means success: any 200 reply whose body parses as JSON counts,
                // whatever it contains.
                err = true;
            } else {
                errMsg = Commons.getWSErrors(context, responseCode);
                errCode = responseCode + "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return err;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // The parsed reply is saved as the session that DeviceInfoTask later reads for its
            // cookie and CSRF token.
            InsertQueries.setSetting(context, Settings.SESSION_DETAILS, json.toString());
            afterExecution();
        } else {
            notUploaded(errCode, errMsg);
        }
    }

    protected abstract void afterExecution();

    protected abstract void notUploaded(String errCode, String errMsg);
}
