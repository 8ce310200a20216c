/*
 * Registers the device with a server using a group code the user types in. onCreate checks whether
 * the stored email matches an account on the device. onResume asks for the phone-state permission
 * and, once it is granted, runs setTelephony, which reads the launching intent and the SIM.
 * onActive checks the code and starts UserActivationTask. The task gathers more SIM and language
 * data off the main thread, posts JSON to one of two endpoints chosen by the renew flags, and
 * saves the returned settings on success. The task reads the fields that setTelephony fills, so
 * setTelephony must have run before a code is submitted.
 */
package mobi.dallario;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

public class ActivityGroup extends AppCompatActivity {


    EditText mActivationCode;
    /**
     * Only countryCode starts as an empty string; the others stay null until setTelephony,
     * onActive or the task assign them.
     */
    String key, serialNmbr, simSerialNo, deviceName, imei, mcc, mnc, simIso, macAddress, countryCode = "";
    Context context;
    private static final String TAG = "ActivityGroup";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_READ_PHONE_STATE = 1;
    private UserActivationTask mActivationTask = null;
    /**
     * Sent to the server as exiting_user, "1" when true and "0" when false, and only on the
     * new-registration path.
     */
    boolean isExisting = false;
    String userId, mobile, truMobile, city, fullName, btnText, cemail;
    /**
     * When either renew flag is set, the task posts to add-to-device with only the device id and
     * group code, and saves no profile settings on success.
     */
    boolean isRenewVoucher = false;
    boolean justRenew = false;


    private View mLinearView;
    private View mProgressView;
    Button button_joinNow;
    private String deviceLaungage = "";
    /**
     * True only when the stored email equals the name of a device account that also matches
     * EMAIL_PATTERN; it is sent as email_verify.
     */
    boolean emailVerify;
    String email;
    /**
     * Both arrays are filled inside the task and sent Base64-encoded as user_language and
     * device_language.
     */
    byte[] deviceLaungage_byte;
    byte[] userLaungage_byte;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        context = getBaseContext();
        Map<String, String> map = new HashMap<String, String>();
        map.put("Renew", "renew");

        button_joinNow = (Button) findViewById(R.id.next);

