/*
 * Runs the voucher activation screen for both renewing and newly registering a device, above a
 * rotating image slider. onResume gets READ_PHONE_STATE and then calls setTelephony, which reads
 * the intent extras, SIM, serial and MAC values into fields. onActive checks the typed code and
 * starts UserActivationTask, which reads those same fields on a worker thread and POSTs them as
 * JSON to the renew or register endpoint. On success it stores the server's JSON and the profile
 * values in settings, then opens the next screen in a cleared task; otherwise the error appears on
 * the code field.
 */
package mobi.dallario.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import mobi.dallario.AdminActivity;
import mobi.dallario.Analytics;
import mobi.dallario.AppSettings;
import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

public class ActivityRenew extends AppCompatActivity {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this
     * value.
     */
    private static final int MY_READ_PHONE_STATE =1 ;
    /**
     * Replaced by a fresh task on every valid submit in onActive.
     */
    private UserActivationTask mActivationTask = null;
    /**
     * Set only on the registration path, from the "isExisting" extra, and sent to the server as
     * "exiting_user" "1" or "0".
     */
    boolean isExisting = false;
    private View mProgressView;
    private View mLinearView;
    private String buttonText;
    private String deviceLaungage = "";
    private Button button_exit, button_next;
    /**
     * Static, so it is shared by every instance of this screen; it holds the index the next
     * auto-advance will show.
     */
    private static int currentPage = 0;
    /**
     * renewal picks the endpoint and the payload shape; emailVerify is true only when the stored
     * email equals one of the device's email-like account names.
     */
    boolean renewal, emailVerify;
    EditText mActivationCode;
    Context context;
    /**
     * Filled by setTelephony and read later by the background task, so they stay null until the
     * phone permission has been granted.
     */
    String userId, key, imei, serialNmbr, deviceName, mobile, city, truMobile, simSerialNo;
    String fullName, cemail, email;
    String mcc, mnc, simIso;
    byte[] deviceLaungage_byte, userLaungage_byte;
    private static ViewPager mPager;
    /**
     * Kept so onDestroy can stop the slider's timer thread.
     */
    private Timer swipeTimer;
    String macAddress;
    private ArrayList<Integer> ImagesArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l_activ_sub);
         // Base context used for resources and settings lookups, including from the background
         // task.
         context = getBaseContext();
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("Reew", "renew");
        // The stored email is what gets checked against the device accounts below.
        email = SelectQueries.getSetting(ActivityRenew.this, Settings.EMAIL_ID);
        // Account names go into a set, so repeated names count once; only the membership test
        // below uses them.
        Account[] accounts = AccountManager.get(this).getAccounts();
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) emailSet.add(account.name);
        }
        // emailVerify starts false and is only ever set to true here.
        if (emailSet.contains(email)) {
            emailVerify = true;
        }
        mLinearView = findViewById(R.id.start_layout);
        mProgressView = findViewById(R.id.register_progress);

        button_next = (Button) findViewById(R.id.next);
        button_exit = (Button) findViewById(R.id.back);

        // Builds the slider and starts its timer, which runs until onDestroy cancels it.
        initSlider();
    }
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the language from Commons.getLang, so resources on this
        // screen come from that locale.
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so it no longer posts page changes after the activity is gone.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }

    @Override
    protected void onResume() {

        // Checked on every resume, so once the permission is held setTelephony runs again each
        // time the screen returns to the front.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {

            // When a rationale is due, the request waits until the user taps OK in the dialog; the
            // answer then reaches onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                final AlertDialog alertDialog = new AlertDialog.Builder(ActivityRenew.this).create();
                alertDialog.setMessage(context.getResources().getString(R.string.to_work_properly_this_app));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ActivityRenew.this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_READ_PHONE_STATE);
                    }
                });
                alertDialog.show();


            } else {
                // Asks straight away; the answer arrives in onRequestPermissionsResult, which
                // calls setTelephony when it is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_READ_PHONE_STATE);

            }
        } else {
            setTelephony();
        }
        super.onResume();
        Analytics.analyticsData(context, ActivityRenew.class.getSimpleName());
    }
    /**
     * Also looks up the activation code field, so onActive needs this method to have run first.
     * Each call reads the intent extras again and overwrites the identity fields.
     */
    public void setTelephony()
    {
        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // If this throws, imei keeps its earlier value, which is null on the first call.
            imei = TelephonyInfo.getInstance(this).getImsiSIM1();
        } catch (Exception e) {
            e.printStackTrace();
        }
        serialNmbr = ContextCommons.getSerialNumber(context);

        simSerialNo = ContextCommons.getSim1SerialNumber(context).simSerialNumber;

        deviceName = "" + Build.MODEL;
        mActivationCode = (EditText) findViewById(R.id.code);
        // The renewal path needs only the user id; the registration path also reads the profile
        // extras and the stored communication email.
        renewal = getIntent().getBooleanExtra("renewal", false);
        if (renewal) {
            userId = getIntent().getStringExtra("user");
        } else {
            fullName = getIntent().getStringExtra("fullName");
            mobile = getIntent().getStringExtra("mobile");
            truMobile = getIntent().getStringExtra("truMobile");
            city = getIntent().getStringExtra("city");
            userId = getIntent().getStringExtra("user");
            isExisting = getIntent().getBooleanExtra("isExisting", false);
            cemail = SelectQueries.getSetting(ActivityRenew.this, Settings.COMMUNICATION_EMAIL);
        }

        // The operator string is split after three characters into country and network codes, for
        // example "310260" gives mcc "310" and mnc "260"; an empty or null string leaves both
        // fields unchanged.
        String simOperator = mngr.getSimOperator();
        if (simOperator != null) {
            if (!"".equals(simOperator)) {
                mcc = simOperator.substring(0, 3);
                mnc = simOperator.substring(3);
            }
        }
        simIso = mngr.getSimCountryIso();
        /* get mac address */

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // When Wi-Fi is off it is switched on around the read and off again; in both branches a
        // null address becomes "N.A." and colons are removed, so "aa:bb:cc:dd:ee:ff" becomes
        // "aabbccddeeff".
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            macAddress = (wifiInfo.getMacAddress() == null) ? "N.A." : wifiInfo.getMacAddress();
            macAddress=macAddress.replace(":","");
            wifiManager.setWifiEnabled(false);
        } else {
            macAddress = (wifiInfo.getMacAddress() == null) ? "N.A." : wifiInfo.getMacAddress();
            macAddress=macAddress.replace(":","");
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the phone-state request code is handled; any other code is ignored.
        switch (requestCode) {
            case MY_READ_PHONE_STATE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setTelephony();
                } else {

                    // permission denied

                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // While the permission is still missing, the dialog's OK opens this app's
                        // system settings page, and the next onResume checks again.
                        final AlertDialog alertDialog = new AlertDialog.Builder(ActivityRenew.this).create();
                        alertDialog.setMessage(getString(R.string.phone_per));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
                        });
                        alertDialog.show();
                    }else {
                        // Covers a result that reports denial while the permission is in fact
                        // held, so the telephony fields still get filled.
                        setTelephony();
                    }
                }

                return;
            }
        }
    }

    public void onBack(View v) {
        // The analytics label is built from the button's current, localized text.
        buttonText = "ActivityRenew_" + button_exit.getText().toString();
        Analytics.buttonEvent(ActivityRenew.class.getSimpleName(), buttonText);
        finish();
    }

    /**
     * Swaps the form and the spinner. From API 13 on, it fades alpha over the platform's short
     * animation time and sets the final visibility again when each animation ends; on older
     * versions it only switches visibility.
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
     * Runs three checks in order and stops at the first failure, for example "ABC123" is non-empty
     * and alphanumeric but fails the 15-character check. Only a code passing all three starts the
     * network task.
     */
    public void onActive(View v) {
        buttonText = "ActivityRenew_activate";
        Analytics.buttonEvent(ActivityRenew.class.getSimpleName(), buttonText);
        // Reset errors.
        mActivationCode.setError(null);

        // Store values at the time of the activation attempt.
        key = mActivationCode.getText().toString().trim();

        // cancel and focusView are set together, so focusView is never null when cancel is true.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(key)) {
            mActivationCode.setError(getString(R.string.error_field_required));
            focusView = mActivationCode;
            cancel = true;
        } else if (!isValidateKey(key)) {
            mActivationCode.setError(getString(R.string.error_incorrect_key));
            focusView = mActivationCode;
            cancel = true;
        } else if (!isActivationCodeValid(key)) {
            mActivationCode.setError(getString(R.string.error_incorrect_key));
            focusView = mActivationCode;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt activation and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the activation attempt.
            showProgress(true);
            // A new task is made on each attempt because an AsyncTask instance can only be
            // executed once.
            mActivationTask = new UserActivationTask();
            mActivationTask.execute((Void) null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen but still falls through to the superclass handler.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires exactly 15 characters.
     */
    private boolean isActivationCodeValid(String key) {
        return key.length() == 15;
    }

    /**
     * True only for a non-empty run of ASCII letters and digits, so "ABCDE-12345" fails on the
     * hyphen.
     */
    public static boolean isValidateKey(String key) {
        String regex = "^[0-9a-zA-Z]+$";
        return key.matches(regex);
    }

    private void initSlider() {
        // Copies the image resource ids into the list the slider adapter shows.
        for (int i = 0; i < Constants.SLIDER_IMAGES.length; i++)
            ImagesArray.add(Constants.SLIDER_IMAGES[i]);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new SlidingImage_Adapter(ActivityRenew.this, ImagesArray));

        CirclePageIndicator indicator = (CirclePageIndicator)
                findViewById(R.id.indicator);

        indicator.setViewPager(mPager);
        // A 5 dp radius converted to pixels, for example 10 px at density 2.0.
        indicator.setRadius(5 * getResources().getDisplayMetrics().density);

        // The handler is tied to the main thread, so Update runs where touching views is allowed,
        // while the Timer ticks on its own thread.
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                // Wraps to the first page when the counter reaches NUM_PAGES; with 3 pages it
                // shows 0, 1, 2 and then 0 again.
                if (currentPage == Constants.NUM_PAGES) {
                    currentPage = 0;
                }
                mPager.setCurrentItem(currentPage++, true);
            }
        };
        swipeTimer = new Timer();
        // First advance after 3 seconds, then every 3 seconds.
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 3000, 3000);

        // Pager listener over indicator
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Points currentPage at the page after the one the user swiped to, so
                // auto-advance continues from the visible page.
                currentPage = position + 1;

            }

            @Override
            public void onPageScrolled(int pos, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int pos) {

            }
        });
    }

    /**
     * doInBackground does the network exchange and settings writes off the UI thread;
     * onPostExecute then updates views and navigates based on its Boolean result and errorMsg.
     */
    private class UserActivationTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays 0 if the package lookup below fails.
         */
        int app_version_code = 0;
        private String errorMsg = "";
        String statusCode = "";
        private JSONObject jsonObj;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Without a network it returns early with a localized message and sends no
                // request.
                if (!ContextCommons.isNetworkAvailable(ActivityRenew.this)) {
                    errorMsg = context.getResources().getString(R.string.internet_connection_unavailable);
                    return false;
                }

                // Both language values are sent Base64-encoded with lang_encoded set; if the
                // stored language is null, getBytes throws and the outer catch reports the generic
                // sign-in error.
                String lang=SelectQueries.getSetting(context,Settings.USERLANGUAGE);
                deviceLaungage = Locale.getDefault().getLanguage();
                deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
                userLaungage_byte = lang.getBytes("UTF-8");

                // Defaults used when TelephonyInfo fails; IMEI1 goes only into the registration
                // payload, while renewal sends the imei field read in setTelephony.
                String IMEI1 = "N.A";
                String IMEI2 = "N.A";
                try {
                    TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(ActivityRenew.this);
                    IMEI1 = telephonyInfo.getImsiSIM1();
                    IMEI2 = telephonyInfo.getImsiSIM2();
                } catch (Exception e) {
                    IMEI2 = "N.A";
                }

                URL object;
                // renewal decides which endpoint gets the request.
                if (renewal) {
                    object = new URL(Constants.serverUrl() + "/device/renew");
                } else {
                    object = new URL(Constants.serverUrl() + "/device/register_new");
                }

                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                    app_version_code = pInfo.versionCode;

                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }

                // The request is a JSON POST; the body is written in full before the response code
                // is read.
                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setDoInput(true);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                JSONObject jsonParam = new JSONObject();
                String manufacturer = "" + Build.MANUFACTURER;
                String motherboard = "" + Build.BOARD;
                String brand = "" + Build.BRAND;
                // Renewal sends the voucher with device and SIM identifiers and the stored email;
                // registration also sends the profile fields, FCM token, hardware details, MAC and
                // the email checks.
                if (renewal) {
                    jsonParam.put("voucher_code", key)
                            .put("imei", imei)
                            .put("imei2", IMEI2)
                            .put("serial_no", serialNmbr)
                            .put("mcc", mcc)
                            .put("sim_iso", simIso)
                            .put("user_mail", SelectQueries.getSetting(ActivityRenew.this, Settings.EMAIL_ID))
                            .put("mnc", mnc)
                            .put("user_language", Base64.encodeToString(userLaungage_byte, Base64.DEFAULT))
                            .put("device_language", Base64.encodeToString(deviceLaungage_byte, Base64.DEFAULT))
                            .put("lang_encoded", true);

                } else {

                    // The "email" field takes the user id extra, and the name is always sent as
                    // "User" with an empty last name.
                    jsonParam.put("email", userId)
                            .put("voucher_code", key)
                            .put("contact", mobile)
                            .put("alt_contact", truMobile)
                            .put("city", city)
                            .put("imei", IMEI1)
                            .put("imei2", IMEI2)
                            .put("serial_no", serialNmbr)
                            .put("device_name", deviceName)
                            .put("first_name", "User")
                            .put("last_name", "")
                            .put("device_id", SelectQueries.getSetting(ActivityRenew.this, Settings.DEVICE_ID))
                            .put("fcm_token", SelectQueries.getSetting(ActivityRenew.this, Settings.TOKEN))
                            .put("mcc", mcc)
                            .put("mnc", mnc)
                            .put("manufacturer", manufacturer)
                            .put("motherboard", motherboard)
                            .put("brand", brand)
                            .put("sim_iso", simIso)
                            .put("mac_id", macAddress)
                            .put("email_verify", emailVerify)
                            .put("communication_email", cemail)
                            .put("user_language", Base64.encodeToString(userLaungage_byte, Base64.DEFAULT))
                            .put("device_language", Base64.encodeToString(deviceLaungage_byte, Base64.DEFAULT))
                            .put("lang_encoded", true);

                    if (isExisting) {
                        jsonParam.put("exiting_user", "1");
                    } else {
                        jsonParam.put("exiting_user", "0");
                    }
                }

                // Version code and install type are added on both paths.
                jsonParam.put("version_code", app_version_code);
                jsonParam.put("install_type", (SelectQueries.getSetting(context, Settings.APPVERSIONNAME)));

                // Writing and closing the body before getResponseCode sends the whole request.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(jsonParam.toString());
                wr.flush();
                wr.close();

                int responseCode = con.getResponseCode();
                StringBuffer sb = new StringBuffer();
                boolean result = true;

                // The body is read only for HTTP 200; the reply counts as success only when its
                // "status" is "success".
                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            con.getInputStream(), "utf-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    jsonObj = new JSONObject(sb.toString());

                    String msg = jsonObj.optString("msg");
                    if ("success".equals(jsonObj.optString("status"))) {
                        try {
                            // Server values are stored first; a registration then also saves the
                            // profile fields from this screen, and any failure there turns the
                            // result into the register-JSON error.
                            AppSettings.insertJson(ActivityRenew.this, jsonObj, true);
                            if (!renewal) {
                                InsertQueries.setSetting(ActivityRenew.this, Settings.FIRST_NAME, fullName);
                                InsertQueries.setSetting(ActivityRenew.this, Settings.CONTACT, mobile);
                                InsertQueries.setSetting(ActivityRenew.this, Settings.ALTERNATE_CONTACT, truMobile);
                                InsertQueries.setSetting(ActivityRenew.this, Settings.CITY_COUNTRY, city);
                                InsertQueries.setSetting(ActivityRenew.this, Settings.EMAIL_ID, getIntent().getStringExtra("user"));
                                InsertQueries.setSetting(ActivityRenew.this, Settings.COMMUNICATION_EMAIL, cemail);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg = getString(R.string.error_register_json);
                            result = false;
                        }
                    } else {
                        // When the server's status is not "success", its "msg" text becomes the
                        // error shown to the user.
                        errorMsg = msg;
                        result = false;
                    }

                } else {
                    // Any non-200 code is turned into a message by Commons.getWSErrors.
                    errorMsg = Commons.getWSErrors(context, responseCode);
                    result = false;
                }
                con.disconnect();
                return result;
            } catch (Exception e) {
                errorMsg = context.getResources().getString(R.string.error_while_signing_in);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Runs on the UI thread, so the spinner is hidden first on both the success and the
            // failure path.
            showProgress(false);
            Bundle bundle = new Bundle();
            // The bundle always carries errorMsg, which is empty after a success, for the
            // analytics events below.
            bundle.putSerializable("error_msg", "" + errorMsg);
            if (success) {
                Analytics.analyticsData(context, "ActivityRenew_Voucher_Success");
                // Renewal goes to the dashboard and registration goes to AdminActivity with
                // "ADMIN" set to "register"; both clear the task so back cannot return here.
                if (renewal) {
                    Intent i = new Intent(ActivityRenew.this, DirectCustomDashboardActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(ActivityRenew.this, AdminActivity.class);
                    i.putExtra("ADMIN","register");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
                // The success event is logged after finish() and any exception from it is caught,
                // so logging cannot break the navigation.
                try {
                    Analytics.analyticsData(context, "ActivityRenew_voucher_success", bundle);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // On failure the screen stays open and the message appears on the code field,
                // which gets focus.
                Analytics.analyticsData(context, "ActivityRenew_voucher_error", bundle);
                // Show the error on the activation code field.
                mActivationCode.setError(errorMsg);
                mActivationCode.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {

            // Restores the form if the task is cancelled before it finishes.
            showProgress(false);
        }
    }
}
