/*
 * Asks the server for the available payment options and starts the matching payment screen.
 * doInBackground gathers the SIM and network operator codes, SIM identifiers, stored account
 * settings, the app version code, ids from the first Bundle, Base64 language names and the
 * manufacturer. It posts them as JSON and, on a 200 whose "status" is "success", stores the reply
 * through AppSettings.insertJson. onPostExecute either opens ActivityStartV2 when the first SIM's
 * MCC is 470 or passes the result, msg and json to the subclass's afterExecution. The static
 * startPaymentActivity separately picks a payment screen from an options object and launches it.
 */
package mobi.dallario.internetTask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import mobi.dallario.Constants;
import mobi.dallario.AppSettings;
import mobi.dallario.ContextCommons;
import mobi.dallario.Logger;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.googlepay.GoogleInAppPaymentActivity;
import mobi.dallario.login.ActivityStartV2;
import mobi.dallario.login.PaymentChoiceSDK;
import mobi.dallario.login.PaymentChoiceWebUpdated;
import mobi.dallario.samsungpay.activity.SamsungInAppPaymentActivity;

import org.json.JSONObject;

public abstract class GetPaymentMethodsTask extends AsyncTask<Bundle, Void, Boolean> {
    private static final String TAG = "GetPaymentMethodsTask";

    private String errMsg = "";
    private String countryCode = "";
    /**
     * Passed to afterExecution. Only the no-network branch changes it, so a success also carries
     * this text.
     */
    private String msg = "Error occured.";
    /**
     * Parsed reply, set only on a 200; after any other status or an early exception afterExecution
     * receives null.
     */
    JSONObject json;
    private String deviceLaungage = "";
    private Context context;
    StringBuffer jsonString = new StringBuffer();
    byte[] deviceLaungage_byte;
    byte[] userLaungage_byte;
    /**
     * -1 marks a code that could not be read. Slot 2 is filled only when more than one active
     * subscription is reported.
     */
    int mccSlot1 = -1;
    int mccSlot2 = -1;
    int mncSlot1 = -1;
    int mncSlot2 = -1;
    int networkMcc = -1;
    int networkMnc = -1;
    public GetPaymentMethodsTask(Context context) {
        this.context = context;
    }

    @SuppressLint({"HardwareIds", "LongLogTag"})
    @Override
    protected Boolean doInBackground(Bundle... bundles) {
        Logger.d(TAG, "inside doInBackground");
        boolean success = false;
        try {
            if (ContextCommons.isNetworkAvailable(context)) {
                URL url = new URL(Constants.serverUrl() + "/payment/get-all-payment-options");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Type", "application/json");


                try {
                    // On API 22 and up, with READ_PHONE_STATE granted, codes come per
                    // subscription. Otherwise they come from the SIM and network operator strings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        if (ActivityCompat.checkSelfPermission(context,
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            // without the permission, fall back to the SIM and network operator codes
                            TelephonyManager telMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            String simOperator = telMngr.getSimOperator();
                            if (simOperator != null && !"".equals(simOperator)) {
                                // An operator string is the 3-digit MCC followed by the MNC, so
                                // "310260" gives mcc 310 and mnc 260.
                                mccSlot1 = Integer.parseInt(simOperator.substring(0, 3));
                                mncSlot1 = Integer.parseInt(simOperator.substring(3));
                            }
                            String NetworkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();

                            if (!TextUtils.isEmpty(NetworkOperator)) {
                                networkMcc = Integer.parseInt(NetworkOperator.substring(0, 3));
                                networkMnc = Integer.parseInt(NetworkOperator.substring(3));
                            }
                        } else {
                            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

                            if (subscriptionInfoList != null) {
                                // Index 0 fills slot 1, and every later index overwrites slot 2,
                                // so with three subscriptions slot 2 holds the third.
                                for (int i = 0; i < subscriptionInfoList.size(); i++) {
                                    Log.d(TAG, "subscriptionInfo = " + subscriptionInfoList.get(i));
                                    if (i == 0) {
                                        mccSlot1 = subscriptionInfoList.get(i).getMcc();
                                        mncSlot1 = subscriptionInfoList.get(i).getMnc();
                                    } else {
                                        mccSlot2 = subscriptionInfoList.get(i).getMcc();
                                        mncSlot2 = subscriptionInfoList.get(i).getMnc();
                                    }
                                }
                            }
                        }
                    } else {
                        TelephonyManager telMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        String simOperator = telMngr.getSimOperator();
                        if (simOperator != null && !"".equals(simOperator)) {
                            mccSlot1 = Integer.parseInt(simOperator.substring(0, 3));
                            mncSlot1 = Integer.parseInt(simOperator.substring(3));
                        }
                        String NetworkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();

                        if (!TextUtils.isEmpty(NetworkOperator)) {
                            networkMcc = Integer.parseInt(NetworkOperator.substring(0, 3));
                            networkMnc = Integer.parseInt(NetworkOperator.substring(3));
                        }
                    }
                } catch (Exception e) {
                    // A failure here keeps whatever was already set, for example a parsed MCC next
                    // to an MNC still at -1, and the request goes ahead.
                    e.printStackTrace();
                    Logger.e(TAG,e);
                }

                // Both stay "" without READ_PHONE_STATE, and are otherwise filled from
                // TelephonyInfo's getImsiSIM1 and getImsiSIM2.
                String imei1 = "";
                String imei2 = "";
                String email = SelectQueries.getSetting(context, Settings.EMAIL_ID);
                String deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);
                String userId = SelectQueries.getSetting(context, Settings.USER_ID);


