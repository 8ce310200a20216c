/*
 * Shows the payment screen. It gets a payment-options response, either from the "paymentOptions"
 * extra or from a GetPaymentMethodsTask fetch, renders it into HTML web views that act as buttons,
 * and sends a tap on to a payment, login, renewal or trial screen. applyPaymentOptions turns a
 * response into screen state. It runs on first load and again after each promo code attempt, and
 * it stores the parsed response, query_id and option arrays that onClick later reads. Button taps
 * reach onClick through one shared touch listener. onClick uses each button's tag, an option JSON
 * object or an action string for btn5, to pick the next activity and its extras, and several paths
 * send a user with no stored email to ActivityStartV2 instead.
 */
package mobi.dallario.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ParseException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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

/**
 * Most fields are filled in onCreate and overwritten by applyPaymentOptions. The dialog field is a
 * single slot that every background task reuses, so each task replaces the previous reference
 * before showing its own progress dialog.
 */
public class PaymentChoiceWebUpdated extends Activity {
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    private static final String TAG = PaymentChoiceWebUpdated.class.getSimpleName();
    /**
     * Used as the request code when asking for READ_PHONE_STATE in the link listener.
     */
    private static final int MY_GET_ACCOUNTS = 1;
    String btnTxt3, redirectUrl, btnTxt4;
    String btnTxt1;
    String btnTxt2;
    private WebView bottomTextWebView;
    private WebView topTextWebView;
    String imei;
    String macAddress;
    Button btnApply;
    private EditText code;
    private TextView link;
    String cemail;
    Context context;
    String promoCode;
    String mcc = "";
    String mnc = "";
    String simIso;
    private TextView finalTxt, discountTxt, initialTxt;
    private LinearLayout layoutProgress, layoutVoucher, layoutInitial, layoutDiscount, layoutFinal, layoutApplied;
    /**
     * Starts as an empty object, so the toString and optString calls in onClick work before any
     * response is applied. It is replaced on every applyPaymentOptions call.
     */
    private JSONObject responseJSON = new JSONObject();
    private View mLinearView;
    private View mJunoLinear;
    private View mProgressView;
    private WebView btn1, btn2, btn3, btn4, btn5;
    private TextView txt_actCode, txt_need_help, progress_txt, payment_hdr_msg, freebasicPlan, redemptionVoucher;
    private TextView error_msg;
    private EditText editText_refrel_code;
    private LinearLayout linear_refrel_code;
    private String from;
    private String string_ref_code;
    private TextView txt_refrel_code;
    private LinearLayout promoQue;
    /**
     * Assigned only when a response has status "success"; its matching entries become the tags of
     * btn1 to btn4.
     */
    private JSONArray paymentChoiceArray;
    /**
     * Forwarded as a string extra to the in-app payment activities in onClick.
     */
    private JSONArray googleInAppArray;
    String payment_msg;
    /**
     * Identifier that comes with a response and is sent back with a promo request; it stays empty
     * until a response supplies one.
     */
    String query_id = "";

