/*
 * Collects an email address or a digits-only phone number, sends it to the server's device login
 * endpoint together with SIM, carrier, device model and app version details, and then opens an
 * existing-user screen, a dashboard or a payment screen. onCreate reads routing and payment extras
 * from the launching intent and starts the image slider. attemptLogin checks the entry and gates
 * the request on READ_PHONE_STATE, either directly, through a custom prompt, or through
 * onRequestPermissionsResult. Each of those paths stores the device account names, shows the
 * progress view and runs a StartTask, whose onPostExecute picks the next screen from the server
 * status and the stored extras.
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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.EmailValidator;
import mobi.dallario.InstaMojoActivity;
import mobi.dallario.LDRService;
import mobi.dallario.Logger;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.MyService;
import mobi.dallario.PayPalPaymentActivity;
import mobi.dallario.PaytmPaymentActivity;
import mobi.dallario.R;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.googlepay.GoogleInAppPaymentActivity;
import mobi.dallario.internetTask.GetPaymentMethodsTask;
import mobi.dallario.samsungpay.activity.SamsungInAppPaymentActivity;
import mobi.dallario.samsungpay.adapter.PaymentAdapter;

import org.json.JSONObject;

/**
 * The next button's handler is attemptLogin(View). Its View parameter matches the signature of a
 * layout onClick handler, and no method in this class calls it.
 */
public class ActivityStartV2 extends AppCompatActivity {

    private static final int MY_READ_PHONE_STATE = 3;
    private static final int MY_GET_ACCOUNTS = 1;
    private static final String TAG = "ActivityStartUpdated";
    ProductVo vo;
    String query_id = "";
    String itemId = "";
    // Identifier for a permission request
    private static final int GET_MY_LOCATION = 2;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult. A
     * result that arrives with any other code is not handled, and the super call is skipped too.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;
    private int permissionDenialCount = 0;
    private String buttonText;


    private final static Pattern EMAIL_PATTERN = Pattern
            .compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    String[] StringArray;
    ArrayList<String> SampleArrayList;
    String strPromoStatus;
    String promoCode;
    String sku;

    private static ViewPager mPager;
    /**
     * The slider index is static, so it is shared by every instance of this screen and keeps its
     * value across recreation. The slider then resumes from the last index instead of page 0.
     */
    private static int currentPage;
    /**
     * Delay in milliseconds, passed to postDelayed before the login task is started in
     * attemptLogin and in the permission prompt.
     */
    private static int SPLASH_TIME_OUT = 100;
    private ArrayList<Integer> ImagesArray = new ArrayList<Integer>();
    String str_productVo;
    AutoCompleteTextView email;
    String possibleEmail;
    private View mProgressView;
    private View mLinearView;
    private View mImgView;
    /**
     * Non-null while a StartTask is pending. attemptLogin and its delayed runnable return early
     * while it is set. onPostExecute and onCancelled reset it to null.
     */
    private StartTask mAuthTask = null;
    private Timer swipeTimer;
    String passThroughParam;
    Button button_next;
    TextView txt_getStarted;
    TextView txt_privacy;
    /**
     * These routing markers are copied from intent extras in onCreate and compared ignoring case
     * against fixed words such as autoXsetup or newUser. A missing extra leaves the field null,
     * which fails every comparison and falls to the default route.
     */
    private String checkUser = "";
    private String fastScan = "";
    private String cleaner = "";
    private String autoXsetup = "";
    private String cleaner_autoX = "";
    private String cleaner_autox_setup = "";
    private String backup_autoX = "";

    /**
     * The entry captured by attemptLogin. The permission callback and the custom prompt also pass
     * this field to StartTask, so they rely on attemptLogin having set it first.
     */
    String emailString;
    TextView txt_setEmail;
    Context context;
    EmailValidator emailValidator;

    /**
     * Filled from the buttontxt fields of a successful login response on the background thread. A
     * missing key gives an empty string through optString.
     */
    String btn1,btn2,btn3;
    String subtxt1,subtxt2,subtxt3;
    String jsonStr;
    /**
     * Parsed from the jsonObject extra. When non-null it selects the payment method in
     * onPostExecute and is forwarded again as a string.
     */
    JSONObject json;
    Pattern pattern;
    /**
     * Upper-cased SIM country code, set in doInBackground. It stays empty if the lookup throws,
     * and is sent that way.
     */
    String countryCode = "";
    private String deviceLaungage = "";
    byte[] userLaungage_byte;
    byte[] deviceLaungage_byte;
    /**
     * Package version code read in doInBackground and sent with the login. It stays 0 if the
     * package lookup fails.
     */
    int app_version_code = 0;
    PaymentAdapter mPaymentAdapter;

    /**
     * Device accounts, loaded by GetAccountsName from AccountManager.getAccounts.
     */
    Account[] account;
    ArrayAdapter<String> arrayAdapter;
    Boolean dialog;
    /**
     * Both URLs come from the Url and redirectUrl extras and are only forwarded to the web payment
     * screen.
     */
    private String redirectedUrl;


    private String url;
    /**
     * open dialog flag
     */
    boolean dialogOpen = false;
    /**
     * The custom permission prompt. It is dismissed and cleared in onStop and when the permission
     * is granted, so a non-null value means the prompt may still be on screen.
     */
    AlertDialog permissionDialog;