                try {
                    deviceLaungage = Locale.getDefault().getDisplayLanguage();
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        // without the permission the SIM identifiers stay empty
                    } else {
                        if (Build.VERSION.SDK_INT >= 23) {
                            try {
                                // If getInstance or getImsiSIM1 throws, imei1 stays "N.A". If only
                                // getImsiSIM2 throws, imei1 keeps the SIM 1 value. In both cases
                                // imei2 becomes "N.A".
                                imei1 = "N.A";
                                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);

                                imei1 = telephonyInfo.getImsiSIM1();
                                imei2 = telephonyInfo.getImsiSIM2();
                            } catch (Exception e) {
                                e.printStackTrace();
                                imei2 = "N.A";
                            }
                        } else {
                            try {
                                imei1 = "N.A";
                                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
                                imei1 = telephonyInfo.getImsiSIM1();
                                imei2 = telephonyInfo.getImsiSIM2();
                            } catch (Exception e) {
                                e.printStackTrace();
                                imei2 = "N.A";
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String sno = SelectQueries.getSetting(context, Settings.SIM_SERIAL_NUMBER);
                String contact = SelectQueries.getSetting(context, Settings.CONTACT);


                // check app version
                int versionCode = 0;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // Falls back to 0 if the package cannot be found.
                    versionCode = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionCode = 0;
                }

                String promoCode = "";
                String gId = "", query_id ="";
                try {
                    // A key absent from the bundle yields null, which "" + turns into the text
                    // "null". A missing or null bundle throws, the catch runs, and the ids left
                    // unset stay "".
                    promoCode = "" + bundles[0].getSerializable("promo_code");
                    query_id = "" + bundles[0].getSerializable("query_id");
                    gId = "" + bundles[0].getSerializable("g_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String winLang = SelectQueries.getSetting(context, Settings.USERLANGUAGE);
                deviceLaungage = Locale.getDefault().getDisplayLanguage();

                // Both language names are sent as Base64 of their UTF-8 bytes. Base64.DEFAULT adds
                // a trailing newline, so "English" becomes "RW5nbGlzaA==\n", and lang_encoded
                // tells the server these fields are encoded.
                deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
                userLaungage_byte = winLang.getBytes("UTF-8");
                String country_code = SelectQueries.getSetting(context, Settings.COUNTRY_CODE);

                Log.d("country_code", country_code);
                String name = SelectQueries.getSetting(context, Settings.APPVERSIONNAME);
                Log.d("name", name);

                String deviceName = getDeviceName();
                Logger.d(TAG,deviceName);

                JSONObject jsonParam = new JSONObject();
                // The plain mcc and mnc keys carry slot 1, mcc2 and mnc2 carry slot 2, and the
                // network codes are sent apart from both.
                jsonParam.put("promo_code", promoCode)
                        .put("package_name", context.getPackageName())
                        .put("app_version_code", versionCode)
                        .put("query_id", query_id)

                        .put("email", email)
                        .put("device_id", deviceId)
                        .put("uid", userId)
                        .put("g_id", gId)
                        .put("mnc", mncSlot1)
                        .put("mcc", mccSlot1)
                        .put("mcc2", mccSlot2)
                        .put("mnc2", mncSlot2)
                        .put("imei1", imei1)
                        .put("imei2", imei2)
                        .put("sno", sno)
                        .put("mobile_no", contact)
                        .put("networkMnc", networkMnc)
                        .put("networkMcc", networkMcc)
                        .put("country_code", SelectQueries.getSetting(context, Settings.COUNTRY_CODE))

                        .put("user_language", android.util.Base64.encodeToString(userLaungage_byte, Base64.DEFAULT))
                        .put("device_language", android.util.Base64.encodeToString(deviceLaungage_byte, Base64.DEFAULT))
                        .put("lang_encoded", true)
                        .put("install_type", name)
                        .put("device_model", deviceName);

                Logger.d(TAG, "jsonParam" + jsonParam);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char; the Base64 fields are pure
                // ASCII, but other values such as the email go out one byte per character.
                wr.writeBytes(jsonParam.toString());
                wr.flush();
                wr.close();

                Logger.d(TAG, "inside doInBackground , before calling https://app.dallario.mobi/payment/get-all-payment-options");
                // getResponseCode sends the request and reads the status.
                int statusCode = conn.getResponseCode();

                Logger.d(TAG, "inside doInBackground , statusCode=" + statusCode);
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

                    json = new JSONObject(jsonString.toString());

                    String status = json.optString("status");
                    Logger.d(TAG, "inside doInBackground , status=" + status);
                    Log.d("TAG",String.valueOf(json));
                    if ("success".equals(status)) {
                        success = true;
                        // The reply is stored only when its status is "success".
                        AppSettings.insertJson(context, json, true);
                    } else {
                        success = false;
                    }

                } else {
                    // Every non-200 reply, 403 included, ends with success false and json still
                    // null.
                    if (statusCode != HttpURLConnection.HTTP_FORBIDDEN) {//403
                        conn.getResponseMessage();
                    }

                    success = false;
                }

                } finally {
                    conn.disconnect();
                }
            } else {
                success = false;
                msg = "No internet available";
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        return success;

    }

