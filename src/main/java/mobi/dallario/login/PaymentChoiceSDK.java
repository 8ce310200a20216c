/*
 * Shows a payment-plan choice screen whose gateway buttons, header texts and promo area are filled
 * from a JSON response. That response either arrives in the launching intent under
 * "paymentOptions" or is fetched with GetPaymentMethodsTask. applyPaymentOptions parses it into
 * responseJSON and turns it into up to four gateway WebView buttons plus an optional more-options
 * button, keeping the query_id that later promo requests and payment launches send back. A finger
 * lift on any button reaches onClick, which picks the next activity from the tag
 * applyPaymentOptions attached and forwards plan, promo and renewal extras. The free basic plan
 * link registers the user through setTelephony and TrialVoucherTask, and a timer-driven image
 * slider runs until onDestroy cancels its timer.
 */
package mobi.dallario.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import mobi.dallario.AdminActivity;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.HelpNewListActivity;
import mobi.dallario.InstaMojoActivity;
import mobi.dallario.Logger;
import mobi.dallario.MyContextWrapper;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentChoiceSDK extends AppCompatActivity {
    private static final String TAG = PaymentChoiceSDK.class.getSimpleName();
    ProgressDialog dialog;
    /**
     * btn1 to btn4 carry gateway options whose tags are JSONObjects, while btn5 carries the
     * more-options button whose tag is a plain String action; onClick relies on this difference
     * when it casts the tag.
     */
    WebView btn1, btn2, btn3, btn4, btn5, topTextWebView, bottomTextWebView;
    /**
     * Last parsed payment response; it stays null until onCreate or applyPaymentOptions parses
     * one, and onClick reads promo_status and user_text from it.
     */
    JSONObject responseJSON;
    private JSONArray paymentChoiceArray;
    private boolean isRenewVoucher = false, justRenew = false, isExisting = false;
    private String email = "", imei = "";
    Context context;
    private LinearLayout layoutVoucher, layoutProgress, layoutInitial, layoutDiscount, layoutFinal, layoutApplied;
    private TextView discountTxt, initialTxt, finalTxt, progress_txt, freebasicPlan, redemptionVoucher;
    private String networkOperator = "";
    private String serialNo = "";
    private String voucher_txt = "";
    private String amount = "";
    private String currency = "";
    private String merchant_id = "";
    /**
     * Taken from the response and sent back with promo code requests, then forwarded as an extra
     * when a promo has succeeded.
     */
    private String query_id = "";
    private String phone = "";
    Button btnApply;
    private EditText code;
    private LinearLayout promoQue;
    String from;
    String payment_msg, promoCode;
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    /**
     * Request code matched in onRequestPermissionsResult, where a single granted result leads
     * straight to setTelephony.
     */
    private static final int MY_GET_ACCOUNTS = 1;
    private LinearLayout linear_refrel_code;
    private TextView txt_refrel_code, payment_hdr_msg, txt_need_help;
    private EditText editText_refrel_code;
    private String string_ref_code;
    String mcc = "";
    String mnc = "";
    private TextView error_msg;
    String msg, initial_amt = "", discount = "", final_amount = "", btnText;
    static String packageName = "";

    boolean emailVerify;
    private ArrayList<Integer> ImagesArray = new ArrayList<>();
    /**
     * Static, so mPager and currentPage are shared by every instance of this activity; currentPage
     * holds the next page the timer will show, not the page on screen.
     */
    private static ViewPager mPager;
    private static int currentPage = 0;
    private JSONArray googleInAppArray;
    /**
     * Kept as a field so onDestroy can cancel it.
     */
    private Timer swipeTimer;


    /**
     * Binds the views, starts the slider, reads intent extras and SIM data, wires every listener,
     * and then either renders options passed in the intent or fetches them over the network.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_choice_sdk_v2);
        Log.d(TAG, "inside onCreate");
        context = this;
        packageName = getApplicationContext().getPackageName();
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        msg = context.getResources().getString(R.string.error_applying_promo_code);
        btn5 = (WebView) findViewById(R.id.btn5);
        btn4 = (WebView) findViewById(R.id.btn4);
        btn3 = (WebView) findViewById(R.id.btn3);
        btn2 = (WebView) findViewById(R.id.btn2);
        btn1 = (WebView) findViewById(R.id.btn1);
        topTextWebView = (WebView) findViewById(R.id.top_text);
        bottomTextWebView = (WebView) findViewById(R.id.bottom_text);
        freebasicPlan = (TextView) findViewById(R.id.linkId);
        redemptionVoucher = (TextView) findViewById(R.id.txt_actCode);
        txt_refrel_code = (TextView) findViewById(R.id.txt_refrel_code);
        linear_refrel_code = (LinearLayout) findViewById(R.id.linear_refrel_code);
        editText_refrel_code = (EditText) findViewById(R.id.edit_refrel_code);
        txt_need_help = (TextView) findViewById(R.id.txt_need_help);
        // One client is shared by all seven WebViews; after each load it makes the view's
        // background transparent so the layout behind the HTML shows through.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        };
        btn1.setWebViewClient(webViewClient);
        btn2.setWebViewClient(webViewClient);
        btn3.setWebViewClient(webViewClient);
        btn4.setWebViewClient(webViewClient);
        btn5.setWebViewClient(webViewClient);

        topTextWebView.setWebViewClient(webViewClient);
        bottomTextWebView.setWebViewClient(webViewClient);

        // A finger lift on any of the five button WebViews is turned into a call to onClick(View);
        // returning false still lets the WebView receive the event itself.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //handle the touch here
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        onClick(view);
                        break;
                }
                return false;
            }
        };
        btn1.setOnTouchListener(touchListener);
        btn2.setOnTouchListener(touchListener);
        btn3.setOnTouchListener(touchListener);
        btn4.setOnTouchListener(touchListener);
        btn5.setOnTouchListener(touchListener);


        initialTxt = (TextView) findViewById(R.id.initial_txt);
        progress_txt = (TextView) findViewById(R.id.progress_txt);
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        layoutVoucher = (LinearLayout) findViewById(R.id.layout_voucher);
        layoutInitial = (LinearLayout) findViewById(R.id.layout_initial);
        layoutDiscount = (LinearLayout) findViewById(R.id.layout_discount);
        layoutFinal = (LinearLayout) findViewById(R.id.layout_final);
        layoutApplied = (LinearLayout) findViewById(R.id.layout_applied);
        initialTxt = (TextView) findViewById(R.id.initial_txt);
        discountTxt = (TextView) findViewById(R.id.discount_txt);
        finalTxt = (TextView) findViewById(R.id.final_txt);
        code = (EditText) findViewById(R.id.voucher);
        btnApply = (Button) findViewById(R.id.ok_voucher);
        promoQue = (LinearLayout) findViewById(R.id.promo_que);


        // The slider uses only constant images, so it can start before any extras or payment data
        // are read.
        initSlider();


        isRenewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
        justRenew = getIntent().getBooleanExtra("justRenew", false);
        email = getIntent().getStringExtra("user");
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        isExisting = getIntent().getBooleanExtra("isExisting", false);
        String mobile = SelectQueries.getSetting(this, Settings.CONTACT);
        if (!TextUtils.isEmpty(mobile)) {
            // CONTACT is stored as a prefix, a hyphen and the number, and phone keeps what follows
            // the first hyphen: "44-12345" gives "12345". With no hyphen, indexOf returns -1,
            // substring(0) runs and the whole value is kept.
            int index = mobile.indexOf("-");
            phone = mobile.substring(index + "-".length());
            Log.d(TAG, "mobile :" + mobile + "  " + phone);
        }
        // Read SIM data only when the phone state permission is granted
        if (ContextCompat.checkSelfPermission(PaymentChoiceSDK.this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager;

            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                imei = TelephonyInfo.getInstance(this).getImsiSIM1();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // getSimOperator returns the country code digits followed by the network code digits,
            // so "12345" splits into mcc "123" and mnc "45".
            networkOperator = telephonyManager.getSimOperator();
            serialNo = ContextCommons.getSerialNumber(context);

            if (networkOperator != null && !"".equals(networkOperator)) {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }

        }

        // The checkbox toggles the voucher entry area only while the progress layout is hidden.
        // When checked, the three price rows come back only if initialTxt already holds a value
        // from displayDiscount; unchecking hides all four layouts.
        CheckBox promo_checklayout = (CheckBox) findViewById(R.id.promo_check);
        promo_checklayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (layoutProgress.getVisibility() == View.GONE) {
                    if (b) {
                        layoutVoucher.setVisibility(View.VISIBLE);
                        if (initialTxt.getText().toString() != null && !initialTxt.getText().toString().equals("")) {
                            layoutInitial.setVisibility(View.VISIBLE);
                            layoutDiscount.setVisibility(View.VISIBLE);
                            layoutFinal.setVisibility(View.VISIBLE);
                        }


                    } else {

                        layoutVoucher.setVisibility(View.GONE);
                        layoutInitial.setVisibility(View.GONE);
                        layoutDiscount.setVisibility(View.GONE);
                        layoutFinal.setVisibility(View.GONE);
                    }
                }

            }
        });


        // A code must be longer than two characters, so "AB" gets an error on the field and "ABC"
        // is sent. The keyboard is hidden first, then the code and the current query_id go to
        // GetPaymentMethodsTask, and a successful reply is rendered again through
        // applyPaymentOptions.
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredCode = code.getText().toString();
                if (!"".equals(enteredCode) && enteredCode.length() > 2) {
                    View vw = getCurrentFocus();
                    if (vw != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                    }

                    promoCode = enteredCode;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("promo_code", promoCode);
                    bundle.putSerializable("query_id", query_id);

                    new GetPaymentMethodsTask(context) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            try {
                                dialog = new ProgressDialog(context);
                                dialog.setMessage("Please wait....");
                                dialog.setCancelable(false);
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void afterExecution(boolean success, String msg, JSONObject response) {
                            try {
                                if (success) {
                                    String promoStatus = response.optString("promo_status");
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("promo_code", promoCode);
                                    bundle.putSerializable("promo_status", promoStatus);

                                    if ("success".equalsIgnoreCase(promoStatus)) {
                                        Analytics.analyticsData(context, "promo_code_apply_success", bundle);
                                    } else {
                                        Analytics.analyticsData(context, "promo_code_apply_failure", bundle);
                                    }

                                    applyPaymentOptions(response.toString());
                                }
                                // Dismissed whether or not the task reported success, so a failed
                                // lookup still clears the progress dialog.
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute(bundle);
                } else {
                    code.setError(context.getResources().getString(R.string.enter_valid_promocode));
                }
            }
        });

        // Reopens promo entry by hiding the applied-discount summary and showing the question and
        // input again.
        findViewById(R.id.edit_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutApplied.setVisibility(View.GONE);
                promoQue.setVisibility(View.VISIBLE);
                layoutVoucher.setVisibility(View.VISIBLE);
            }
        });

        // Options passed in the intent as a String are rendered directly. Only when they are
        // absent or empty is a network fetch made, and it is given an empty Bundle, so no promo
        // code is sent. query_id is read here as well because applyPaymentOptions updates it only
        // when status is "success".
        String paymentOptions = (String) getIntent().getSerializableExtra("paymentOptions");
        if (paymentOptions == null || "".equals(paymentOptions)) {
            new GetPaymentMethodsTask(context) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    try {
                        dialog = new ProgressDialog(context);
                        dialog.setMessage(context.getResources().getString(R.string.please_wait));
                        dialog.setCancelable(false);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void afterExecution(boolean success, String msg, JSONObject response) {
                    try {
                        if (success) {
                            applyPaymentOptions(response.toString());
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute(new Bundle[] {new Bundle()});
        } else {
            try {
                responseJSON = new JSONObject(paymentOptions);
                query_id = responseJSON.optString("query_id");
                applyPaymentOptions(paymentOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        from = getIntent().getStringExtra("from");
        // Callers that pass "basic" hide the free basic plan link.
        if ("basic".equals(from)) {
            freebasicPlan.setVisibility(View.GONE);
        }

        // Saves any typed refrel code first. Without a stored email the user is sent to
        // ActivityStartV2 with the activities above it cleared and this screen finished; otherwise
        // setTelephony starts the registration.
        freebasicPlan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getRefrelCode();
                if (SelectQueries.getSetting(PaymentChoiceSDK.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                    Intent intent = new Intent(PaymentChoiceSDK.this, ActivityStartV2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("DirectCustomDashboardActivity", "");
                    startActivity(intent);
                    finish();
                } else {
                    setTelephony();
                }
            }
        });

        // Opens ActivityTechSupport with isFromPayment set; the analytics event is logged under
        // HelpNewListActivity's simple name.
        txt_need_help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Need help");
                Intent intent = new Intent(PaymentChoiceSDK.this, ActivityTechSupport.class);
                intent.putExtra("isFromPayment", "fromPayment");
                startActivity(intent);


            }
        });

        // Uses the same email gate as the free plan link. A signed-in user goes to ActivityRenew
        // with the renewal flags copied from this activity's own intent and the contact fields
        // left blank.
        redemptionVoucher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (SelectQueries.getSetting(PaymentChoiceSDK.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                    Intent intent = new Intent(PaymentChoiceSDK.this, ActivityStartV2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("DirectCustomDashboardActivity", "");
                    startActivity(intent);
                    finish();
                } else {
                    btnText = redemptionVoucher.getText().toString();
                    Analytics.buttonEvent(PaymentChoiceSDK.class.getSimpleName(), btnText);
                    Intent intent = new Intent(PaymentChoiceSDK.this, ActivityRenew.class);
                    intent.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
                    intent.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
                    intent.putExtra("fullName", SelectQueries.getSetting(PaymentChoiceSDK.this, Settings.FIRST_NAME));
                    intent.putExtra("mobile", "");///contact
                    intent.putExtra("truMobile", ""); //alternate contact
                    intent.putExtra("city", "");
                    intent.putExtra("user", getIntent().getStringExtra("user"));//email
                    intent.putExtra("communicationEmail", "");
                    intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
                    startActivity(intent);
                }
            }
        });


        Log.d(TAG, "exitting onCreate");
        if (Commons.isIdDummy(SelectQueries.getSetting(PaymentChoiceSDK.this, Settings.DEVICE_ID))) {
            txt_refrel_code.setVisibility(View.GONE);
        } else {
            txt_refrel_code.setVisibility(View.GONE);
        }

        // Tapping the referral prompt only reveals the input row; the value is read later by
        // getRefrelCode.
        txt_refrel_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                linear_refrel_code.setVisibility(View.VISIBLE);
            }
        });

        // A referral code saved earlier pre-fills the input and shows its row, so it is sent again
        // on the next navigation.
        String refrelCode = SelectQueries.getSetting(context, Settings.REFREL_CODE);
        if (refrelCode != null && !"".equalsIgnoreCase(refrelCode)) {
            txt_refrel_code.setVisibility(View.GONE);
            linear_refrel_code.setVisibility(View.VISIBLE);
            editText_refrel_code.setText(refrelCode);
        }
    }

    /**
     * Wraps the base context with the language from Commons.getLang, so every resource this screen
     * loads comes from that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    /**
     * Logs a screen view each time the activity returns to the foreground, not only on first
     * creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, PaymentChoiceSDK.class.getSimpleName());
    }

    /**
     * Cancelling stops the timer thread, so no more slider advances are posted to the handler once
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Copies the referral input into string_ref_code and stores it only when it is non-empty, so
     * clearing the field never erases a code saved earlier. Navigation paths call this first so
     * their RefrelCode extra carries the current text.
     */
    private void getRefrelCode() {
        string_ref_code = editText_refrel_code.getText().toString();
        if (string_ref_code != null && !"".equalsIgnoreCase(string_ref_code)) {
            InsertQueries.setSetting(context, Settings.REFREL_CODE, string_ref_code);
        }
    }

    /**
     * Home in a justRenew flow goes to the dashboard and clears the activities above it; any other
     * flow just finishes. The item is still passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getIntent().getBooleanExtra("justRenew", false)) {
                Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Exactly one granted result continues with setTelephony; any denial shows a dialog that
        // leads to the app's system settings page.
        if (requestCode == MY_GET_ACCOUNTS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTelephony();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(getResources().getString(R.string.phone_per));
                alertDialog.setButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Opens this package's application details screen so the
                                // permission can be granted by hand.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                            }
                        });
                alertDialog.show();
            }
        }
    }

    /**
     * Collects profile settings and device data into a list of fourteen strings in a fixed order
     * and hands it to TrialVoucherTask together with the isExisting flag from the intent.
     */
    public void setTelephony() {

        String imeiSIM1 = "";
        String iccidSIM1 = "";
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE, imeiSIM1 and iccidSIM1 both stay "".
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                imeiSIM1 = TelephonyInfo.getInstance(this).getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
            }
            iccidSIM1 = ContextCommons.getSim1SerialNumber(context).simSerialNumber;
        }

        String serialNo = ContextCommons.getSerialNumber(context);
        String model = "" + Build.MODEL + "";
        String first_name = SelectQueries.getSetting(this, Settings.FIRST_NAME);
        String contact = SelectQueries.getSetting(this, Settings.CONTACT);
        String trucaller = SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT);
        String city = SelectQueries.getSetting(this, Settings.CITY_COUNTRY);
        String email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        Boolean isFromFam = getIntent().getBooleanExtra("isExisting", false);
        String communication = SelectQueries.getSetting(this, Settings.COMMUNICATION_EMAIL);

        // Populate the Mobile Country Code and Mobile Network Code
        String networkOperator = telephonyManager.getSimOperator();
        // Overwrites the mcc and mnc fields; if the operator string is empty, the values set in
        // onCreate are kept.
        if (networkOperator != null && !"".equals(networkOperator)) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);
        }
        //Get the Country ISO Code
        String deviceCountry = telephonyManager.getSimCountryIso();

        String userEmail = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        this.email = userEmail;
        Account[] accounts = AccountManager.get(this).getAccounts();
        Set<String> possibleEmails = new HashSet<String>();
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                possibleEmails.add(account.name);
            }
        }
        if (possibleEmails.contains(this.email)) {
            emailVerify = true;
        }


        ArrayList<String> list = new ArrayList<String>();
        list.add(first_name);
        list.add(contact);
        list.add(trucaller);
        list.add(city);
        list.add(email);
        list.add(imeiSIM1);
        list.add(serialNo);
        list.add(model);
        // Country Code and Network Code
        list.add(mcc);
        list.add(mnc);
        // Fixed literal in the eleventh position; the position of each entry is what the receiving
        // task gets.
        list.add("0");
        list.add(deviceCountry);

        // Serialized as the text "true" or "false".
        list.add("" + emailVerify);
        list.add(communication);
        getRefrelCode();

        // Shows a progress dialog while the task runs. Success opens AdminActivity in register
        // mode; failure shows the task's message in a dismissible alert.
        new TrialVoucherTask(this, list, isFromFam) {
            AlertDialog alertDialog = null;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(mContext);
                dialog.setMessage(context.getResources().getString(R.string.please_wait));
                dialog.setCancelable(false);
                dialog.show();

            }

            @Override
            protected void onPostExecute(Boolean flag, String message) {

                try {
                    dialog.dismiss();
                    if (flag) {

                        Intent i = new Intent(PaymentChoiceSDK.this, AdminActivity.class);
                        i.putExtra("ADMIN", "register");
                        // NEW_TASK together with CLEAR_TASK empties the existing back stack, so
                        // pressing back in AdminActivity cannot return here.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    } else {
                        // Show error alert dialog
                        alertDialog = new AlertDialog.Builder(PaymentChoiceSDK.this).create();
                        alertDialog.setMessage(message);
                        alertDialog.setButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Switches the promo area to its applied state, stores the final amount, and fills and shows
     * the initial, discount and final rows that the promo checkbox later restores.
     */
    private void displayDiscount(String initial, String discount, String amount) {
        layoutProgress.setVisibility(View.GONE);
        layoutApplied.setVisibility(View.VISIBLE);
        promoQue.setVisibility(View.GONE);
        code.clearFocus();
        this.amount = amount;
        initialTxt.setText(initial);


        discountTxt.setText(discount);
        finalTxt.setText(amount);


        layoutInitial.setVisibility(View.VISIBLE);
        layoutDiscount.setVisibility(View.VISIBLE);
        layoutFinal.setVisibility(View.VISIBLE);
    }

    /**
     * btn5 is handled separately because its tag is an action String; the other buttons carry the
     * JSONObject of a gateway option.
     */
    public void onClick(View view) {
        Intent intent = new Intent();
        if (((WebView) view).getId() == btn5.getId()) {
            String val = String.valueOf(((WebView) view).getTag());
            Logger.d(TAG, "onClick, btn5, action=" + val);
            // The action picks the next screen; only the sdk and web actions refresh the referral
            // code, so the google and samsung branches forward whatever the last getRefrelCode
            // call stored.
            if ("sdk".equalsIgnoreCase(val)) {
                getRefrelCode();
                intent = new Intent(this, PaymentChoiceSDK.class);
                intent.putExtra("RefrelCode", string_ref_code);
            } else if ("web".equalsIgnoreCase(val)) {
                getRefrelCode();
                intent = new Intent(this, PaymentChoiceWebUpdated.class);
                intent.putExtra("RefrelCode", string_ref_code);
            } else if ("google".equalsIgnoreCase(val)) {
                intent = new Intent(context, GoogleInAppPaymentActivity.class);
                intent.putExtra("RefrelCode", string_ref_code);
                intent.putExtra("paymentOptions", responseJSON.toString());
            } else if ("samsung".equalsIgnoreCase(val)) {
                intent = new Intent(context, SamsungInAppPaymentActivity.class);
                intent.putExtra("RefrelCode", string_ref_code);
                intent.putExtra("ProductIds", "consumable,non-consumable,ARS");
            }
            // Added again after the branch so every btn5 target receives the referral code.
            intent.putExtra("RefrelCode", string_ref_code);
            startActivity(intent);
            // Finishing removes this screen from the back stack once the next one starts.
            finish();
            Logger.d(TAG, "onClick btn5, after startActivity");
            Analytics.analyticsData(this, "more_options_btn_clicked");
            Logger.d(TAG, "onClick btn5, after analytics call");
        } else {
            // This is the option object applyPaymentOptions attached as the tag.
            JSONObject jsonObject = (JSONObject) ((WebView) view).getTag();

            try {
                String method = jsonObject.getString("method");
                String email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
                // With no stored email the user goes to ActivityStartV2 whatever the method, and
                // the extras below are still attached.
                if (email.equalsIgnoreCase("")) {
                    getRefrelCode();
                    intent = new Intent(this, ActivityStartV2.class);
                } else if ("INSTA".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    intent = new Intent(this, InstaMojoActivity.class);
                } else if ("CCAVENUE".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    intent = new Intent(this, PaymentOptionsActivity.class);
                    intent.putExtra("billing_email", SelectQueries.getSetting(this, Settings.EMAIL_ID));
                } else if ("PAYTM".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    intent = new Intent(this, PaytmPaymentActivity.class);
                } else if ("PAYPAL".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    intent = new Intent(this, PayPalPaymentActivity.class);
                } else if ("google_inapp".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    intent = new Intent(this, GoogleInAppPaymentActivity.class);
                    intent.putExtra("google_inapp", googleInAppArray.toString());
                    intent.putExtra("top_text", responseJSON.optString("user_text", ""));
                }

                // Event label of method, currency and amount joined by underscores; method "M",
                // currency "USD" and amount "10" give "M_USD_10".
                btnText = method + "_" + jsonObject.optString("currency") + "_" + jsonObject.optString("amount");
                Analytics.buttonEvent(PaymentChoiceSDK.class.getSimpleName(), btnText);

                // Promo extras are added only when the current response reports promo success;
                // nulls are turned into "" first so the extras are always strings.
                String promoStatus = responseJSON.optString("promo_status");
                // send promocode and query id  for success promo code
                if ("success".equalsIgnoreCase(promoStatus)) {
                    if (promoCode == null) {
                        promoCode = "";
                    }

                    if (query_id == null) {
                        query_id = "";
                    }
                    intent.putExtra("promo_code", promoCode);
                    intent.putExtra("query_id", query_id);
                }

                // The same bundle is logged to analytics and attached as the "data" extra. It is
                // built even when the promo failed, so promo_code may be null or empty there.
                Bundle data = new Bundle();
                data.putString("currency", jsonObject.optString("currency"));
                data.putString("amount", jsonObject.optString("amount"));
                data.putString("payment_method", method);
                data.putString("promo_code", promoCode);
                data.putString("promo_status", promoStatus);
                data.putString("query_id", query_id);
                data.putString("payment_text", jsonObject.optString("voucher_text"));
                intent.putExtra("data", data);

                Analytics.analyticsData(this, "payment_btn_clicked", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Flags are checked in order: justRenew wins over renewVoucher, which wins over the
            // new-user path. isExisting defaults to true in the renewVoucher branch and to false
            // in the new-user branch.
            if (getIntent().getBooleanExtra("justRenew", false)) {
                intent.putExtra("justRenew", true);
                intent.putExtra("isExisting", true);

            } else if (getIntent().getBooleanExtra("renewVoucher", false)) {
                intent.putExtra("renewVoucher", true);
                intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", true));

            } else {
                intent.putExtra("fullName", "User");
                intent.putExtra("mobile", SelectQueries.getSetting(this, Settings.CONTACT));
                intent.putExtra("truMobile", SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT));
                intent.putExtra("city", SelectQueries.getSetting(this, Settings.CITY_COUNTRY));
                intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", false));
                intent.putExtra("isFamily", getIntent().getBooleanExtra("isFamily", false));
            }
            intent.putExtra("user", SelectQueries.getSetting(this, Settings.EMAIL_ID));
            intent.putExtra("jsonObject", jsonObject.toString());
            intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
            // Connectivity is checked last; when it is missing a toast shows and this screen stays
            // open.
            if (!ContextCommons.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.internet_unavailable, Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Only a "success" status updates payment_msg, query_id and both arrays and shows promo_msg.
     * The rendering below runs whatever the status, using arrays kept from an earlier call when
     * this one failed. getJSONArray throws when either array key is missing, which jumps to the
     * catch before the buttons are touched.
     */
    private void applyPaymentOptions(String response) {
        try {
            responseJSON = new JSONObject(response);
            if ("success".equalsIgnoreCase(responseJSON.optString("status"))) {

                payment_msg = responseJSON.optString("msg");
                query_id = responseJSON.optString("query_id");
                paymentChoiceArray = responseJSON.getJSONArray("payment_options");
                googleInAppArray = responseJSON.getJSONArray("google_inapp");
                String message = responseJSON.optString("promo_msg");
                final String promoStatus = responseJSON.optString("promo_status");
                if (!"".equalsIgnoreCase(message)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(message);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK after a rejected promo clears promoCode and the input,
                            // so onClick never forwards a code that failed.
                            if (!"success".equalsIgnoreCase(promoStatus)) {
                                promoCode = "";
                                code.setText("");
                            }
                        }
                    });

                    // A promo_msg equal to this literal, in any letter case, is never shown; every
                    // other non-empty message is.
                    if (message != null && "Please enter valid Promo Code and Query ID".equalsIgnoreCase(message)) {
                        alertDialog.dismiss();
                    } else {
                        alertDialog.show();
                    }
                }
            }

            // Every button is hidden before rendering, so options from an earlier response do not
            // stay on screen.
            btn1.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            btn5.setVisibility(View.GONE);

            // hide_promo equal to 1 hides the promo question; a missing key or any other value
            // shows it.
            if (1 == responseJSON.optInt("hide_promo", 0)) {
                promoQue.setVisibility(View.GONE);
            } else {
                promoQue.setVisibility(View.VISIBLE);
            }

            String top_text = responseJSON.optString("user_text", "");
            String bottom_text = responseJSON.optString("html_text", "");
            String redemption_text = responseJSON.optString("redemption_text", "");
            String basic_plan_text = responseJSON.optString("basic_plan_text", "");
            freebasicPlan.setText(Html.fromHtml(basic_plan_text));
            redemptionVoucher.setText(Html.fromHtml(redemption_text));
            topTextWebView.getSettings().setJavaScriptEnabled(true);
            // JavaScript is enabled and the asset folder is the base URL, so the font URL that
            // getStyledFont inserts can load.
            topTextWebView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(top_text), "text/html", "UTF-8", "");
            bottomTextWebView.getSettings().setJavaScriptEnabled(true);
            bottomTextWebView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(bottom_text), "text/html", "UTF-8", "");
            if (paymentChoiceArray != null) {
                // Only options whose method equals sdk_gateway, ignoring case, become buttons. An
                // empty or missing sdk_gateway matches options whose method is missing or empty.
                String sdkGateway = responseJSON.optString("sdk_gateway", "");
                WebView btn = btn4;
                int count = 0;
                for (int i = 0; i < paymentChoiceArray.length(); i++) {
                    JSONObject jsonObject = paymentChoiceArray.getJSONObject(i);
                    String str = jsonObject.getString("voucher_text");
                    Log.d(TAG, (jsonObject.toString()));
                    // Matches go to btn1 through btn4 in array order, and every match after the
                    // fourth is loaded into btn4 again.
                    if (sdkGateway.equalsIgnoreCase(jsonObject.optString("method"))) {
                        count++;
                        if (count == 1) {
                            btn = btn1;
                        } else if (count == 2) {
                            btn = btn2;
                        } else if (count == 3) {
                            btn = btn3;
                        } else if (count == 4) {
                            btn = btn4;
                        }
                        // The first matched button is stretched to the full width.
                        if (count == 1) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            btn.setLayoutParams(params);
                        }
                        btn.loadDataWithBaseURL("file:///android_asset/", getStyledFont(str), "text/html", "UTF-8", "");
                        btn.setTag(jsonObject);
                        btn.setVisibility(View.VISIBLE);
                    }
                }
                // With exactly one match, btn1 gets new RelativeLayout params of full width and
                // wrapped height; new params carry no layout rules.
                if (count == 1) {
                    btn.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                String moreOptionsButton = responseJSON.optString("sdk_more_options_button");
                String moreOptionsAction = responseJSON.optString("sdk_more_options_action");

                // The more-options button appears only when sdk_more_options_button is non-empty,
                // and its tag is the action string that onClick's btn5 branch reads.
                if (!"".equals(moreOptionsButton)) {
                    WebView btn5 = this.btn5;
                    btn5.loadDataWithBaseURL("file:///android_asset/", getStyledFont(moreOptionsButton), "text/html", "UTF-8", "");
                    btn5.setTag(moreOptionsAction);
                    btn5.setVisibility(View.VISIBLE);
                }
            }

            if (googleInAppArray != null) {
                for (int i = 0; i < googleInAppArray.length(); i++) {
                    JSONObject jsonObject = googleInAppArray.getJSONObject(i);
                    String str = jsonObject.optString("pay_button_text");
                    Log.d(TAG, (jsonObject.toString()));
                    WebView btn5 = this.btn5;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * When this is the only activity in its task, the dashboard is started first so that going
     * back still leaves the app on a screen.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(context, DirectCustomDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
        finish();
    }


    /**
     * Adds a style block that sets an asset font on body and wraps the text in body tags only when
     * they are missing. The checks ignore case: "Pay <b>now</b>" becomes the style plus "<body>Pay
     * <b>now</b></body>", while "<body class=x>" is not counted as an opening tag, so an extra
     * "<body>" is added.
     */
    public static String getStyledFont(String text) {
        boolean flag = false;
        boolean flag1 = false;
        if (!text.toLowerCase().contains("<body>")) {
            flag = true;
        }
        if (!text.toLowerCase().contains("</body")) {
            flag1 = true;
        }
        return "<style type=\"text/css\">@font-face {font-family: CustomFont;"
                + "src: url(\"file:///android_asset/fonts/ROBIUNICODEMAIN_0.ttf\")"
                + "}body {"
                + "font-family: CustomFont;"
                + "font-size: medium;"
                + "text-align: justify;"
                + "}</style>"
                + (flag ? "<body>" : "")
                + text
                + (flag1 ? "</body>" : "");
    }

    /**
     * Fills the pager from the constant image list, attaches the circle indicator with a radius of
     * five density units (10 px at density 2.0), and advances the pager automatically.
     */
    private void initSlider() {

        for (int i = 0; i < Constants.SLIDER_IMAGES.length; i++)
            ImagesArray.add(Constants.SLIDER_IMAGES[i]);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new SlidingImage_Adapter(PaymentChoiceSDK.this, ImagesArray));

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(mPager);

        final float density = getResources().getDisplayMetrics().density;

        indicator.setRadius(5 * density);

        // Auto start of viewpager
        final Handler handler = new Handler();
        // Shows currentPage and then increments it, wrapping to 0 when it reaches NUM_PAGES; with
        // currentPage 2 a tick shows page 2 and leaves 3 for the next tick.
        final Runnable Update = new Runnable() {


            public void run() {
                if (currentPage == Constants.NUM_PAGES) {
                    currentPage = 0;
                }
                mPager.setCurrentItem(currentPage++, true);
            }
        };
        swipeTimer = new Timer();
        // The task runs on the timer's own thread every 3000 ms after a 3000 ms delay, and it only
        // posts Update to a handler created on the main thread, so the pager is changed on the UI
        // thread.
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 3000, 3000);

        // Pager listener over indicator
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            public void onPageScrollStateChanged(int position) {
            }


            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }


            public void onPageSelected(int pos) {
                // A manual swipe resyncs the counter, so auto-advance continues after the page
                // the user chose.
                currentPage = pos + 1;

            }
        });



    }
}