    /**
     * Reads the launching intent and starts MyService. It also starts LDRService when no LDR
     * message is stored, prefills the email box from settings, and sets the heading by which
     * feature launched the screen. It reads the device id first so that a missing id can schedule
     * the alarm.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_v2);

        // Kept for settings writes, resources and toasts in the callbacks below. It is the base
        // context installed by attachBaseContext, so it carries the wrapping applied there.
        context = getBaseContext();

        button_next = (Button) findViewById(R.id.next);
        txt_getStarted = (TextView) findViewById(R.id.txt_getstarted);
        txt_setEmail = (TextView) findViewById(R.id.txt_emailaddress);
        // A null or empty device id triggers ContextCommons.setAlarm further down.
        String deviceId = SelectQueries.getSetting(ActivityStartV2.this, Settings.DEVICE_ID);


        // set TextView of privacy policy
        txt_privacy = (TextView) findViewById(R.id.privacy);

        SampleArrayList = new ArrayList<String>();

        pattern = Patterns.EMAIL_ADDRESS;
        // Show EXTRAS value if any
        try {
            // Only logs the extras bundle here. The same bundle is forwarded later on the Google
            // in-app route.
            if (getIntent().hasExtra("extras")) {
                Logger.d(TAG, "EXTRAS : " + getIntent().getBundleExtra("extras"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * Get data from intent
         */
        try {

            // The assignments run in order inside one try. An exception part way through, such as
            // a failed cast, leaves every later field unread at its default.
            Intent i = getIntent();
            promoCode = i.getStringExtra("promo_code");
            // A missing promo_code or query_id becomes an empty string so that it can be forwarded
            // later. sku, vo and jsonStr stay null when absent, and onPostExecute uses null to
            // skip each payment route.
            if (promoCode == null) {
                promoCode = "";
            }

            query_id = i.getStringExtra("query_id");
            if (query_id == null) {
                query_id = "";
            }


            sku = i.getStringExtra("sku");

            // The cast throws if the extra holds another type, and the catch below absorbs it.
            vo = (ProductVo) i.getSerializableExtra("ProductVo");
            Log.d(TAG, "in ActivityStartV2 " + vo);

            jsonStr = i.getStringExtra("jsonObject");
            // promo_status is read only when a data bundle exists. Otherwise strPromoStatus stays
            // null and the promo extras are not forwarded.
            if (getIntent().getBundleExtra("data") != null)
                strPromoStatus = getIntent().getBundleExtra("data").getString("promo_status");
            url = getIntent().getStringExtra("Url");
            redirectedUrl = getIntent().getStringExtra("redirectUrl");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A malformed JSON string is caught and leaves json null, which takes the
            // payment-method route out of play.
            if (jsonStr != null)
                json = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        startService(new Intent(this, MyService.class));
        // init needs the pager and indicator views from the layout set above. It also starts the
        // slider timer that onDestroy cancels.
        init();
        email = (AutoCompleteTextView) findViewById(R.id.email);
        emailValidator = new EmailValidator();
        try {
            // Prefills a previously stored email or number. Any failure is ignored and leaves the
            // field as the layout set it.
            String contactsString = SelectQueries.getSetting(ActivityStartV2.this, Settings.EMAIL_ID);
            if (contactsString != null && !contactsString.equals("")) {
                email.setText(contactsString);
            }
        } catch (Exception e) {
        }


        mLinearView = findViewById(R.id.start_layout);
        mProgressView = findViewById(R.id.register_progress);

        mImgView = findViewById(R.id.dallaRio_traC);


        if (deviceId == null || "".equals(deviceId)) {
            ContextCommons.setAlarm(ActivityStartV2.this);
        }

        // autoXsetup reads the same AntivirusActivity extra as fastScan, and cleaner_autoX reads
        // the same xFit_IntroActivity extra as cleaner. The heading uses fastScan, while the
        // post-login routing uses autoXsetup and cleaner_autoX.
        fastScan = getIntent().getStringExtra("AntivirusActivity");
        cleaner = getIntent().getStringExtra("xFit_IntroActivity");
        cleaner_autox_setup = getIntent().getStringExtra("CleanerActivity");
        autoXsetup = getIntent().getStringExtra("AntivirusActivity");
        cleaner_autoX = getIntent().getStringExtra("xFit_IntroActivity");
        checkUser = getIntent().getStringExtra("DirectCustomDashboardActivity");
        backup_autoX = getIntent().getStringExtra("BackupIntroDirectActivity");

        // The heading switches to the autoX text in three cases: fastScan is setAutoX,
        // cleaner_autox_setup is autoXsetup, or backup_autoX is autoXsetup, all compared ignoring
        // case. Anything else, including missing extras, shows the get-started text.
        if (fastScan != null && !fastScan.equalsIgnoreCase("") && fastScan.equalsIgnoreCase("setAutoX")) {
            txt_getStarted.setText(R.string.autoX);
            txt_setEmail.setText(R.string.you_will_get_alerts);
        } else if (cleaner_autox_setup != null && !cleaner_autox_setup.equalsIgnoreCase("")
                && cleaner_autox_setup.equalsIgnoreCase("autoXsetup")) {
            txt_getStarted.setText(R.string.autoX);
            txt_setEmail.setText(R.string.you_will_get_alerts);
        } else if (backup_autoX != null && !backup_autoX.equalsIgnoreCase("")
                && backup_autoX.equalsIgnoreCase("autoXsetup")) {
            txt_getStarted.setText(R.string.autoX);
            txt_setEmail.setText(R.string.you_will_get_alerts);
        } else {
            txt_getStarted.setText(R.string.get_started);
            txt_setEmail.setText(R.string.enter_your_email_address);
        }

        txt_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(DirectCustomDashboardActivity.class.getSimpleName(), "Privacy Policy");
                // Opens the /tos/ page under the configured server URL in whichever app handles
                // ACTION_VIEW.
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.serverUrl() + "/tos/"));
                startActivity(urlIntent);
            }
        });

        try {
            // LDRService starts only when getLatestLDRMsg returns an empty string. A null result
            // fails equalsIgnoreCase and skips the start.
            String ldrMsgString = SelectQueries.getLatestLDRMsg(this);
            if("".equalsIgnoreCase(ldrMsgString)) {
                startService(new Intent(this, LDRService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }





    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context this screen uses, including the one saved in onCreate, derives from this
        // wrapped base, which is built from Commons.getLang of the incoming context.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen view under this class's simple name each time the screen comes to the
        // front.
        Analytics.analyticsData(context, ActivityStartV2.class.getSimpleName());
    }

    /**
     * Returns true only when READ_PHONE_STATE is already granted. Otherwise it starts the system
     * request with REQUEST_ID_MULTIPLE_PERMISSIONS and returns false, and the login then continues
     * from onRequestPermissionsResult, not from the caller.
     */
    public boolean checkAndRequestPermissions() {

        int readPhoneStatePermission = ContextCompat.checkSelfPermission(ActivityStartV2.this, Manifest.permission.READ_PHONE_STATE);

        // The list can hold only READ_PHONE_STATE, so each request carries exactly one permission.
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ActivityStartV2.this, listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing the prompt here keeps its window from staying attached after the screen
        // stops. Nulling it lets the grant callback skip a second dismiss.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The slider Timer runs its own thread and keeps posting page changes until it is
        // cancelled here.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // The map is seeded with READ_PHONE_STATE as granted, so if the returned arrays
                // leave it out, the check below treats it as granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for READ_PHONE_STATE
                    if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                            permissionDialog = null;
                        }
                        // These are the same steps as attemptLogin's delayed runnable, run at
                        // once. This path does not check mAuthTask and does not wait
                        // SPLASH_TIME_OUT.
                        GetAccountsName();
                        showProgress(true);
                        Logger.d(TAG, "inside attemptLogin, before StartTask");
                        mAuthTask = new StartTask(emailString);
                        mAuthTask.execute((Void) null);

                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        //shouldShowRequestPermissionRationale will return true
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            // OK asks again through checkAndRequestPermissions and Cancel closes
                            // the screen. Both buttons share this one listener, which tells them
                            // apart by which.
                            showDialogOK(context.getResources().getString(R.string.service_permissions_are_required),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    finish();
                                                    break;
                                            }
                                        }
                                    });
                        }
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        else {
                            // Used once the system will no longer show its own prompt. The dialog
                            // offers the app's settings page or closing the screen.
                            explain(context.getResources().getString(R.string.you_need_to_give));
                        }
                    }
                }
            } else {
                // A denial only shows this toast. If the custom prompt is open it stays up, so its
                // allow button can start the request again.
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
            // The super call is reached only for this request code.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Both buttons get the same listener, which must switch on BUTTON_POSITIVE and BUTTON_NEGATIVE
     * to act.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .create()
                .show();
    }

    /**
     * Yes opens this app's system details page, where the permission can be switched on by hand.
     * Cancel closes the screen. Coming back from settings does not restart the login, because
     * onResume only logs analytics.
     */
    private void explain(String msg) {
        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package-scheme Uri built from this app's package name selects this
                        // app's details page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Prefills the email box with the first Google-type account name when the box is blank. It
     * then offers every device account name that matches EMAIL_PATTERN as an autocomplete
     * suggestion.
     */
    public void setAccount(){
        AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            // Existing text, including the stored email set in onCreate, is left in place.
            if (email.getText().toString().trim().length() == 0) {//Checks for empty email text view
                possibleEmail = accounts[0].name.toString();
                // setText on text view
                email.setText(possibleEmail);
            }
        }
        // Collecting into a HashSet drops duplicate names, and the suggestion order follows the
        // set's iteration order, not the account order.
        Account[] accounts1 = AccountManager.get(this).getAccounts();
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts1) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet));
        email.setAdapter(adapter);
    }
    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgress(final boolean show) {
        // Showing takes effect at once. Hiding is posted one second later on a Handler bound to
        // the calling thread's Looper, so the spinner stays up briefly after the next screen
        // starts. If creating that Handler throws, the catch applies the change at once.
        Log.d(TAG, "inside showProgress" + show);

        if (show) {
            changeProgress(show);
        } else {
            try {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        changeProgress(show);
                    }
                }, 1000);

            } catch (Exception e) {
                e.printStackTrace();
                changeProgress(show);
            }
        }
    }

    /**
     * Sets visibility before each fade and again in onAnimationEnd, so the end state holds even if
     * an animation is cut short. When showing, the form and logo are hidden immediately, so their
     * fade-out is not seen, and the spinner fades to full alpha. When hiding, the form fades back
     * to alpha 1 and the spinner fades out, then becomes GONE.
     */
    private void changeProgress(final boolean show) {
        Log.d(TAG, "inside changeProgress" + show);
        try {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // System default short animation length in milliseconds, used for both fades.
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                // The logo gets only a visibility change, with no alpha animation.
                mLinearView.setVisibility(show ? View.GONE : View.VISIBLE);
                mImgView.setVisibility(show ? View.GONE : View.VISIBLE);
                mLinearView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLinearView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mLinearView.setVisibility(show ? View.GONE : View.VISIBLE);
                mImgView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the tap, then checks the entry and starts the login. An all-digit entry of three or
     * more characters counts as a phone number and skips the email check. For example, 123 passes,
     * while 12 falls through to EmailValidator. An empty entry shows the required-field error.
     */
    public void attemptLogin(View view) {
        Logger.d(TAG, "inside attemptLogin");
        // The event name is the class name, an underscore and the button label, with
        // _fromGoPremium added when that extra is true.
        if (getIntent().getBooleanExtra("fromGoPremium", false)) {
            buttonText = ActivityStartV2.class.getSimpleName() + "_" + button_next.getText().toString() + "_fromGoPremium";
        } else {
            buttonText = ActivityStartV2.class.getSimpleName() + "_" + button_next.getText().toString();
        }
        Analytics.buttonEvent(ActivityStartV2.class.getSimpleName(), buttonText);
        // While a task is pending, further taps do nothing beyond the analytics event logged
        // above.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        email.setError(null);

        // Store values at the time of the login attempt.
        emailString = email.getText().toString();

        // focusView is set on every path that sets cancel, so requestFocus below has a target.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailString)) {
            email.setError(getString(R.string.error_field_required));
            focusView = email;
            cancel = true;
        } else if (emailString != null && !"".equalsIgnoreCase(emailString)
                && emailString.matches("[0-9]+") && emailString.length() > 2) {
            // a numeric entry is accepted as a phone number
        } else if (!isEmailValid(emailString)) {
            email.setError(getString(R.string.error_invalid_email));
            focusView = email;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            // When the permission is missing, the custom prompt is shown instead of the system
            // request. Reaching the next branch means the permission was just found granted, so
            // checkAndRequestPermissions returns true there.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //ask permission and show popup
                showPermissionDialog();

            } else if (checkAndRequestPermissions()) {
                // Starts the task after SPLASH_TIME_OUT milliseconds on the main thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again because two taps inside the delay both find mAuthTask null
                        // and both schedule this runnable. Only the first one to run starts a
                        // task.
                        if (mAuthTask != null) {
                            return;
                        }
                        // Call get accounts here
                        GetAccountsName();
                        // The account list is stored before the progress view appears and the task
                        // starts.
                        showProgress(true);
                        mAuthTask = new StartTask(emailString);
                        mAuthTask.execute((Void) null);
                    }
                }, SPLASH_TIME_OUT);

            }

        }
    }


    /**
     * EmailValidator decides what counts as an address.
     */
    private boolean isEmailValid(String email) {
        return emailValidator.validate(email);
    }

    /**
     * Drops the repeated maker name, comparing without regard to case. Maker maker with model X1
     * gives Maker X1, and maker maker with model maker X1 gives Maker X1, from capitalize of the
     * model alone.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character. Null or empty input gives an empty string, and a
     * string that already starts upper-case comes back unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Fills the slider from Constants.SLIDER_IMAGES and attaches the circle indicator. It then
     * starts a Timer that, after 3000 ms and every 3000 ms after that, posts a page advance to the
     * Handler created here on the main thread.
     */
    private void init() {
        Log.d(TAG, "inside init");

        // Appends to ImagesArray, which onCreate fills once through this method.
        for (int i = 0; i < Constants.SLIDER_IMAGES.length; i++) {
            ImagesArray.add(Constants.SLIDER_IMAGES[i]);
        }
        mPager = (ViewPager) findViewById(R.id.pager);

        mPager.setAdapter(new SlidingImage_Adapter(ActivityStartV2.this, ImagesArray));


        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(mPager);

        // The indicator radius is 5 dp in pixels, for example 10 px at density 2.0.
        final float density = getResources().getDisplayMetrics().density;

        //Set circle indicator radius
        indicator.setRadius(5 * density);

        // auto scroll every 3 seconds
        final Handler handler = new Handler();
        // Shows currentPage, then increments it, wrapping to 0 when it reaches
        // Constants.NUM_PAGES. With NUM_PAGES 3 the pages go 0, 1, 2, 0.
        final Runnable Update = new Runnable() {
            public void run() {
                // The wrap is checked before showing, so the index passed to setCurrentItem stays
                // below NUM_PAGES.
                if (currentPage == Constants.NUM_PAGES) {
                    currentPage = 0;
                }
                mPager.setCurrentItem(currentPage++, true);
            }
        };

        // TimerTask runs off the main thread, so it only posts Update to the Handler, and the
        // pager is touched on the main thread.
        swipeTimer = new Timer();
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
                // The page after the shown one is written back into the shared index, so
                // auto-scroll continues from wherever the pager is, including after a manual swipe.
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
     * Shows the thanks dialog, 800 by 800 pixels, on a transparent window. Its OK button opens the
     * dashboard with NEW_TASK and CLEAR_TOP and closes this screen.
     */
    public void showSuccessDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View promptView = getLayoutInflater().inflate(R.layout.custom_thanks_dilog, null);
        alertDialog.setView(promptView);
        final AlertDialog dialog = alertDialog.create();
        // The size is in pixels, so its physical size depends on screen density.
        dialog.getWindow().setLayout(800, 800);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button button = (Button) promptView.findViewById(R.id.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The dashboard route matches the one in onPostExecute. Only cleaner_autoX equal
                // to cleaner_autoX adds the ActivityStartUpdated extra set to newUser.
                if (autoXsetup != null && !autoXsetup.equalsIgnoreCase("")
                        && autoXsetup.equalsIgnoreCase("autoXsetup")) {
                    Intent i = new Intent(ActivityStartV2.this, DirectCustomDashboardActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else if (cleaner_autoX != null && !cleaner_autoX.equalsIgnoreCase("")
                        && cleaner_autoX.equalsIgnoreCase("cleaner_autoX")) {
                    Intent mainin = new Intent(ActivityStartV2.this, DirectCustomDashboardActivity.class);
                    mainin.putExtra("ActivityStartUpdated", "newUser");
                    mainin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainin);
                    finish();
                } else {
                    Intent i = new Intent(ActivityStartV2.this, DirectCustomDashboardActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }
        });

        dialog.show();
    }

    public void GetAccountsName() {

        try {
            account = AccountManager.get(ActivityStartV2.this).getAccounts();
        } catch (SecurityException e) {
        }

        // Clearing first keeps names from an earlier call out of the stored list.
        SampleArrayList.clear();
        for (Account account : account) {
            if (pattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                SampleArrayList.add(possibleEmail);

                // The setting is rewritten after each match, so its last value holds every match.
                // With no match it is not written and any earlier value remains.
                StringArray = SampleArrayList.toArray(new String[SampleArrayList.size()]);
                InsertQueries.setSetting(context, Settings.USER_ACCOUNT_INFO, Arrays.toString(StringArray));
            }
        }
    }

    /**
     * Builds the custom permission prompt and keeps it in permissionDialog so that onStop and the
     * grant callback can dismiss it.
     */
    public void showPermissionDialog() {

        final Button btn1, btn2;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityStartV2.this);
        View promptView = getLayoutInflater().inflate(R.layout.phone_manager_permission, null);
        alertDialog.setView(promptView);
        // Created from the builder here so the window can be sized and made transparent before
        // show.
        permissionDialog = alertDialog.create();
        permissionDialog.getWindow().setLayout(800, 800);
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        btn1 = (Button) promptView.findViewById(R.id.mivac_later);
        btn2 = (Button) promptView.findViewById(R.id.btn_allow_access);

        // The allow button triggers the system request. If the permission is already granted, the
        // task starts after SPLASH_TIME_OUT. Otherwise the login continues in
        // onRequestPermissionsResult.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogOpen = true;
                // The runnable started here does not check mAuthTask, unlike the one in
                // attemptLogin.
                if (checkAndRequestPermissions()) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Call get accounts here
                            GetAccountsName();
                            showProgress(true);
                            mAuthTask = new StartTask(emailString);
                            mAuthTask.execute((Void) null);
                        }
                    }, SPLASH_TIME_OUT);
                }
            }
        });
        permissionDialog.show();
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class StartTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The entry captured when the task was created. Later edits to the text box do not change
         * this run.
         */
        private final String mEmail;
        /**
         * The message shown on the email field when the task fails. doInBackground sets it on
         * every path that returns false.
         */
        private String errorMsg = "";
        /**
         * The response's status string. onPostExecute opens ActivityExistingUser only when it
         * equals success.
         */
        String statusCode = "";

        StartTask(String email) {
            mEmail = email;
        }

        /**
         * Returns true when the server answers 200 with status success, or with the message Not a
         * valid user compared ignoring case. That second case leaves statusCode other than success
         * and leads onPostExecute to the new-user routes. Any other reply, a non-200 code, no
         * network or a thrown exception returns false with errorMsg set.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.d(TAG, "inside doInBackground");

            // Stays true only if no branch below marks a failure.
            boolean success = true;
            try {
                if (ContextCommons.isNetworkAvailable(ActivityStartV2.this)) {

                    String imei = "";
                    String imei2 = "";
                    try {
                        // The SIM values returned by getImsiSIM1 and getImsiSIM2 are sent under
                        // the imei and imei2 keys. If the lookup throws, both stay empty strings.
                        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(ActivityStartV2.this);
                        imei = telephonyInfo.getImsiSIM1(); //primary sim
                        imei2 = telephonyInfo.getImsiSIM2(); //secondary sim
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Opens a POST with a JSON body to /device/login under Constants.serverUrl().
                    // Nothing is sent until the output stream is written below.
                    URL url = new URL(Constants.serverUrl() + "/device/login");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");

                    SelectQueries.getSetting(ActivityStartV2.this, Settings.USER_ACCOUNT_INFO).equals(SelectQueries.getSetting(ActivityStartV2.this, Settings.EMAIL_ID));

                    deviceLaungage = Locale.getDefault().getDisplayLanguage();

                    /**DEVICE MODEL**/
                    String modelName = getDeviceName();
                    Logger.d(TAG, modelName);
                    // The model name is stored on each attempt, whether or not the login succeeds.
                    InsertQueries.setSetting(context, Settings.DEVICE_MODEL, modelName);

                    // -1 marks any MCC or MNC that could not be read and is sent as is.
                    int mcc = -1;
                    int mnc = -1;
                    int mcc2 = -1;
                    int mnc2 = -1;
                    int networkMcc = -1;
                    int networkMnc = -1;

                    try {
                        // getting the Country code
                        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        try {
                            // Any exception here is swallowed and countryCode keeps its previous
                            // value, which starts empty.
                            countryCode = tel.getSimCountryIso().toUpperCase();
                            InsertQueries.setSetting(context, Settings.COUNTRY_CODE, countryCode);
                        } catch (Exception e) {

                        }
                        try {
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            app_version_code = pInfo.versionCode;
                            InsertQueries.setSetting(ActivityStartV2.this, Settings.APPVERSIONCODE, app_version_code);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        String networkOperator;
                        // From API 22, the SIM pairs come from the active subscriptions, and the
                        // network MCC and MNC are not read, so they stay -1. Older versions read
                        // the SIM operator and the network operator instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                            // MCC/MNC for sim1 and sim2
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                List<SubscriptionInfo> subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoList();
                                if (subscriptionInfo != null) {
                                    for (int i = 0; i < subscriptionInfo.size(); i++) {
                                        Log.d(TAG, "subscriptionInfo = " + subscriptionInfo.get(i));
                                        if (i == 0) {
                                            mcc = subscriptionInfo.get(i).getMcc();
                                            mnc = subscriptionInfo.get(i).getMnc();
                                        } else {
                                            mcc2 = subscriptionInfo.get(i).getMcc();
                                            mnc2 = subscriptionInfo.get(i).getMnc();
                                        }
                                    }

                                }
                            }
                        } else {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            networkOperator = telephonyManager.getSimOperator();
                            // Without a SIM operator string both values stay -1.
                            if (networkOperator == null || "".equals(networkOperator)) {
                                mcc = -1;
                                mnc = -1;
                            } else {
                                // An operator string is a 3-digit MCC followed by a 2- or 3-digit
                                // MNC. 310260 splits into 310 and 260, and 40410 into 404 and 10.
                                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                                mnc = Integer.parseInt(networkOperator.substring(3));
                            }

                            // getting the connected network MCC and MNC
                            networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
                            if (TextUtils.isEmpty(networkOperator)) {
                                networkMcc = -1;
                                networkMnc = -1;
                            } else {
                                // The network operator uses the same split. An empty string leaves
                                // both values at -1.
                                networkMcc = Integer.parseInt(networkOperator.substring(0, 3));
                                networkMnc = Integer.parseInt(networkOperator.substring(3));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // username is the entry as typed, an email or a digit string. device_id is
                    // read from settings at send time. Putting the same key again replaces its
                    // value in JSONObject.
                    JSONObject param = new JSONObject();
                    param.put("username", mEmail)
                            .put("device_id", SelectQueries.getSetting(ActivityStartV2.this, Settings.DEVICE_ID))
                            .put("action", "validate")
                            .put("imei", imei)
                            .put("imei2", imei2)
                            .put("country_code", countryCode)
                            .put("networkMcc", networkMcc)
                            .put("networkMnc", networkMnc)
                            .put("mnc", mnc)
                            .put("mcc", mcc)
                            .put("mcc2", mcc2)
                            .put("mnc2", mnc2)
                            .put("networkMnc", networkMnc)
                            .put("networkMcc", networkMcc)
                            .put("app_version_code", app_version_code);

                    try {
                    // Writing and closing the body sends the request. getResponseCode then waits
                    // for the reply.
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(param.toString());
                    wr.flush();
                    wr.close();
                    Logger.d(TAG, "inside doInBackground , before calling https://app.vendor-site.example/device/login");
                    int statCode = connection.getResponseCode();
                    Logger.d(TAG, "inside doInBackground , statCode=" + statCode);
                    StringBuffer buffer = new StringBuffer();
                    String responseCode = "";
                    // Only a 200 reply is read and parsed. Other codes are turned into a message
                    // by Commons.getWSErrors.
                    if (statCode == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                        }
                        reader.close();
                        JSONObject res = new JSONObject(buffer.toString());
                        // optString returns an empty string for a missing key, so a reply without
                        // status gives an empty statusCode.
                        responseCode = res.optString("status");
                        String message = res.optString("message");

                        btn1 = res.optString("buttontxt1");
                        btn2 = res.optString("buttontxt2");
                        btn3 = res.optString("buttontxt3");

                        subtxt1 = res.optString("buttontxt1_sub");
                        subtxt2 = res.optString("buttontxt2_sub");
                        subtxt3 = res.optString("buttontxt3_sub");

                        statusCode = responseCode;
                        // For example, status success gives true, while status failed with message
                        // Blocked gives false and errorMsg Blocked.
                        if ("Not a valid user".equalsIgnoreCase(message) ||
                                "success".equals(responseCode)) {
                            success = true;
                        } else {
                            errorMsg = message;
                            success = false;
                        }
                    } else {
                        errorMsg = Commons.getWSErrors(context, statCode);
                        success = false;
                    }

                    } finally {
                        // The connection is released whether the exchange succeeds or throws.
                        connection.disconnect();
                    }
                } else {
                    // Without a network, no request is made and this message is shown on the email
                    // field.
                    errorMsg = context.getResources().getString(R.string.internet_connection_unavailable);
                    success = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any thrown failure ends here with a generic sign-in error, including a malformed
                // JSON body in a 200 reply.
                errorMsg = context.getResources().getString(R.string.error_while_signing_in);
                success = false;
            }
            return success;

        }

        /**
         * Runs on the main thread. It clears mAuthTask first so that a new tap can start another
         * task, and logs the result to Answers. On success it stores the entry and picks the next
         * screen. On failure it shows errorMsg on the email field.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            try {

                // The login event's method string carries the stored device id.
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Activity start = " + SelectQueries.getSetting(ActivityStartV2.this, Settings.DEVICE_ID))
                        .putSuccess(success));

                if (success) {
                    // EMAIL_ID is written unconditionally first. A digits-only entry is then also
                    // stored as CONTACT, so after any success EMAIL_ID holds the entry either way.
                    InsertQueries.setSetting(ActivityStartV2.this, Settings.EMAIL_ID, mEmail);

                    if (emailString != null && !"".equalsIgnoreCase(emailString)
                            && emailString.matches("[0-9]+")) {
                        InsertQueries.setSetting(ActivityStartV2.this, Settings.CONTACT, mEmail);
                    } else {
                        InsertQueries.setSetting(ActivityStartV2.this, Settings.EMAIL_ID, mEmail);
                    }
                    // Status success opens ActivityExistingUser with the entry as the user extra.
                    // This screen is not finished and stays in the back stack.
                    if ("success".equals(statusCode)) {
                        Intent intent = new Intent(ActivityStartV2.this, ActivityExistingUser.class);
                        intent.putExtra("user", mEmail);
                        startActivity(intent);
                        showProgress(false);

                    } else if (checkUser != null && !checkUser.equalsIgnoreCase("")
                            && checkUser.equalsIgnoreCase("newUser")) {
                        // A newUser marker goes straight to the dashboard after a toast. The autoX
                        // markers only decide whether the newUser extra is added.
                        Toast.makeText(getApplicationContext(), R.string.your_email_is_registered, Toast.LENGTH_LONG).show();
                        showProgress(false);

                        // Each dashboard route clears the stack above it and closes this screen.
                        if (autoXsetup != null && !autoXsetup.equalsIgnoreCase("")
                                && autoXsetup.equalsIgnoreCase("autoXsetup")) {
                            Intent i = new Intent(ActivityStartV2.this, DirectCustomDashboardActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                            showProgress(false);
                        } else if (cleaner_autoX != null && !cleaner_autoX.equalsIgnoreCase("")
                                && cleaner_autoX.equalsIgnoreCase("cleaner_autoX")) {
                            Intent mainin = new Intent(ActivityStartV2.this, DirectCustomDashboardActivity.class);
                            mainin.putExtra("ActivityStartUpdated", "newUser");
                            mainin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainin);
                            finish();
                            showProgress(false);
                        } else {
                            Intent i = new Intent(ActivityStartV2.this, DirectCustomDashboardActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                            showProgress(false);
                        }
                    } else {
                        // The routes below replace this intent. Where a route matches none of its
                        // cases, this empty intent is the one passed on.
                        Intent i = new Intent();
                        /**
                         * When user registering first time.
                         */
                        if (json != null || sku != null || vo != null) {
                            /**
                             * redirect user after successfull
                             */
                            String method = null;
                            // A payment route is taken when any of sku, json or vo arrived in the
                            // intent. sku is checked first, then json, then vo, so an sku
                            // overrides the other two. The Google route also forwards the extras
                            // bundle and google_array.
                            if (sku != null) {
                                i = new Intent(ActivityStartV2.this, GoogleInAppPaymentActivity.class);
                                i.putExtra("sku", sku);
                                Logger.d(TAG, "EXTRAS : " + getIntent().getBundleExtra("extras"));
                                i.putExtra("extras", getIntent().getBundleExtra("extras"));
                                i.putExtra("google_array", getIntent().getStringExtra("google_array"));
                                Log.d(TAG, "***sku from mail scrn:" + sku);
                            } else if (json != null) {

                                try {
                                    // A missing method key gives an empty string, which matches
                                    // none of the names below.
                                    method = json.optString("method", "");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                /**
                                 * insta mojo integrated as payment method
                                 */
                                if ("INSTA".equalsIgnoreCase(method)) {
                                    i = new Intent(ActivityStartV2.this, InstaMojoActivity.class);

                                } else if ("CCAVENUE".equalsIgnoreCase(method)) {
                                    // CCAVENUE opens PaymentOptionsActivity with the stored email
                                    // as the billing email.
                                    i = new Intent(ActivityStartV2.this, PaymentOptionsActivity.class);
                                    i.putExtra("billing_email", SelectQueries.getSetting(ActivityStartV2.this, Settings.EMAIL_ID));

                                } else if ("PAYTM".equalsIgnoreCase(method)) {
                                    i = new Intent(ActivityStartV2.this, PaytmPaymentActivity.class);

                                } else if ("PAYPAL".equalsIgnoreCase(method)) {
                                    i = new Intent(ActivityStartV2.this, PayPalPaymentActivity.class);
                                } else if ("google_inapp".equalsIgnoreCase(method)) {
                                    i = new Intent(ActivityStartV2.this, GoogleInAppPaymentActivity.class);
                                } else if ("web".equalsIgnoreCase(method)) {
                                    // The web route forwards the renewal flags, both URLs and the
                                    // incoming user extra.
                                    i = new Intent(ActivityStartV2.this, PaymentWebviewActivity.class);
                                    i.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
                                    i.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
                                    i.putExtra("Url", url);
                                    i.putExtra("redirectUrl", redirectedUrl);
                                    i.putExtra("user", getIntent().getStringExtra("user"));
                                }

                                // Promo values are forwarded only when promo_status was success,
                                // ignoring case. A null status skips them.
                                if ("success".equalsIgnoreCase(strPromoStatus)) {

                                    if (promoCode == null) {
                                        promoCode = "";
                                    }

                                    if (query_id == null) {
                                        query_id = "";
                                    }

                                    i.putExtra("promo_code", promoCode);
                                    i.putExtra("query_id", query_id);
                                }

                                // Inside this branch json is non-null, so the payment_btn_clicked
                                // event is logged on every json route, with currency, amount,
                                // method, promo values and voucher_text.
                                if (json != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("currency", json.optString("currency"));
                                    bundle.putSerializable("amount", json.optString("amount"));
                                    bundle.putSerializable("payment_method", method);
                                    bundle.putSerializable("promo_code", promoCode);
                                    bundle.putSerializable("promo_status", strPromoStatus);
                                    bundle.putSerializable("query_id", query_id);
                                    bundle.putSerializable("payment_text", json.optString("voucher_text"));
                                    Analytics.analyticsData(ActivityStartV2.this, "payment_btn_clicked", bundle);
                                }


                            } else if (vo != null) {
                                // The Samsung route passes the product list and the ProductVo
                                // object.
                                i = new Intent(ActivityStartV2.this, SamsungInAppPaymentActivity.class);
                                i.putExtra("ProductIds", "consumable,non-consumable,ARS");
                                i.putExtra("ProductVo", vo);
                            }
                            // justRenew takes precedence over renewVoucher. isExisting defaults to
                            // true for a voucher renewal and to false for a new user.
                            if (getIntent().getBooleanExtra("justRenew", false)) {
                                // Renewal by an existing user
                                i.putExtra("justRenew", true);
                                i.putExtra("isExisting", true);
                            } else if (getIntent().getBooleanExtra("renewVoucher", false)) {
                                // User wants to enter a Renewal Voucher
                                i.putExtra("renewVoucher", true);
                                i.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", true));
                            } else {
                                // When user is New
                                i.putExtra("fullName", "User");
                                // A new user's details come from stored settings, with the full
                                // name fixed as User.
                                i.putExtra("mobile", SelectQueries.getSetting(ActivityStartV2.this, Settings.CONTACT));
                                i.putExtra("truMobile", SelectQueries.getSetting(ActivityStartV2.this, Settings.ALTERNATE_CONTACT));
                                i.putExtra("city", SelectQueries.getSetting(ActivityStartV2.this, Settings.CITY_COUNTRY));
                                i.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", false));
                                i.putExtra("isFamily", getIntent().getBooleanExtra(
                                        "isFamily", false));
                            }
                            // EMAIL_ID was just written with the entry in this method, so user
                            // carries the entry.
                            i.putExtra("user", SelectQueries.getSetting(ActivityStartV2.this, Settings.EMAIL_ID));

                            if (json != null)
                                i.putExtra("jsonObject", json.toString());

                            i.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));

                            // The network is checked again just before the payment screen opens.
                            // Without it, a toast is shown and the form is shown again.
                            if (ContextCommons.isNetworkAvailable(ActivityStartV2.this)) {

                                startActivity(i);
                            } else {
                                Toast.makeText(ActivityStartV2.this, R.string.internet_unavailable, Toast.LENGTH_LONG).show();
                                showProgress(false);
                            }
                        } else {
                            // With no payment data in the intent, the methods are fetched from the
                            // server. onPreExecute shows the progress view again, and
                            // afterExecution hands a successful result to startPaymentActivity or
                            // shows the message as a toast.
                            new GetPaymentMethodsTask(context) {

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    showProgress(true);
                                }

                                @Override
                                protected void afterExecution(boolean success,
                                                              String msg, final JSONObject json) {

                                    try {
                                        // The flow continues only when the fetch succeeded and
                                        // returned JSON.
                                        if (success && json != null) {
                                            showProgress(false);
                                            Logger.d(TAG, "msg=" + msg + "; json=" + json.toString());

                                            startPaymentActivity(ActivityStartV2.this.context, ActivityStartV2.this.getIntent(), json, false);
                                        } else {
                                            Toast.makeText(ActivityStartV2.this.context, msg,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The progress view is hidden on every outcome, including
                                    // after a caught exception.
                                    showProgress(false);

                                }
                            }.execute();
                        }
                    }
                } else {
                    // The failure message appears as the email field's error, and the form comes
                    // back one second later through showProgress(false).
                    email.setError(errorMsg);
                    email.requestFocus();
                    showProgress(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while routing brings the form back rather than leaving the spinner
                // up.
                showProgress(false);
            }
        }

        /**
         * A cancelled task skips onPostExecute, so the pending marker is cleared and the form
         * restored here.
         */
        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }

}