    ;// background call - internet call

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            Logger.d(TAG, "inside onPostExecute result=" + result);
            // When the first SIM's MCC equals 470, ActivityStartV2 opens whatever the result, and
            // afterExecution is not called. The catch also covers exceptions thrown from
            // afterExecution.
            if(mccSlot1 == 470){
                Intent intent = new Intent(context, ActivityStartV2.class);
                intent.putExtra("DirectCustomDashboardActivity","");
                context.startActivity(intent);
            }else{
                afterExecution(result, msg, json);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ;// post execution of background call


    @Override
    protected void onPreExecute() {
    }

    ;// Before execution of background call


    @Override
    protected void onCancelled() {

    }

    /**
     * Receives the task result, msg and the parsed reply, which may be null.
     */
    protected abstract void afterExecution(boolean result, String msg, JSONObject json);

    /**
     * payment_start_screen picks the screen and defaults to "google" when absent; any unknown
     * value opens PaymentChoiceWebUpdated. payment_type defaults to "sdk", and only "sdk" or "web"
     * starts the activity; any other value builds the intent without starting it. For example
     * {"payment_type":"web","payment_start_screen":"samsung"} opens SamsungInAppPaymentActivity
     * with ProductIds and paymentOptions.
     */
    public static void startPaymentActivity(Context context,Intent intent1, JSONObject jobj,boolean reSetTask) {
        try {
            String paymentType=jobj.optString("payment_type","sdk");
            String paymentStartScreen=jobj.optString("payment_start_screen","google");
            Intent intent = null;
            if ("google".equalsIgnoreCase(paymentStartScreen)) {
                intent = new Intent(context, GoogleInAppPaymentActivity.class);
            }
            else if ("samsung".equalsIgnoreCase(paymentStartScreen)) {
                intent = new Intent(context, SamsungInAppPaymentActivity.class);
                intent.putExtra("ProductIds", "consumable,non-consumable,ARS");
            }
            else if ("sdk".equalsIgnoreCase(paymentStartScreen)) {
                intent = new Intent(context, PaymentChoiceSDK.class);
            }
            else {
                intent = new Intent(context, PaymentChoiceWebUpdated.class);
            }


            // With reSetTask, an existing instance of the screen is brought forward and the
            // activities above it are cleared.
            if (reSetTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // FLAG_ACTIVITY_NEW_TASK is always added, which Android requires when the context is
            // not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if ("sdk".equalsIgnoreCase(paymentType)) {
                // The renewal flags and the user come from intent1 only when it is given;
                // otherwise the screen gets just the fixed extras below.
                if (intent1 != null) {
                    intent.putExtra("justRenew", intent1.getBooleanExtra("justRenew", false));
                    intent.putExtra("renewVoucher", intent1.getBooleanExtra("renewVoucher", false));
                    intent.putExtra("user", SelectQueries.getSetting(context, Settings.EMAIL_ID));
                    String userIds= SelectQueries.getSetting(context,Settings.EMAIL_ID);
                    Logger.d(TAG,userIds);
                }

                intent.putExtra("fullName", SelectQueries.getSetting(context, Settings.FIRST_NAME));
                intent.putExtra("mobile", "");
                intent.putExtra("truMobile", "");
                intent.putExtra("city", "");
                intent.putExtra("isFamily", false);
                intent.putExtra("communicationEmail", "");
                // The whole options object travels as a string extra for the payment screen to
                // parse.
                intent.putExtra("paymentOptions", jobj.toString());
                context.startActivity(intent);
            }else if("web".equalsIgnoreCase(paymentType)){
                intent.putExtra("paymentOptions", jobj.toString());
                context.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG,e);
        }


    }
    /**
     * Returns only Build.MANUFACTURER, which is sent as device_model.
     */
    public String getDeviceName(){

                        String manufacturer = Build.MANUFACTURER;
                        Log.d(TAG,"manufacturer"+ manufacturer);

                        return  manufacturer;

    }

}