    //slider
    private static ViewPager mPager;
    /**
     * Both pager fields are static, so every instance of this activity shares them, and the latest
     * initSlider call decides which pager mPager points to.
     */
    private static int currentPage = 0;
    private ArrayList<Integer> ImagesArray = new ArrayList<Integer>();
    /**
     * Created in initSlider and cancelled in onDestroy.
     */
    private Timer swipeTimer;
    String initial_amt = "", discount = "", final_amount = "";
    String btnText;
    private String junoMonthly;
    private String junoDaily;
    private String junoRedirect;
    String linkText;
    JSONObject jsonObj;
    Intent intent;
    ProgressDialog dialog;
    String email;
    String planDetails;
    String msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_choice_web_updated);
        // getBaseContext returns the context that attachBaseContext handed to super, which is the
        // language-wrapped one, so strings read through this field follow the chosen app language.
        context = PaymentChoiceWebUpdated.this.getBaseContext();
        Logger.d(TAG, "inside Oncreate");

        AppsFlyerLib.getInstance().sendDeepLinkData(this);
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
        mLinearView = findViewById(R.id.start_layout);
        mJunoLinear = findViewById(R.id.juno_linear);
        mProgressView = findViewById(R.id.register_progress);
        link = (TextView) findViewById(R.id.linkId);

        txt_refrel_code = (TextView) findViewById(R.id.txt_refrel_code);
        linear_refrel_code = (LinearLayout) findViewById(R.id.linear_refrel_code);

        btn1 = (WebView) findViewById(R.id.btn1);
        btn2 = (WebView) findViewById(R.id.btn2);
        btn5 = (WebView) findViewById(R.id.btn5);
        btn4 = (WebView) findViewById(R.id.btn4);
        btn3 = (WebView) findViewById(R.id.btn3);
        topTextWebView = (WebView) findViewById(R.id.top_text);
        bottomTextWebView = (WebView) findViewById(R.id.bottom_text);

        txt_actCode = (TextView) findViewById(R.id.txt_actCode);
        // freebasicPlan and link are the same TextView (R.id.linkId). Text set on freebasicPlan in
        // applyPaymentOptions appears on the view whose click starts the trial flow below.
        freebasicPlan = (TextView) findViewById(R.id.linkId);
        // Likewise, redemptionVoucher and txt_actCode are the same view, R.id.txt_actCode.
        redemptionVoucher = (TextView) findViewById(R.id.txt_actCode);
        editText_refrel_code = (EditText) findViewById(R.id.edit_refrel_code);
        txt_need_help = (TextView) findViewById(R.id.txt_need_help);

        initSlider();

        WebViewClient mWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each load so the HTML content is drawn over the layout's own
                // background instead of the web view's default fill.
                view.setBackgroundColor(Color.TRANSPARENT);

            }
        };

        // Transparent background for the button web views
        btn1.setWebViewClient(mWebViewClient);
        btn2.setWebViewClient(mWebViewClient);
        btn3.setWebViewClient(mWebViewClient);
        btn4.setWebViewClient(mWebViewClient);
        btn5.setWebViewClient(mWebViewClient);

        // Transparent background for the text web views
        topTextWebView.setWebViewClient(mWebViewClient);
        bottomTextWebView.setWebViewClient(mWebViewClient);

        // Web views handle clicks themselves, so taps are detected from the raw touch stream. A
        // finger lift on any of the five buttons calls this activity's onClick with that view.
        View.OnTouchListener juno1TouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Fires on every ACTION_UP, including one that ends a drag across the
                        // button.
                        onClick(v);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                // Returning false leaves the event unconsumed, so the web view still receives and
                // handles the touch.
                return false;

            }
        };

        btn1.setOnTouchListener(juno1TouchListener);
        btn2.setOnTouchListener(juno1TouchListener);
        btn3.setOnTouchListener(juno1TouchListener);
        btn4.setOnTouchListener(juno1TouchListener);
        btn5.setOnTouchListener(juno1TouchListener);

        from = getIntent().getStringExtra("from");
        // A caller that passes from="basic" hides the free basic plan link.
        if ("basic".equals(from)) {
            link.setVisibility(View.GONE);

        }

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without READ_PHONE_STATE the tap only brings up the permission prompt. This
                // listener reaches setTelephony only when the permission is already granted at the
                // moment of the tap.
                if (ContextCompat.checkSelfPermission(PaymentChoiceWebUpdated.this,
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PaymentChoiceWebUpdated.this, new String[]{Manifest.permission
                            .READ_PHONE_STATE}, MY_GET_ACCOUNTS);
                } else {
                    // An empty stored email means no signed-in user. The user is sent to
                    // ActivityStartV2 and this screen closes instead of requesting a trial.
                    if (SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                        Intent intent = new Intent(PaymentChoiceWebUpdated.this, ActivityStartV2.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("DirectCustomDashboardActivity", "");
                        startActivity(intent);
                        finish();
                    } else {
                        setTelephony();
                    }
                }

            }
        });
        // A caller that already holds a response passes it as a string extra, which avoids a
        // network fetch. The "web" action of btn5 relaunches this activity this way.
        String payment = (String) getIntent().getSerializableExtra("paymentOptions");
        Logger.d(TAG, "paymentOptions" + payment);

        if (payment != null && !"".equals(payment)) {
            try {
                responseJSON = new JSONObject(payment);
                // applyPaymentOptions also reads query_id, but only for a "success" status.
                // Reading it here keeps it for any response that parses.
                query_id = responseJSON.optString("query_id");
                applyPaymentOptions(payment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no response passed in, one is fetched using an empty request bundle, under a
            // progress dialog that cannot be cancelled.
            final GetPaymentMethodsTask task = new GetPaymentMethodsTask(context) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    try {
                        PaymentChoiceWebUpdated.this.dialog = new ProgressDialog(PaymentChoiceWebUpdated.this);
                        PaymentChoiceWebUpdated.this.dialog.setMessage("Please wait....");
                        PaymentChoiceWebUpdated.this.dialog.setCancelable(false);
                        PaymentChoiceWebUpdated.this.dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void afterExecution(boolean success, String c, JSONObject json) {
                    try {
                        if (success) {
                            // On failure nothing is applied and only the dialog is dismissed, so
                            // the buttons keep their layout defaults.
                            applyPaymentOptions(json.toString());
                        }
                        PaymentChoiceWebUpdated.this.dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            task.execute(new Bundle());
        }

        CheckBox checkBox = (CheckBox) this.findViewById(R.id.promo_check);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The checkbox is ignored while layoutProgress is visible, so the voucher rows
                // cannot be toggled during progress.
                if (layoutProgress.getVisibility() == View.GONE) {

                    if (isChecked) {
                        layoutVoucher.setVisibility(View.VISIBLE);
                        // The amount rows appear only once initialTxt holds text. With it empty,
                        // checking the box reveals just the voucher entry.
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

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String enteredCode = code.getText().toString();
                Logger.d(TAG, "click on btnApply , promo=" + enteredCode);
                // A code needs at least three characters: "AB" gets the field error, while "ABC"
                // is sent.
                if (!("".equals(enteredCode)) && enteredCode.length() > 2) {
                    // Hides the soft keyboard before the progress dialog appears.
                    View view2 = getCurrentFocus();
                    if (view2 != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    }
                    promoCode = enteredCode;

                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("promo_code", promoCode);
                    // Sending query_id with the code ties the promo request to the options
                    // response currently shown.
                    bundle.putSerializable("query_id", query_id);
                    final GetPaymentMethodsTask task = new GetPaymentMethodsTask(context) {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            try {
                                PaymentChoiceWebUpdated.this.dialog = new ProgressDialog(PaymentChoiceWebUpdated.this);
                                PaymentChoiceWebUpdated.this.dialog.setMessage("Please wait....");
                                PaymentChoiceWebUpdated.this.dialog.setCancelable(false);
                                PaymentChoiceWebUpdated.this.dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void afterExecution(boolean success, String c, JSONObject json) {
                            try {
                                if (success) {
                                    String promoStatus = json.optString("promo_status");
                                    Bundle data = new Bundle();
                                    data.putSerializable("promo_code", promoCode);
                                    data.putSerializable("promo_status", promoStatus);
                                    // Any promo_status other than "success", including a missing
                                    // one, is logged as a failure.
                                    if ("success".equalsIgnoreCase(promoStatus)) {
                                        Analytics.analyticsData(PaymentChoiceWebUpdated.this.context, "promo_code_apply_success", data);

                                    } else {
                                        Analytics.analyticsData(PaymentChoiceWebUpdated.this.context, "promo_code_apply_failure", data);
                                    }

                                    // The promo response replaces the shown options, so the
                                    // buttons and texts are rebuilt from it.
                                    applyPaymentOptions(json.toString());
                                }
                                PaymentChoiceWebUpdated.this.dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    task.execute(bundle);
                } else {
                    code.setError(context.getResources().getString(R.string.enter_valid_promocode));
                }

            }
        });

        // Uses the same login gate as the trial link. With an email stored, it opens ActivityRenew
        // carrying this screen's renewal flags and the stored first name.
        redemptionVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                    Intent intent = new Intent(PaymentChoiceWebUpdated.this, ActivityStartV2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("DirectCustomDashboardActivity", "");
                    startActivity(intent);
                    finish();
                } else {
                    btnText = redemptionVoucher.getText().toString();
                    // The analytics label uses PaymentChoiceSDK's class name, as the other button
                    // events in this class do.
                    Analytics.buttonEvent(PaymentChoiceSDK.class.getSimpleName(), btnText);
                    Intent intent = new Intent(PaymentChoiceWebUpdated.this, ActivityRenew.class);
                    intent.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
                    intent.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
                    intent.putExtra("fullName", SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.FIRST_NAME));
                    intent.putExtra("mobile", "");
                    intent.putExtra("truMobile", "");
                    intent.putExtra("city", "");
                    intent.putExtra("user", getIntent().getStringExtra("user"));
                    intent.putExtra("communicationEmail", "");
                    intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
                    startActivity(intent);
                }
            }
        });
        Log.d(TAG, "exitting onCreate");
        // Both branches hide the referral prompt; only the stored-code check below shows the
        // referral row.
        if (Commons.isIdDummy(SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.DEVICE_ID))) {
            txt_refrel_code.setVisibility(View.GONE);
        } else {
            txt_refrel_code.setVisibility(View.GONE);
        }

        txt_refrel_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linear_refrel_code.setVisibility(View.VISIBLE);
            }
        });

        String refCode = SelectQueries.getSetting(context, Settings.REFREL_CODE);
        // A saved referral code is prefilled and its row shown, so getRefrelCode stores it again
        // on the next payment tap.
        if (refCode != null && !"".equalsIgnoreCase(refCode)) {
            txt_refrel_code.setVisibility(View.GONE);
            linear_refrel_code.setVisibility(View.VISIBLE);
            editText_refrel_code.setText(refCode);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from Commons.getLang before the activity uses
        // it, so layouts and strings load in that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.analyticsData(context, "PaymentChoiceWeb");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the slider timer's background thread from posting page changes after the activity
        // is destroyed.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }

    /**
     * Crossfades between the main layout and the progress view. On API 13 and later, visibility is
     * set at once and set again when each alpha animation ends, so the final state holds even
     * after a quick reversed call. Older versions just switch visibility.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // When this is the only activity in its task, going back would leave the app, so the
        // dashboard is started first.
        if (isTaskRoot()) {
            Intent intent = new Intent(context, DirectCustomDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Collects profile settings and device and SIM identifiers, then runs TrialVoucherTask. On
     * success the task stack is replaced by ActivityThankuUpdated; otherwise the returned message
     * is shown as a toast. Returns silently when READ_PHONE_STATE is not granted.
     */
    public void setTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String imsiMain = "";
        try {
            // If reading the SIM fails, imsiMain stays an empty string and the request still goes
            // ahead.
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(PaymentChoiceWebUpdated.this);
            imsiMain = telephonyInfo.getImsiSIM1();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String serial = ContextCommons.getSerialNumber(context);
        String model = Build.MODEL + "";
        String fname = SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.FIRST_NAME);
        String phone = SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.CONTACT);
        String bypassId = SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.ALTERNATE_CONTACT);
        String cityName = SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.CITY_COUNTRY);
        String email = SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.EMAIL_ID);
        Boolean isExisting = getIntent().getBooleanExtra("isExisting", false);
        String communicationEmail = SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.COMMUNICATION_EMAIL);

        String simOperator = telephonyManager.getSimOperator();
        String simMcc;
        String simMnc;
        // The SIM operator code is the three MCC digits followed by the MNC, so "40445" splits
        // into MCC "404" and MNC "45". An empty or null value gives empty strings for both.
        if (simOperator != null && !"".equals(simOperator)) {
            simMcc = simOperator.substring(0, 3);
            simMnc = simOperator.substring(3);
        } else {
            simMcc = "";
            simMnc = "";
        }
        String simCountryIso = telephonyManager.getSimCountryIso();
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        String macAddress;

        // When Wi-Fi is off, it is switched on for the read and switched off again, so Wi-Fi ends
        // in the state it started in.
        if (!wifiMan.isWifiEnabled()) {
            wifiMan.setWifiEnabled(true);
            // A null MAC becomes "N.A.", and colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes
            // "aabbccddeeff".
            macAddress = (wifiInf.getMacAddress() == null) ? "N.A." : wifiInf.getMacAddress();
            macAddress = macAddress.replace(":", "");
            wifiMan.setWifiEnabled(false);
        } else {
            macAddress = (wifiInf.getMacAddress() == null) ? "N.A." : wifiInf.getMacAddress();
            macAddress = macAddress.replace(":", "");
        }

        this.email = SelectQueries.getSetting(this, Settings.EMAIL_ID);

        Account[] acc = AccountManager.get(PaymentChoiceWebUpdated.this).getAccounts();
        Set<String> emailIds = new HashSet<>();
        for (Account account : acc) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                emailIds.add(account.name);
            }
        }

        // The list has no keys, so this order is the only thing that identifies each of the 13
        // values to TrialVoucherTask. Keep the order when adding or removing entries.
        ArrayList<String> dataList = new ArrayList<>();
        dataList.add(fname);
        dataList.add(phone);
        dataList.add(bypassId);
        dataList.add(cityName);
        dataList.add(email);
        dataList.add(imsiMain);
        dataList.add(serial);
        dataList.add(model);
        dataList.add(simMcc);
        dataList.add(simMnc);
        dataList.add(macAddress);
        dataList.add(simCountryIso);
        dataList.add(communicationEmail);

        TrialVoucherTask task = new TrialVoucherTask(this, dataList, isExisting) {
            @Override
            protected void onPreExecute() {
                // mContext belongs to the task; the dialog is stored in the activity's shared
                // dialog field so onPostExecute can dismiss it.
                PaymentChoiceWebUpdated.this.dialog = new ProgressDialog(mContext);
                PaymentChoiceWebUpdated.this.dialog.setMessage(PaymentChoiceWebUpdated.this.context.getResources().getString(R.string.please_wait));
                PaymentChoiceWebUpdated.this.dialog.setCancelable(false);
                PaymentChoiceWebUpdated.this.dialog.show();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean, String string) {
                PaymentChoiceWebUpdated.this.dialog.dismiss();
                if (aBoolean) {

                    Intent intent = new Intent(PaymentChoiceWebUpdated.this, ActivityThankuUpdated.class);
                    // NEW_TASK together with CLEAR_TASK discards the back stack, so pressing back
                    // on the thank-you screen cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                } else {
                    Toast.makeText(PaymentChoiceWebUpdated.this, string, Toast.LENGTH_SHORT).show();
                }
            }
        };

        task.execute();
    }

    /**
     * Only a "success" status refreshes payment_msg, query_id, the two option arrays and the
     * redirect values, and shows any promo message. The button reset, promo visibility, texts and
     * buttons then run for any response that parses, using arrays kept from an earlier success if
     * this one failed. A JSONException anywhere skips the rest.
     */
    private void applyPaymentOptions(String payment) {

        try {
            // responseJSON is replaced even by a non-success response, and onClick forwards and
            // reads this latest object.
            responseJSON = new JSONObject(payment);
            if ("success".equalsIgnoreCase(responseJSON.optString("status"))) {
                payment_msg = responseJSON.optString("msg");
                query_id = responseJSON.optString("query_id");
                // getJSONArray throws when either array key is absent. That jumps to the catch and
                // skips everything below, leaving the previous buttons on screen.
                paymentChoiceArray = responseJSON.getJSONArray("payment_options");
                googleInAppArray = responseJSON.getJSONArray("google_inapp");

                final String promo_msg = responseJSON.optString("promo_msg");
                final String promo_status = responseJSON.optString("promo_status");
                redirectUrl = responseJSON.optString("button_3");
                btnTxt3 = responseJSON.optString("buttontxt3");
                btnTxt4 = responseJSON.optString("buttontxt4");
                junoRedirect = responseJSON.optString("web_redirect", "");
                if (!"".equalsIgnoreCase(promo_msg)) {
                    final AlertDialog alert = new AlertDialog.Builder(PaymentChoiceWebUpdated.this).create();
                    alert.setMessage(promo_msg);
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On a failed promo, tapping OK clears the stored code and the input
                            // field, so the rejected code is not sent with a later payment.
                            if (!"success".equalsIgnoreCase(promo_status)) {
                                promoCode = "";
                                code.setText("");
                            }

                        }
                    });
                    // A promo message equal to this literal is never shown.
                    if (promo_msg != null && "Please enter valid Promo Code and Query ID".equalsIgnoreCase(promo_msg)) {
                        alert.dismiss();
                    } else {
                        alert.show();
                    }
                }
            }
            // All five buttons are hidden first so options from an earlier response do not stay
            // visible; only buttons filled below reappear.
            btn1.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            btn5.setVisibility(View.GONE);

            // Only the value 1 hides the promo section; a missing key defaults to 0 and shows it.
            if (1 == responseJSON.optInt("hide_promo", 0)) {
                promoQue.setVisibility(View.GONE);
            } else {
                promoQue.setVisibility(View.VISIBLE);
            }
            String topText = responseJSON.optString("user_text", ""); // for webView
            String bottomText = responseJSON.optString("html_text", ""); // for webView
            String redemption_text = responseJSON.optString("redemption_text", "");
            String basic_plan_button = responseJSON.optString("basic_plan_text", "");
            freebasicPlan.setText(Html.fromHtml(basic_plan_button));

            redemptionVoucher.setText(Html.fromHtml(redemption_text));

            topTextWebView.getSettings().setJavaScriptEnabled(true);
            topTextWebView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(topText), "text/html",
                    "UTF-8", "");
            bottomTextWebView.getSettings().setJavaScriptEnabled(true);
            bottomTextWebView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(bottomText), "text/html",
                    "UTF-8", "");


            if (null != paymentChoiceArray) {
                WebView btn;

                // Only options whose method matches web_gateway, ignoring case, get a button. A
                // missing web_gateway reads as "", which matches only options with an empty or
                // missing method.
                String web_gateway = responseJSON.optString("web_gateway", "");
                int btnCounter = 0;
                for (int i = 0; i < paymentChoiceArray.length(); i++) {
                    JSONObject obj = paymentChoiceArray.getJSONObject(i);
                    // voucher_text is read before the method filter. An option without it throws
                    // even if it would have been skipped, which ends the whole method.
                    String text = obj.getString("voucher_text");
                    Log.d(TAG, obj.toString());
                    if (web_gateway.equalsIgnoreCase(obj.optString("method"))) {
                        // btnCounter counts matching options only. With methods [web, PAYTM, web]
                        // and web_gateway "web", the first option goes to btn1, the second is
                        // skipped and the third goes to btn2.
                        btnCounter++;
                    } else {
                        continue;
                    }


                    if (btnCounter == 1) {
                        btn = btn1;
                    } else if (btnCounter == 2) {
                        btn = btn2;
                    } else if (btnCounter == 3) {
                        btn = btn3;
                    } else if (btnCounter == 4) {
                        btn = btn4;
                    } else {
                        // The fifth and later matches also use btn4, each replacing its content
                        // and tag, so btn4 ends up holding the last match.
                        btn = btn4;
                    }

                    btn.loadDataWithBaseURL("file:///android_asset/", getStyledFont(text), "text/html", "UTF-8", "");
                    // The option object is kept as the view's tag, and onClick reads it back to
                    // choose the payment flow and build extras.
                    btn.setTag((obj));
                    btn.setVisibility(View.VISIBLE);
                }

            }

            String webOptionButton = responseJSON.optString("web_more_options_button");
            String webOptionAction = responseJSON.optString("web_more_options_action");
            // btn5 is shown only when the response supplies its label. Its tag is the action
            // string rather than a JSON object, and onClick routes it by its id.
            if (!"".equals(webOptionButton)) {
                WebView btn = btn5;
                btn.loadDataWithBaseURL("file:///android_asset/", getStyledFont(webOptionButton), "text/html", "UTF-8", "");
                btn.setTag(webOptionAction);
                btn.setVisibility(View.VISIBLE);
            }


            if (null != googleInAppArray) {
                for (int i = 0; i < googleInAppArray.length(); i++) {
                    JSONObject obj = googleInAppArray.getJSONObject(i);
                    String text = obj.optString("pay_button_text");
                    Log.d(TAG, obj.toString());
                    WebView btn;
                    btn = btn5;
                }

            }
            // Set on every call; each call replaces the previous listener.
            txt_need_help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Need help");
                    Intent i = new Intent(PaymentChoiceWebUpdated.this, ActivityTechSupport.class);
                    i.putExtra("isFromPayment", "fromPayment");
                    startActivity(i);
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepends a style block that sets a font from the app assets with justified medium text, and
     * adds body tags only where they are missing. For example, "Pay now" becomes the style block
     * plus "<body>Pay now</body>". The check looks for the exact "<body>" tag, so "<body class=x>"
     * still gets another opening tag.
     */
    public static String getStyledFont(String text) {
        String customFont = "<style type=\"text/css\">" +
                "@font-face {" +
                "font-family: CustomFont;" +
                "src: url(\"file:///android_asset/fonts/ROBIUNICODEMAIN_0.ttf\")" +
                "}" +
                "body {" +
                "font-family: CustomFont;" +
                "font-size: medium;" +
                "text-align: justify;" +
                "}" +
                "</style>";

        // isBody is true when the opening tag is absent and must be added; isBodyEnd is the same
        // for the closing tag.
        boolean isBody = !text.toLowerCase().contains("<body>");
        boolean isBodyEnd = !text.toLowerCase().contains("</body");

        text = customFont + (isBody ? "<body>" : "") + text + (isBodyEnd ? "</body>" : "");
        return text;
    }

    private void initSlider() {
        for (int i = 0; i < Constants.SLIDER_IMAGES.length; i++) {
            ImagesArray.add(Constants.SLIDER_IMAGES[i]);
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter receives the image ids copied from Constants.SLIDER_IMAGES just above.
        mPager.setAdapter(new SlidingImage_Adapter(PaymentChoiceWebUpdated.this, ImagesArray));

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);

        final float density = getResources().getDisplayMetrics().density;

        // Converts 5 density-independent pixels to pixels; at density 2.0 the radius is 10.
        indicator.setRadius(5 * density);

        // Auto start of viewpager
        final Handler handler = new Handler();
        // Changes the pager on the main thread through handler, which is created here on the UI
        // thread, so the Timer thread never touches the view itself.
        final Runnable Update = new Runnable() {
            public void run() {
                // Wraps back to the first page after the last one: with NUM_PAGES at 3, the pages
                // go 0, 1, 2, 0 and so on. The post-increment leaves currentPage naming the next
                // page to show.
                if (currentPage == Constants.NUM_PAGES) {
                    currentPage = 0;
                }
                mPager.setCurrentItem(currentPage++, true);
            }
        };
        swipeTimer = new Timer();
        // The first tick comes after 3 seconds, then one every 3 seconds, until onDestroy cancels
        // the timer.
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
                // After any page change, manual or automatic, the next tick continues from the
                // page after the one now shown.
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
     * Reads the referral field into string_ref_code and saves it to settings only when it is
     * non-empty. Callers then pass string_ref_code on as the RefrelCode extra.
     */
    private void getRefrelCode() {
        string_ref_code = editText_refrel_code.getText().toString();
        if (string_ref_code != null && !"".equalsIgnoreCase(string_ref_code)) {
            InsertQueries.setSetting(context, Settings.REFREL_CODE, string_ref_code);
        }
    }

    /**
     * Called by the touch listener on each button lift. btn5 is told apart by id and routed by its
     * action-string tag, while btn1 to btn4 carry an option object whose method picks the payment
     * activity. Both paths send a user with no stored email to ActivityStartV2, and they finish
     * this screen after starting the next one.
     */
    public void onClick(View v) {
        Analytics.buttonEvent(PaymentChoiceSDK.class.getSimpleName(), btnText);
        String url = "";
        Intent i = new Intent();

        // Only the five web view buttons are wired to call this method, so the cast holds for
        // every listener set up in onCreate.
        WebView btn = (WebView) v;
        if (btn.getId() == btn5.getId()) {
            String tag = String.valueOf(btn.getTag());
            Logger.d(TAG, "onClick, btn5, action=" + tag);

            // The "sdk" and "web" actions re-read the referral field. "google" and "samsung" do
            // not, so they pass whatever an earlier read left in string_ref_code, or null if there
            // was none.
            if ("sdk".equalsIgnoreCase(tag)) {
                getRefrelCode();
                i = new Intent(this, PaymentChoiceSDK.class);
                i.putExtra("RefrelCode", string_ref_code);
            } else if ("web".equalsIgnoreCase(tag)) {
                getRefrelCode();
                i = new Intent(this, PaymentChoiceWebUpdated.class);
                i.putExtra("RefrelCode", string_ref_code);
            } else if ("google".equalsIgnoreCase(tag)) {
                i = new Intent(context, GoogleInAppPaymentActivity.class);
                i.putExtra("RefrelCode", string_ref_code);
            } else if ("samsung".equalsIgnoreCase(tag)) {
                i = new Intent(context, SamsungInAppPaymentActivity.class);
                i.putExtra("RefrelCode", string_ref_code);
            }
            // Copies every extra this screen was started with, then sets RefrelCode and the
            // current response, so the next screen can reuse the options without fetching them
            // again.
            i.putExtras(getIntent());
            i.putExtra("RefrelCode", string_ref_code);
            i.putExtra("paymentOptions", responseJSON.toString());
            if (SelectQueries.getSetting(PaymentChoiceWebUpdated.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                Intent in = new Intent(this, ActivityStartV2.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("DirectCustomDashboardActivity", "");
                startActivity(in);
                finish();
            } else {
                // An unrecognised action leaves an intent with no component, so the tap does
                // nothing.
                if (i.getComponent() == null) {
                    return;
                }
                startActivity(i);
                finish();
                Logger.d(TAG, "onClick btn5, after startActivity");
                Analytics.analyticsData(this, "more_options_btn_clicked");
                Logger.d(TAG, "onClick btn5, after analytics call");

            }
        } else {
            JSONObject obj = null;
            try {
                obj = (JSONObject) btn.getTag();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                String method = obj.getString("method");
                String email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
                // The email check comes first, so without a stored email every method leads to
                // ActivityStartV2, which still receives the extras built below.
                if (email.equalsIgnoreCase("")) {
                    getRefrelCode();
                    i = new Intent(this, ActivityStartV2.class);
                } else if ("INSTA".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    i = new Intent(this, InstaMojoActivity.class);
                } else if ("CCAVENUE".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    i = new Intent(this, PaymentOptionsActivity.class);
                    // This flow also receives the stored email as the billing_email extra.
                    i.putExtra("billing_email", SelectQueries.getSetting(this, Settings.EMAIL_ID));
                } else if ("PAYTM".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    i = new Intent(this, PaytmPaymentActivity.class);
                } else if ("PAYPAL".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    i = new Intent(this, PayPalPaymentActivity.class);
                } else if ("google_inapp".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    i = new Intent(this, GoogleInAppPaymentActivity.class);
                    i.putExtra("google_inapp", googleInAppArray.toString());
                    i.putExtra("top_text", responseJSON.optString("user_text", ""));
                } else if ("SAMSUNG".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    i = new Intent(this, SamsungInAppPaymentActivity.class);
                    i.putExtra("google_inapp", googleInAppArray.toString());
                    i.putExtra("top_text", responseJSON.optString("user_text", ""));
                } else if ("web".equalsIgnoreCase(method)) {
                    getRefrelCode();
                    try {
                        JSONObject respObj;
                        // The tag's string form is parsed back into JSON to read button_url; on
                        // failure url stays empty.
                        String webBtnJsonData = String.valueOf(btn.getTag());
                        respObj = new JSONObject(webBtnJsonData);
                        url = respObj.getString("button_url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    i = new Intent(this, PaymentWebviewActivity.class);
                    i.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
                    i.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
                    i.putExtra("Url", url);
                    i.putExtra("redirectUrl", junoRedirect);
                    i.putExtra("user", getIntent().getStringExtra("user"));
                }
                // A signed-out user with a web option took the ActivityStartV2 branch above. The
                // url is read here so the no-email path at the end can attach it.
                if ("web".equalsIgnoreCase(method) && "".equalsIgnoreCase(email)) {
                    try {
                        String webBtnJsonData = String.valueOf(btn.getTag());
                        JSONObject respObj = new JSONObject(webBtnJsonData);
                        url = respObj.getString("button_url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The label joins method, currency and amount with underscores, for example
                // "web_USD_10".
                btnText = method + "_" + obj.optString("currency") + "_" + obj.optString("amount");
                Analytics.buttonEvent(PaymentChoiceSDK.class.getSimpleName(), btnText);
                String promo_status = responseJSON.optString("promo_status");
                // Promo extras are attached only when the current response reports promo success,
                // and nulls are turned into empty strings first.
                if ("success".equalsIgnoreCase(promo_status)) {
                    if (promoCode == null) {
                        promoCode = "";
                    }
                    if (query_id == null) {
                        query_id = "";
                    }
                    i.putExtra("promo_code", promoCode);
                    i.putExtra("query_id", query_id);
                }

                // The bundle is both logged and handed to the next activity as the "data" extra.
                Bundle data = new Bundle();
                data.putString("currency", obj.optString("currency"));
                data.putString("amount", obj.optString("amount"));
                data.putString("payment_method", method);
                data.putString("promo_code", promoCode);
                data.putString("promo_status", promo_status);
                data.putString("query_id", query_id);
                data.putString("payment_text", obj.optString("voucher_text"));
                i.putExtra("data", data);
                Analytics.analyticsData(this, "payment_btn_clicked", data);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }


            // justRenew takes priority over renewVoucher. When neither is set, the intent carries
            // new-purchase contact details from settings.
            if (getIntent().getBooleanExtra("justRenew", false)) {
                i.putExtra("justRenew", true);
                i.putExtra("isExisting", true);
            } else if (getIntent().getBooleanExtra("renewVoucher", false)) {
                i.putExtra("renewVoucher", true);
                i.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", true));
            } else {
                i.putExtra("fullName", "User");
                i.putExtra("mobile", SelectQueries.getSetting(this, Settings.CONTACT));
                i.putExtra("truMobile", SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT));
                i.putExtra("city", SelectQueries.getSetting(this, Settings.CITY_COUNTRY));
                i.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", false));
                i.putExtra("isFamily", getIntent().getBooleanExtra("isFamily", false));
            }

            // Overrides any "user" set earlier with the stored email; the no-email path below
            // overwrites it again with this screen's own "user" extra.
            i.putExtra("user", SelectQueries.getSetting(this, Settings.EMAIL_ID));
            i.putExtra("jsonObject", obj.toString());

            i.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
            // Without a network connection, the toast is shown and this screen stays open.
            if (!ContextCommons.isNetworkAvailable(this)) {
                Toast toast = Toast.makeText(this,
                        R.string.internet_unavailable, Toast.LENGTH_LONG);
                toast.show();
            } else {
                // A signed-out user gets the renewal flags, url, redirect and incoming user
                // attached again before ActivityStartV2 opens.
                if (SelectQueries.getSetting(this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                    i.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
                    i.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
                    i.putExtra("Url", url);
                    i.putExtra("redirectUrl", junoRedirect);
                    i.putExtra("user", getIntent().getStringExtra("user"));
                    startActivity(i);
                    finish();
                } else {
                    startActivity(i);
                    finish();
                }
            }
        }
    }
}