        // A stored email of null never matches, because only names that passed the pattern are
        // added to the set.
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        Account[] accounts = AccountManager.get(this).getAccounts();
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches())
                emailSet.add(account.name);
        }
        if (emailSet.contains(email)) {
            emailVerify = true;
        }
        mLinearView = findViewById(R.id.start_layout);
        mProgressView = findViewById(R.id.register_progress);

        // justRenew is read here and read again in setTelephony, so both paths see the same intent
        // extra.
        justRenew = getIntent().getBooleanExtra("justRenew", false);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from Commons.getLang, so resources resolve in
        // the app's chosen language instead of only the system one.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {

        // The check runs on every resume. When the permission is missing, setTelephony is deferred
        // to onRequestPermissionsResult, either after the rationale dialog's OK or straight away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(context.getResources().getString(R.string.to_work_properly_this_app));
                alertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ActivityGroup.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, MY_READ_PHONE_STATE);
                    }
                });
                alertDialog.show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_READ_PHONE_STATE);
            }
        } else {
            setTelephony();
        }
        // The system callback is only called after the permission flow has been started or
        // setTelephony has finished.
        super.onResume();

        Analytics.analyticsData(context, ActivityGroup.class.getSimpleName());
    }

    /**
     * mActivationCode is bound only here, so onActive depends on this method having run. It fills
     * the identity fields that the task sends.
     */
    public void setTelephony() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);


        try {
            // A failure here is only printed, and imei keeps its earlier value, which is null on
            // the first run.
            imei = TelephonyInfo.getInstance(ActivityGroup.this).getImsiSIM1();
        } catch (Exception e) {
            e.printStackTrace();
        }


        serialNmbr = ContextCommons.getSerialNumber(context);
        simSerialNo = ContextCommons.getSim1SerialNumber(context).simSerialNumber;
        deviceName = Build.MODEL + "";

        mActivationCode = (EditText) findViewById(R.id.code);
        isRenewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
        justRenew = getIntent().getBooleanExtra("justRenew", false);
        // Profile extras are read only for a new registration; the renew paths need just the user
        // id.
        if (!isRenewVoucher && !justRenew) {
            fullName = getIntent().getStringExtra("fullName");
            mobile = getIntent().getStringExtra("mobile");
            truMobile = getIntent().getStringExtra("truMobile");
            city = getIntent().getStringExtra("city");
            userId = getIntent().getStringExtra("user");
            isExisting = getIntent().getBooleanExtra("isExisting", false);
            cemail = SelectQueries.getSetting(ActivityGroup.this, Settings.COMMUNICATION_EMAIL);
        } else {
            userId = getIntent().getStringExtra("user");
        }

        // The SIM operator string is the MCC in its first three characters followed by the MNC.
        // For example, "310260" gives mcc "310" and mnc "260", kept here as strings.
        String networkOperator = tManager.getSimOperator();
        if (!(networkOperator == null) && !"".equals(networkOperator)) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);
        }
        simIso = tManager.getSimCountryIso();

        // A fixed "0" is what gets sent as mac_id.
        macAddress = "0";
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // On a grant, setTelephony runs. On a denial while the permission is still missing, a
        // dialog offers to open this app's system settings page. If the permission turns out to be
        // granted anyway, setTelephony runs too.
        switch (requestCode) {
            case MY_READ_PHONE_STATE: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTelephony();
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setMessage(getString(R.string.phone_per));
                        alertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        alertDialog.show();
                    } else {
                        setTelephony();
                    }
                }

                break;
            }
        }

    }


    public void onBack(View view) {
        finish();
    }

    /**
     * Swaps the form and the spinner. Visibility is set both before the fade and again in
     * onAnimationEnd, so the final state holds after the alpha animation. Below API 13 it only
     * toggles visibility, with no animation.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mLinearView.setVisibility(show ? View.GONE : View.VISIBLE);
            mLinearView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLinearView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLinearView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The button label is recorded for analytics first. A code that is empty after trimming, such
     * as "   ", sets an error and focuses the field, and no task starts. Any other code hides the
     * form and posts it.
     */
    public void onActive(View view) {
        btnText = button_joinNow.getText().toString();
        Analytics.buttonEvent(ActivityGroup.class.getSimpleName(), btnText);
        // Reset errors.
        mActivationCode.setError(null);
        // Store the entered code.
        key = mActivationCode.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // The code is required.
        if (TextUtils.isEmpty(key)) {
            mActivationCode.setError(getString(R.string.error_field_required));
            focusView = mActivationCode;
            cancel = true;

        }


        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // send the code to the server.
            showProgress(true);
            mActivationTask = new UserActivationTask();
            // Each tap creates a new task, because an AsyncTask can only be executed once.
            mActivationTask.execute(new Void[0]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Does the network call in doInBackground and the UI outcome in onPostExecute. It returns true
     * only when the server answered 200 with status "success" and no exception was thrown while
     * saving.
     */
    private class UserActivationTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * This text is shown as the error on the code field when the task returns false.
         */
        private String errorMsg = "";
        String statusCode = "";
        int app_version_code = 0;
        private JSONObject jsonObj;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // With no network, the task returns false at once and sends nothing.
                if (!ContextCommons.isNetworkAvailable(ActivityGroup.this)) {
                    errorMsg = context.getResources().getString(R.string.internet_connection_unavailable);
                    return false;
                }

                // "N.A" stays in place when TelephonyInfo throws; a failure reading SIM2 does not
                // discard a SIM1 value already read.
                String imeiSIM1 = "N.A";
                String imeiSIM2 = "N.A";

                try {
                    TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(ActivityGroup.this);
                    imeiSIM1 = telephonyInfo.getImsiSIM1();
                    try {
                        imeiSIM2 = telephonyInfo.getImsiSIM2();
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
                try {
                    app_version_code = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Any exception in these lines falls to the outer catch, which fails the task with
                // the generic sign-in error.
                String userLanguage = SelectQueries.getSetting(context, Settings.USERLANGUAGE);
                deviceLaungage = Locale.getDefault().getLanguage();
                deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
                userLaungage_byte = userLanguage.getBytes("UTF-8");

                // -1 marks a code that was not read, and it is sent as -1.
                int simMcc1 = -1, simMnc1 = -1;
                int simMcc2 = -1, simMnc2 = -1;
                int networkMcc = -1, networkMnc = -1;

                try {

                    TelephonyManager telephonyManager;
                    SubscriptionManager localSubscriptionManager = null;
                    // On API 22 and up, the first active subscription fills slot 1 and every later
                    // entry overwrites slot 2, so with three subscriptions slot 2 holds the third.
                    // The network MCC and MNC stay -1 on this path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        localSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            List localList = localSubscriptionManager.getActiveSubscriptionInfoList();
                            if (localList != null) {
                                for (int i = 0; i < localList.size(); i++) {
                                    Log.d(TAG, "subscriptionInfo = " + localList.get(i));
                                    if (i == 0) {
                                        simMcc1 = ((SubscriptionInfo) localList.get(i)).getMcc();
                                        simMnc1 = ((SubscriptionInfo) localList.get(i)).getMnc();
                                    } else {
                                        simMcc2 = ((SubscriptionInfo) localList.get(i)).getMcc();
                                        simMnc2 = ((SubscriptionInfo) localList.get(i)).getMnc();
                                        Log.d(TAG, ((SubscriptionInfo) localList.get(i)).getSubscriptionId() + "");
                                    }
                                }
                            }
                        }
                    } else {
                        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        String simOperator = telephonyManager.getSimOperator();
                        if (!(simOperator == null) && !"".equals(simOperator)) {
                            // Parsing as int drops leading zeros. For example, "40405" gives an
                            // MCC of 404 and an MNC of 5.
                            simMcc1 = Integer.parseInt(simOperator.substring(0, 3));
                            simMnc1 = Integer.parseInt(simOperator.substring(3));
                        }
                        String networkOperator = telephonyManager.getNetworkOperator();
                        if (!TextUtils.isEmpty(networkOperator)) {
                            networkMcc = Integer.parseInt(networkOperator.substring(0, 3));
                            networkMnc = Integer.parseInt(networkOperator.substring(3));
                        }
                    }

                    // Only stored when the SIM details were read without error.
                    try {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // The SIM country ISO is uppercased before it is saved, so "in" becomes
                        // "IN"; this value is what country_code holds in the request.
                        countryCode = tm.getSimCountryIso().toUpperCase();

                        InsertQueries.setSetting(ActivityGroup.this, Settings.COUNTRY_CODE, countryCode);

                        try {
                            app_version_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                            InsertQueries.setSetting(ActivityGroup.this, Settings.APPVERSIONCODE, app_version_code);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                URL url;

                // A new registration goes to register_new; both renew modes go to add-to-device.
                if (!isRenewVoucher && !justRenew)
                    url = new URL(Constants.serverUrl() + "/device/register_new");
                else
                    url = new URL(Constants.serverUrl() + "/device/add-to-device");


                // The connection is a POST with a JSON body and no caching, and it needs output
                // enabled to send the payload.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject jsonObjReq = new JSONObject();

                String manufacturer = "";
                String motherboard = "";
                String brand = "";
                manufacturer = Build.MANUFACTURER + "";
                motherboard = Build.BOARD + "";
                brand = Build.BRAND + "";

                // The new-registration payload combines the intent extras, the fields from
                // setTelephony, the stored device id and token, build details and the SIM codes
                // gathered above.
                if (!isRenewVoucher && !justRenew) {
                    jsonObjReq
                            .put("email", userId)
                            .put("voucher_code", "")
                            .put("group_name", key)
                            .put("contact", mobile)
                            .put("alt_contact", truMobile)
                            .put("city", city)
                            .put("imei", imeiSIM1)
                            .put("imei2", imeiSIM2)
                            .put("serial_no", serialNmbr)
                            .put("device_name", deviceName)
                            .put("first_name", "User")
                            .put("last_name", "")
                            .put("device_id", SelectQueries.getSetting(ActivityGroup.this, Settings.DEVICE_ID))
                            .put("fcm_token", SelectQueries.getSetting(ActivityGroup.this, Settings.TOKEN))
                            .put("mcc", mcc)
                            .put("mnc", mnc)
                            .put("manufacturer", manufacturer)
                            .put("motherboard", motherboard)
                            .put("brand", brand)
                            .put("sim_iso", simIso)
                            .put("mac_id", macAddress)
                            .put("email_verify", emailVerify)
                            .put("communication_email", cemail)
                            .put("country_code", countryCode)
                            .put("networkMcc", networkMcc)
                            .put("networkMnc", networkMnc)
                            .put("user_language", Base64.encodeToString(userLaungage_byte, Base64.DEFAULT))
                            .put("device_language", Base64.encodeToString(deviceLaungage_byte, Base64.DEFAULT))
                            .put("lang_encoded", true)
                            .put("mcc1", simMcc1)
                            .put("mnc1", simMnc1)
                            .put("mcc2", simMcc2)
                            .put("mnc2", simMnc2)
                            .put("country_code", SelectQueries.getSetting(context, Settings.COUNTRY_CODE))
                            .put("app_version_code", app_version_code)
                            .put("install_type", SelectQueries.getSetting(context, Settings.APPVERSIONNAME));

                    if (isExisting) {
                        jsonObjReq.put("exiting_user", "1");
                    } else {
                        jsonObjReq.put("exiting_user", "0");
                    }

                    // This branch is reached only when the register_new URL was built, so
                    // version_code is added alongside app_version_code here.
                    if (url.toString().equals(Constants.serverUrl() + "/device/register_new")) {
                        jsonObjReq.put("version_code", app_version_code);
                    }
                } else {
                    // Renewing needs only the stored device id and the typed group code.
                    jsonObjReq
                            .put("device_id", SelectQueries.getSetting(ActivityGroup.this, Settings.DEVICE_ID))
                            .put("group_name", key);
                }

                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.writeBytes(jsonObjReq.toString());
                printout.flush();
                printout.close();

                // Only a 200 response has its body read. Any other status is turned into a message
                // by Commons.getWSErrors, and the task returns false.
                int responseCode = conn.getResponseCode();
                StringBuffer sb = new StringBuffer();
                String line = "";
                boolean registered = false;
                if (responseCode == 200) {

                    // Reading response from input Stream
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    in.close();

                    jsonObj = new JSONObject(sb.toString());
                    String msg = jsonObj.optString("msg");
                    String status = jsonObj.optString("status");
                    // On success for a new registration, the response JSON goes to AppSettings and
                    // the profile fields are saved, with the email taken again from the "user"
                    // extra. On the renew paths nothing is stored, but registered still becomes
                    // true.
                    if ("success".equals(status)) {
                        try {
                            if (!isRenewVoucher && !justRenew) {
                                AppSettings.insertJson(ActivityGroup.this, jsonObj, true);
                                InsertQueries.setSetting(ActivityGroup.this, Settings.FIRST_NAME, fullName);
                                InsertQueries.setSetting(ActivityGroup.this, Settings.CONTACT, mobile);
                                InsertQueries.setSetting(ActivityGroup.this, Settings.ALTERNATE_CONTACT, truMobile);
                                InsertQueries.setSetting(ActivityGroup.this, Settings.CITY_COUNTRY, city);
                                InsertQueries.setSetting(ActivityGroup.this, Settings.EMAIL_ID, getIntent().getStringExtra("user"));
                                InsertQueries.setSetting(ActivityGroup.this, Settings.COMMUNICATION_EMAIL, cemail);
                            }
                            registered = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg = getString(R.string.error_register_json);
                        }
                    } else {
                        // For a non-success status, the server's msg text is shown to the user.
                        errorMsg = msg;
                    }
                } else {
                    errorMsg = Commons.getWSErrors(context, responseCode);
                }
                // The connection is only disconnected on paths that get here; an exception skips
                // straight to the catch.
                conn.disconnect();
                return registered;
            } catch (Exception e) {
                errorMsg = context.getResources().getString(R.string.error_while_signing_in);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The progress view is hidden first on both outcomes, so the form is back before an
            // error is shown on it.
            showProgress(false);
            if (success == true) {
                Analytics.analyticsData(context, "join_now_success");
                // Only justRenew leads to the dashboard with a toast. A new registration, and a
                // renewVoucher without justRenew, open AdminActivity with ADMIN set to "register".
                // Both clear the task, so Back cannot return here.
                if (justRenew) {
                    Intent intent = new Intent(ActivityGroup.this, DirectCustomDashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Toast.makeText(ActivityGroup.this, R.string.device_added_to_group_successfully, Toast.LENGTH_SHORT).show();
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(ActivityGroup.this, AdminActivity.class);
                    intent.putExtra("ADMIN", "register");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                // The error text is added to the analytics event name, and it is also set on the
                // code field, which then takes focus.
                Analytics.analyticsData(context, "join_now_error-" + errorMsg);
                mActivationCode.setError(errorMsg);
                mActivationCode.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task restores the form so the user can try again.
            showProgress(false);
        }
    }

    /**
     * True only for exactly 15 characters: a 15-character string passes and a 14-character one
     * fails.
     */
    private boolean isActivationCodeValid(String email) {
        return email.length() == 15;
    }

    /**
     * True for one or more ASCII letters or digits: "abc123" passes, while "ab-1" and "" fail.
     */
    public static boolean isValidateKey(String key) {
        String PATTERN = "^[0-9a-zA-Z]+$";
        return key.matches(PATTERN);
    }

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

}
