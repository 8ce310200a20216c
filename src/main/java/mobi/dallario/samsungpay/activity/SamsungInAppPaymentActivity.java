/*
 * Runs the purchase screen for Samsung in-app plans. It also offers promo codes, other payment
 * screens, an operator button, a free basic plan and voucher redemption. onCreate sets up
 * IapHelper and its adapters, then initiateScreen takes the payment-options JSON from an intent
 * extra or from GetPaymentMethodsTask and passes it to applyPaymentOptions. When IapHelper answers
 * with product details, initiateGooglePayBtns matches them against the response's "samsung_inapp"
 * skus to fill up to four WebView buttons. WebView taps go through a touch listener into onClick,
 * which either starts a Samsung payment through purchaseProduct or opens another activity with
 * copied extras. Completed purchases go through uploadPurchases and postPaymentUpload to the
 * server. Several tasks share the dialog and progressDialog fields and the responseJSON,
 * googleInAppArray, query_id and promoCode state.
 */
package mobi.dallario.samsungpay.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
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

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
import mobi.dallario.PayPalPaymentActivity;
import mobi.dallario.PaytmPaymentActivity;
import mobi.dallario.R;
import mobi.dallario.RobiActivationActivity;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.googlepay.GoogleInAppPaymentActivity;
import mobi.dallario.internetTask.GetPaymentMethodsTask;
import mobi.dallario.login.ActivityRenew;
import mobi.dallario.login.ActivityStartV2;
import mobi.dallario.login.ActivityTechSupport;
import mobi.dallario.login.PaymentChoiceSDK;
import mobi.dallario.login.PaymentChoiceWebUpdated;
import mobi.dallario.login.PaymentOptionsActivity;
import mobi.dallario.login.RegistrationTask;
import mobi.dallario.login.SlidingImage_Adapter;
import mobi.dallario.login.TrialVoucherTask;
import mobi.dallario.samsungpay.UploadSamsungPurchaseTask;
import mobi.dallario.samsungpay.adapter.OwnedListAdapter;
import mobi.dallario.samsungpay.adapter.PaymentAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGetProductsDetailsListener so that the getProductsDetails call in onCreate can pass
 * this activity as its callback; the product list then arrives in onGetProducts.
 */
public class SamsungInAppPaymentActivity extends Activity implements OnGetProductsDetailsListener {

    private static final String TAG = SamsungInAppPaymentActivity.class.getSimpleName();

    final static private int MY_GET_ACCOUNTS = 1;
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE
    );
    private static final String ITEM_ID = "silver_plan01";
    static String packageName = "";
    private Context context;
    LinearLayout plansHolder;
    WebView bottomTextWebView;
    WebView topTextWebView;
    String promoCode;
    /**
     * Filled only by onGetProducts using addAll, so every successful callback appends to the
     * existing entries rather than replacing them; initiateGooglePayBtns walks the whole list each
     * time.
     */
    private ArrayList<ProductVo> mProductList = new ArrayList<>();

    ArrayList<String> inAppSKUs = new ArrayList<>();
    ArrayList<String> subscriptionSKUs = new ArrayList<>();
    List<SkuDetails> skuList;
    List<Purchase> inAppPurchaseList;
    List<Purchase> subsPurchaseList;
    Intent intent;

    /**
     * Latest payment-options response. Set from the "paymentOptions" extra in initiateScreen and
     * again by each applyPaymentOptions call. onClick reads it when forwarding options to btn5 and
     * btn6 targets and when checking promo_status.
     */
    JSONObject responseJSON;
    JSONObject jsonForItemId;

    private JSONArray paymentChoiceArray;

    /**
     * Holds the response's "samsung_inapp" array, assigned in applyPaymentOptions.
     * initiateGooglePayBtns reads each entry's "sku" and "voucher_text" from it, and the default
     * onClick branch forwards it as an extra.
     */
    private JSONArray googleInAppArray;
    /**
     * Set to true in onCreate when the stored DEVICE_ID is not a dummy id. It is passed to
     * ActivityRenew and RegistrationTask and picks the progress text shown while registering.
     */
    boolean renewal = false;
    TextView mccMnc;

    private TextView freebasicPlan, redemptionVoucher, txt_need_help, txt_refrel_code;

    private LinearLayout linear_refrel_code;
    private EditText editText_refrel_code;

    /**
     * Static, so the pager reference and the slide index outlive a single instance; a new instance
     * of this screen resumes the automatic slide count where the previous one stopped.
     */
    private static ViewPager mPager;
    private Timer swipeTimer;
    private static int currentPage = 0;
    private ArrayList<Integer> ImagesArray = new ArrayList<Integer>();
    WebView btn1;
    WebView btn2;
    WebView btn3;
    WebView btn4;
    WebView btn5;
    WebView btn6;

    private String amount_consumed = "";
    private String email = "";
    private String string_ref_code, imei = "", networkOperator = "", serialNo = "", voucher_txt = "";
    String amount = "", currency = "", merchant_id = "", mcc = "", mnc = "", query_id = "", phone = "";
    private String passThroughParam = "";
    private String itemId = "";
    ProductVo vo;
    private String str_productVo = "";

    byte[] deviceLaungage_byte;
    byte[] userLaungage_byte;

    Boolean isAuto_dialog;
    /**
     * Becomes true in setTelephony only when the stored e-mail is among the device's matching
     * account names; nothing in this class sets it back to false.
     */
    boolean emailVerify;

    // progress
    private LinearLayout layoutProgress;
    private TextView progress_txt;
    private LinearLayout layoutVoucher;
    private LinearLayout layoutInitial;
    private LinearLayout layoutDiscount;
    private LinearLayout layoutFinal;
    private LinearLayout layoutApplied;
    private TextView initialTxt;
    private TextView discountTxt;
    private TextView finalTxt;
    private TextView payment_hdr_msg;
    private EditText code;
    private TextView error_msg;
    Button btnApply;
    private LinearLayout promoQue;

    String msg = "Error applying promo code.";
    String initial_amt = "", discount = "", final_amount = "", payment_msg = "";

    /**
     * Read from the "renewVoucher" and "justRenew" intent extras in initiateScreen.
     */
    private boolean isRenewVoucher = false, justRenew = false;
    private boolean isExisting = false;

    String from;
    private String mProductIds = "";

    String btnText;

    /**
     * Obtained in onCreate before the adapters are built, because both OwnedListAdapter and
     * PaymentAdapter take this helper in their constructors.
     */
    private IapHelper mIapHelper = null;
    private PaymentAdapter mPaymentAdapter = null;
    private OwnedListAdapter mOwnedListAdapter = null;

    /**
     * Passed to setOperationMode in onCreate before any product, owned-list or payment request is
     * made.
     */
    private static HelperDefine.OperationMode IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    /**
     * Handles btn1–btn4. The tapped view's tag must be the ProductVo that initiateGooglePayBtns
     * stored on it. The sku is saved under SAMSUNG_INAPP_SKU, and the flow continues only when
     * setSetting returns a positive count. Without a stored e-mail, the user is sent to
     * ActivityStartV2 with the product under the "ProductVo" extra, the same key initiateScreen
     * reads into vo. Otherwise, the purchase starts right away.
     */
    View.OnClickListener buyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                Logger.d(TAG, "click");

                // A button that never received a product has a null tag here; any exception that
                // follows, like a failed cast, ends up in the outer catch and nothing is bought.
                ProductVo sku = (ProductVo) v.getTag();

                Logger.d(TAG, "buyListener, onCLick, sku=" + sku);

                if (InsertQueries.setSetting(getApplicationContext(), Settings.SAMSUNG_INAPP_SKU, sku) > 0) {
                    if (SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                        try {
                            intent = new Intent(SamsungInAppPaymentActivity.this, ActivityStartV2.class);

                            intent.putExtra("ProductVo", sku);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.e(TAG, e);
                        }

                    } else {
                        purchaseProduct(sku.getItemId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, e);
            }

        }
    };
    /**
     * Shared progress dialog. The touch listener, both GetPaymentMethodsTask instances and
     * TrialVoucherTask each replace it, so any later dismiss call acts only on the most recently
     * created one.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung_in_app_payment);
        context = this;

        Logger.d(TAG, "inside Oncreate");
        getIntent();

        plansHolder = (LinearLayout) findViewById(R.id.plans_holder);
        topTextWebView = (WebView) findViewById(R.id.top_text);
        mccMnc = (TextView) findViewById(R.id.mcc_mnc);

        // getSimOperator gives the SIM's MCC and MNC digits as one string, or an empty string when
        // none is available; either way it is shown between the two resource strings.
        String mcc_mnc1 = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimOperator();

        mccMnc.setText(getString(R.string.connected) + mcc_mnc1 + getString(R.string.operator));

        btn6 = (WebView) findViewById(R.id.btn6);
        btn5 = (WebView) findViewById(R.id.btn5);
        btn4 = (WebView) findViewById(R.id.btn4);
        btn3 = (WebView) findViewById(R.id.btn3);
        btn2 = (WebView) findViewById(R.id.btn2);
        btn1 = (WebView) findViewById(R.id.btn1);

        bottomTextWebView = (WebView) findViewById(R.id.bottom_text);

        freebasicPlan = (TextView) findViewById(R.id.linkId);
        redemptionVoucher = (TextView) findViewById(R.id.txt_actCode);
        txt_refrel_code = (TextView) findViewById(R.id.txt_refrel_code);
        linear_refrel_code = (LinearLayout) findViewById(R.id.linear_refrel_code);
        editText_refrel_code = (EditText) findViewById(R.id.edit_refrel_code);
        txt_need_help = (TextView) findViewById(R.id.txt_need_help);

        // A device that already holds a real id is treated as renewing, not registering for the
        // first time.
        if (!Commons.isIdDummy(SelectQueries.getSetting(context, Settings.DEVICE_ID))) {
            renewal = true;
        }

        mIapHelper = IapHelper.getInstance(this);
        mIapHelper.setOperationMode(IAP_MODE);
        mOwnedListAdapter = new OwnedListAdapter(this, mIapHelper);
        mPaymentAdapter = new PaymentAdapter(this, mIapHelper);
        // Every later startPayment call reads its pass-through value back from the adapter through
        // getPassThroughParam.
        mPaymentAdapter.setPassThroughParam("TEST_PASS_THROUGH");

        initSlider();

        mIapHelper = IapHelper.getInstance(this);
        // initiateScreen runs before the product request. Both the payment-options fetch and
        // getProductsDetails finish asynchronously, though, so onGetProducts can arrive before
        // googleInAppArray has been set.
        if (mIapHelper != null) {
            initiateScreen();
            mIapHelper.getProductsDetails(mProductIds, this);
            getOwnedList();
        } else {
            finish();
        }

    }

    /**
     * Called at the end of each initiateGooglePayBtns run. It buys only when vo was set from the
     * "ProductVo" extra, waiting 1000 ms on a main-thread Handler before starting the purchase.
     */
    protected void automatePurchase() {
        Logger.d(TAG, "inside automatePurchase");
        try {
            if (vo != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "calling purchaseProduct ProductVo" + vo);
                        purchaseProduct(vo.getItemId());
                    }
                }, 1000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks IapHelper for owned items of every type ("all"); the results go to mOwnedListAdapter,
     * not to this activity.
     */
    protected void getOwnedList() {
        Logger.d(TAG, "getOwnedList");

        if (mOwnedListAdapter != null) {
            mIapHelper.getOwnedList("all", mOwnedListAdapter);
        }
    }

    @Override
    public void onGetProducts(ErrorVo _errorVo, ArrayList<ProductVo> _productList) {
        Logger.d(TAG, "onGetProducts");
        Logger.d(TAG, "_errorVo.getErrorCode() : " + _errorVo.getErrorCode());

        if ((_errorVo != null) && (_errorVo.getErrorCode() == 0)) {
            Logger.d(TAG, "onGetProducts");

            if ((_productList != null) && (_productList.size() > 0)) {
                mProductList.addAll(_productList);
                initiateGooglePayBtns();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels the slide timer so its task stops posting page changes to the pager of a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Copies the referral field into string_ref_code on every call, even when it is empty; only a
     * non-empty code is stored under REFREL_CODE. Callers run this before putting "RefrelCode"
     * into an intent.
     */
    private void getRefrelCode() {

        string_ref_code = editText_refrel_code.getText().toString();
        if (string_ref_code != null && !"".equalsIgnoreCase(string_ref_code)) {
            InsertQueries.setSetting(context, Settings.REFREL_CODE, string_ref_code);
        }
    }

    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(context, DirectCustomDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            if (amount_consumed != null && !"".equalsIgnoreCase(amount_consumed) && "pending".equalsIgnoreCase(amount_consumed)) {
                Intent intent = new Intent(context, DirectCustomDashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        super.onBackPressed();
        finish();
    }

    /**
     * Builds the image slider and a timer that advances it. The first tick comes after 3000 ms,
     * then one every 3000 ms.
     */
    private void initSlider() {
        for (int i = 0; i < Constants.SLIDER_IMAGES.length; i++)
            ImagesArray.add(Constants.SLIDER_IMAGES[i]);

        mPager = (ViewPager) findViewById(R.id.pager);

        mPager.setAdapter(new SlidingImage_Adapter(SamsungInAppPaymentActivity.this, ImagesArray));

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(mPager);

        final float density = getResources().getDisplayMetrics().density;

        //Set circle indicator radius
        indicator.setRadius(5 * density);

        final Handler handler = new Handler();

        // Wraps at Constants.NUM_PAGES. If NUM_PAGES were 3, the pages shown would be 0, 1, 2. On
        // the next tick currentPage equals 3, is reset to 0, page 0 is shown, and the
        // post-increment leaves 1.
        final Runnable Update = new Runnable() {
            public void run() {
                if (currentPage == Constants.NUM_PAGES) {
                    currentPage = 0;
                }
                mPager.setCurrentItem(currentPage++, true);
            }
        };

        swipeTimer = new Timer();

        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the page change is posted to the
                // main-thread handler created in initSlider, the thread that owns the ViewPager.
                handler.post(Update);
            }
        }, 3000, 3000);

        // Pager listener over indicator
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // After a manual swipe to page 1, the next automatic tick continues at page 2
                // rather than jumping back to the old count.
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
     * Wires the WebView buttons, promo controls and navigation links, and reads the intent extras
     * and telephony values. It then loads the payment options, either from the "paymentOptions"
     * extra or from the server.
     */
    private void initiateScreen() {

        WebViewClient client = new WebViewClient() {
            // Once each page finishes loading, the WebView's background is set to transparent so
            // the HTML button blends with the layout behind it.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        };

        btn1.setWebViewClient(client);
        btn2.setWebViewClient(client);
        btn3.setWebViewClient(client);
        btn4.setWebViewClient(client);
        btn5.setWebViewClient(client);
        btn6.setWebViewClient(client);
        topTextWebView.setWebViewClient(client);
        bottomTextWebView.setWebViewClient(client);

        // On ACTION_UP, shows a cancelable wait dialog and calls onClick with the touched WebView
        // 500 ms later; onClick dismisses that dialog. Returning false leaves the touch to the
        // WebView as well.
        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:

                        Logger.d(TAG, "onTouch, ACTION_UP");

                        try {

                            dialog = new ProgressDialog(context);
                            dialog.setMessage(context.getResources().getString(R.string.please_wait));
                            dialog.setCancelable(true);
                            dialog.show();

                            final View clickedView = view;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onClick(clickedView);
                                }
                            }, 500);

                        } catch (Exception e) {
                        }

                        break;

                    default:
                        break;
                }

                return false;
            }
        };

        btn1.setOnTouchListener(onTouch);
        btn2.setOnTouchListener(onTouch);
        btn3.setOnTouchListener(onTouch);
        btn4.setOnTouchListener(onTouch);
        btn5.setOnTouchListener(onTouch);
        btn6.setOnTouchListener(onTouch);

        btn1.setVerticalScrollBarEnabled(false);
        btn2.setVerticalScrollBarEnabled(false);
        btn3.setVerticalScrollBarEnabled(false);
        btn4.setVerticalScrollBarEnabled(false);
        btn5.setVerticalScrollBarEnabled(false);
        btn6.setVerticalScrollBarEnabled(false);

        // progress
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

        try {
            isRenewVoucher = this.getIntent().getBooleanExtra("renewVoucher", false);
            justRenew = this.getIntent().getBooleanExtra("justRenew", false);
            email = this.getIntent().getStringExtra("user");
            email = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.EMAIL_ID);
            isExisting = this.getIntent().getBooleanExtra("isExisting", false);
            vo = (ProductVo) getIntent().getSerializableExtra("ProductVo");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps the part after the first "-". For example, "CC-12345" gives "12345". Without a
        // "-", indexOf returns -1, the start becomes 0, and the whole string is kept.
        String contact = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.CONTACT);
        if (!TextUtils.isEmpty(contact)) {
            phone = contact.substring((contact.indexOf("-") + "-".length()));
            Logger.d(TAG, "mobile :" + contact + "  " + phone);
        }

        // All of these values are read only when READ_PHONE_STATE is granted; otherwise imei,
        // networkOperator, serialNo, mcc and mnc keep their empty defaults.
        if (ContextCompat.checkSelfPermission(SamsungInAppPaymentActivity.this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager
                .PERMISSION_GRANTED) {
            TelephonyManager man = (TelephonyManager)
                    this.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(SamsungInAppPaymentActivity.this);
                imei = telephonyInfo.getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
            }
            networkOperator = man.getSimOperator();
            serialNo = ContextCommons.getSerialNumber(context);
            // The first three characters are the MCC and the rest the MNC. For example, "12345"
            // gives mcc "123" and mnc "45". An empty string is skipped so substring cannot fail.
            if (networkOperator != null && !"".equals(networkOperator)) {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }
        }

        CheckBox chk_have_promo = ((CheckBox) this.findViewById(R.id.promo_check));
        chk_have_promo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // The checkbox has no effect while the progress layout is visible. The amount rows
                // return only when initialTxt already holds text.
                if (layoutProgress.getVisibility() == View.GONE) {
                    if (isChecked) {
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
        btnApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String promo = code.getText().toString();

                // Codes of three or more characters are sent. Shorter or empty input only shows an
                // error on the field and makes no request.
                if (!"".equals(promo) && promo.length() > 2) {
                    // Check if no view has focus:
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                                0);
                    }
                    promoCode = promo;

                    // The promo code and the current query_id go to GetPaymentMethodsTask as the
                    // bundle passed to execute. Its result replaces the screen's payment options
                    // through applyPaymentOptions.
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putSerializable("promo_code", promoCode);
                    analyticsBundle.putSerializable("query_id", query_id);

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
                        protected void afterExecution(boolean status, String statusMsg, JSONObject msgJSON) {
                            try {
                                // Analytics and applyPaymentOptions run only when the task reports
                                // success, but the dialog is dismissed in both cases.
                                if (status) {

                                    // Note: Analytics
                                    String promoStatus = msgJSON.optString("promo_status");
                                    Bundle analyticsBundle = new Bundle();
                                    analyticsBundle.putSerializable("promo_code", promoCode);
                                    analyticsBundle.putSerializable("promo_status", promoStatus);
                                    if ("success".equalsIgnoreCase(promoStatus)) {
                                        Analytics.analyticsData(context, "promo_code_apply_success", analyticsBundle);
                                    } else {
                                        Analytics.analyticsData(context, "promo_code_apply_failure", analyticsBundle);
                                    }

                                    applyPaymentOptions(msgJSON.toString());
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute(analyticsBundle);

                } else {
                    code.setError(context.getResources().getString(R.string.enter_valid_promocode));
                }
            }

        });

        // The edit link reopens the promo entry: it hides the applied summary and shows the
        // question and the voucher field again.
        View textview = findViewById(R.id.edit_promo);
        textview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layoutApplied.setVisibility(View.GONE);
                promoQue.setVisibility(View.VISIBLE);
                layoutVoucher.setVisibility(View.VISIBLE);
            }
        });

        // onClick fills this extra when it opens a payment screen (btn5) or the operator screen
        // (btn6). A screen launched with it parses the JSON directly and makes no network fetch.
        String paymentOptions = (String) getIntent().getSerializableExtra("paymentOptions");

        if (paymentOptions != null && !"".equals(paymentOptions)) {
            try {
                responseJSON = new JSONObject(paymentOptions);
                // query_id is read here as well, so it is set even if applyPaymentOptions returns
                // early because the status is not success.
                query_id = responseJSON.optString("query_id");
                applyPaymentOptions(paymentOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            // Fetch the payment options from the server.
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
                protected void afterExecution(boolean status, String statusMsg, JSONObject msgJSON) {
                    try {
                        if (status) {
                            applyPaymentOptions(msgJSON.toString());
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute(new Bundle());
        }

        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        // A caller passing from="basic" hides the free basic plan link.
        if ("basic".equals(from)) {
            freebasicPlan.setVisibility(View.GONE);
        }

        freebasicPlan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a stored e-mail, the user is sent to ActivityStartV2 and this screen
                // finishes. With one, setTelephony requests the trial voucher directly.
                if (SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                    Intent i2 = new Intent(SamsungInAppPaymentActivity.this, ActivityStartV2.class);
                    i2.putExtra("DirectCustomDashboardActivity", "");
                    i2.putExtra("RefrelCode", string_ref_code);
                    startActivity(i2);
                    finish();
                } else {
                    setTelephony();
                }
            }
        });

        redemptionVoucher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Note: Analytics
                btnText = redemptionVoucher.getText().toString();
                Analytics.buttonEvent(PaymentChoiceSDK.class.getSimpleName(), btnText);

                // Forwards the justRenew and renewVoucher flags this screen received, along with
                // the stored name and contact, to the voucher redemption screen.
                Intent i2 = new Intent(SamsungInAppPaymentActivity.this, ActivityRenew.class);
                boolean isRenew = getIntent().getBooleanExtra("justRenew", false);
                i2.putExtra("justRenew", isRenew);
                boolean voucher = getIntent().getBooleanExtra("renewVoucher", false);
                i2.putExtra("renewVoucher", voucher);
                i2.putExtra("fullName", SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.FIRST_NAME));
                i2.putExtra("mobile", SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.CONTACT));
                i2.putExtra("truMobile", "");
                i2.putExtra("city", "");
                i2.putExtra("user", getIntent().getStringExtra("user"));
                i2.putExtra("communicationEmail", "");
                i2.putExtra("renewal", renewal);
                i2.putExtra("RefrelCode", string_ref_code);
                startActivity(i2);

            }
        });

        txt_need_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Note: Analytics
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Need help");

                Intent i2 = new Intent(SamsungInAppPaymentActivity.this, ActivityTechSupport.class);
                i2.putExtra("isFromPayment", "fromPayment");
                startActivity(i2);
            }
        });

    }

    /**
     * Dispatches on the WebView's id, so the view must be a WebView. btn1–btn4 buy a product, btn5
     * opens the screen named by its tag, btn6 opens the operator activation screen, and any other
     * view's tag is read as a payment-option JSONObject.
     */
    public void onClick(View view) {
        Logger.d(TAG, "inside onClick");

        Intent intent = new Intent();
        switch (((WebView) view).getId()) {
            case R.id.btn4:
            case R.id.btn3:
            case R.id.btn2:
            case R.id.btn1: {

                // Closes the wait dialog the touch listener opened before handing the same view to
                // buyListener.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                buyListener.onClick(view);
                break;
            }
            case R.id.btn5: {
                // More options: the button's tag names the payment choice screen to open.
                String webViewAction = String.valueOf(view.getTag());
                Logger.d(TAG, "onClick, btn5, action=" + webViewAction);
                // The tag is the "samsung_more_options_action" string set in applyPaymentOptions;
                // for example "web" opens PaymentChoiceWebUpdated. The "google" and "samsung"
                // targets skip getRefrelCode, so they carry whatever code was read last.
                if ("sdk".equalsIgnoreCase(webViewAction)) {
                    getRefrelCode();
                    intent = new Intent(this, PaymentChoiceSDK.class);
                    intent.putExtra("RefrelCode", string_ref_code);
                } else if ("web".equalsIgnoreCase(webViewAction)) {
                    getRefrelCode();
                    intent = new Intent(this, PaymentChoiceWebUpdated.class);
                    intent.putExtra("RefrelCode", string_ref_code);
                } else if ("google".equalsIgnoreCase(webViewAction)) {
                    intent = new Intent(context, GoogleInAppPaymentActivity.class);
                    intent.putExtra("RefrelCode", string_ref_code);
                } else if ("samsung".equalsIgnoreCase(webViewAction)) {
                    intent = new Intent(context, SamsungInAppPaymentActivity.class);
                    intent.putExtra("RefrelCode", string_ref_code);
                    intent.putExtra("ProductIds", "consumable,non-consumable,ARS");
                }

                // This activity's extras are copied first, so RefrelCode and paymentOptions, put
                // afterwards, override any copied values with the same key.
                intent.putExtras(getIntent());
                intent.putExtra("RefrelCode", string_ref_code);
                intent.putExtra("paymentOptions", responseJSON.toString());
                startActivity(intent);
                Logger.d(TAG, "onClick btn5, after startActivity");
                Analytics.analyticsData(this, "more_options_btn_clicked");
                Logger.d(TAG, "onClick btn5, after analytics call");
                break;
            }
            case R.id.btn6: {
                getRefrelCode();
                Intent intent2 = new Intent(this, RobiActivationActivity.class);
                intent2.putExtras(getIntent());
                intent2.putExtra("paymentOptions", responseJSON.toString());
                intent2.putExtra("RefrelCode", string_ref_code);
                startActivity(intent2);
                Analytics.analyticsData(this, "operator_btn_clicked");
                break;
            }
            default: {
                JSONObject jsonObject = (JSONObject) view.getTag();

                try {
                    String paymentMethod = jsonObject.getString("method");

                    // A missing e-mail sends the user to ActivityStartV2 whatever the method is;
                    // the chosen option still travels in the "jsonObject" extra added below.
                    if (SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                        intent = new Intent(this, ActivityStartV2.class);
                    } else
                    if ("INSTA".equalsIgnoreCase(paymentMethod)) {
                        getRefrelCode();
                        intent = new Intent(this, InstaMojoActivity.class);
                    } else if ("CCAVENUE".equalsIgnoreCase(paymentMethod)) {
                        getRefrelCode();
                        intent = new Intent(this, PaymentOptionsActivity.class);
                        intent.putExtra("billing_email",
                                SelectQueries.getSetting(this, Settings.EMAIL_ID));
                    } else if ("PAYTM".equalsIgnoreCase(paymentMethod)) {
                        getRefrelCode();
                        intent = new Intent(this, PaytmPaymentActivity.class);
                    } else if ("PAYPAL".equalsIgnoreCase(paymentMethod)) {
                        getRefrelCode();
                        intent = new Intent(this, PayPalPaymentActivity.class);
                    }else if ("google_inapp".equalsIgnoreCase(paymentMethod)) {
                        getRefrelCode();
                        intent = new Intent(this, GoogleInAppPaymentActivity.class);
                        intent.putExtra("google_inapp", googleInAppArray.toString());
                        intent.putExtra("top_text", responseJSON.optString("user_text", ""));
                    }else if ("samsung_inapp".equalsIgnoreCase(paymentMethod)) {
                        getRefrelCode();
                        intent = new Intent(this, SamsungInAppPaymentActivity.class);
                        intent.putExtra("samsung_inapp", googleInAppArray.toString());
                        intent.putExtra("top_text", responseJSON.optString("user_text", ""));
                    }

                    // Joins method, currency and amount. For example, "google_inapp", "USD" and
                    // "5" give "google_inapp_USD_5". A missing key contributes an empty string.
                    btnText = paymentMethod + "_" + jsonObject.optString("currency") + "_" + jsonObject.optString("amount");
                    Analytics.buttonEvent(GoogleInAppPaymentActivity.class.getSimpleName(), btnText);

                    String promoStatus = responseJSON.optString("promo_status");
                    // Promo extras are attached only after a successful promo. Null values are
                    // normalised to "", so the receiver never gets a null code or query id.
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

                    // Note: Analytics
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putSerializable("currency", jsonObject.optString("currency"));
                    analyticsBundle.putSerializable("amount", jsonObject.optString("amount"));
                    analyticsBundle.putSerializable("payment_method", paymentMethod);
                    analyticsBundle.putSerializable("promo_code", promoCode);
                    analyticsBundle.putSerializable("promo_status", promoStatus);
                    analyticsBundle.putSerializable("query_id", query_id);
                    analyticsBundle.putSerializable("payment_text", jsonObject.optString("voucher_text"));
                    Analytics.analyticsData(this, "payment_btn_clicked", analyticsBundle);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // justRenew takes priority over renewVoucher. Only when neither is set are the
                // registration details sent, with the name fixed to "User" and the contact,
                // alternate contact and city read from settings.
                if (this.getIntent().getBooleanExtra("justRenew", false)) {
                    intent.putExtra("justRenew", true);
                    intent.putExtra("isExisting", true);

                } else if (this.getIntent().getBooleanExtra("renewVoucher", false)) {
                    intent.putExtra("renewVoucher", true);
                    intent.putExtra("isExisting", this.getIntent().getBooleanExtra("isExisting", true));
                } else {
                    String name = "User";
                    intent.putExtra("fullName", name);
                    String contact = SelectQueries.getSetting(this, Settings.CONTACT);
                    intent.putExtra("mobile", contact);
                    String alternate = SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT);
                    intent.putExtra("truMobile", alternate);
                    String city = SelectQueries.getSetting(this, Settings.CITY_COUNTRY);
                    intent.putExtra("city", city);
                    intent.putExtra("isExisting", this.getIntent().getBooleanExtra("isExisting", false));
                    intent.putExtra("isFamily", this.getIntent().getBooleanExtra("isFamily", false));
                }

                String emailId = SelectQueries.getSetting(this, Settings.EMAIL_ID);

                intent.putExtra("user", emailId);
                intent.putExtra("jsonObject", jsonObject.toString());
                // This local variable shadows the field: the value comes from the "renewal" extra,
                // not from the DEVICE_ID check in onCreate.
                boolean renewal = this.getIntent().getBooleanExtra("renewal", false);
                intent.putExtra("renewal", renewal);
                // Without a network, only a toast is shown and the prepared intent is dropped.
                if (!ContextCommons.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.internet_unavailable, Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
            }
        }

        // Closes any wait dialog still open after every branch; a null dialog throws here and the
        // exception is caught.
        try {
            dialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Anchors a long Snackbar on plansHolder; any failure to show it is caught and only printed.
     */
    private void showMessage(String message) {
        try {
            Snackbar.make(plansHolder, message, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the options and, on a "success" status, takes message, query id, both arrays and the
     * promo result from them. getJSONArray throws when either array key is missing, and the catch
     * then skips every step below. The button-hiding and text steps run for any status that
     * parses.
     */
    private void applyPaymentOptions(String paymentOptions) {
        try {
            responseJSON = new JSONObject(paymentOptions);

            String status = responseJSON.optString("status");
            if ("success".equalsIgnoreCase(status)) {
                payment_msg = responseJSON.optString("msg");
                query_id = responseJSON.optString("query_id");

                paymentChoiceArray = responseJSON.getJSONArray("payment_options");

                googleInAppArray = responseJSON.getJSONArray("samsung_inapp");
                // Promo Code
                String promoMsg = responseJSON.optString("promo_msg");
                final String promoStatus = responseJSON.optString("promo_status");
                // An empty promo_msg shows no dialog. When the dialog's OK is pressed after a
                // promo that did not succeed, promoCode and the input field are cleared so the
                // code is not sent with a later payment.
                if (!"".equalsIgnoreCase(promoMsg)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .create();
                    alertDialog.setMessage(promoMsg);
                    alertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (!"success".equalsIgnoreCase(promoStatus)) {
                                promoCode = "";
                                code.setText("");
                            }
                        }
                    });
                    // This single message is never shown; the dialog is built but dismissed
                    // without appearing.
                    if (promoMsg != null && "Please enter valid Promo Code and Query ID".equalsIgnoreCase(promoMsg)) {
                        alertDialog.dismiss();
                    } else {
                        alertDialog.show();
                    }
                }
            }
            // Every button is hidden on each call. btn1–btn4 become visible again only through
            // initiateGooglePayBtns, which runs from the product-details callback.
            btn1.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            btn5.setVisibility(View.GONE);
            btn6.setVisibility(View.GONE);
            promoQue.setVisibility(View.GONE);

            String topText = responseJSON.optString("user_text", "");
            String bottomText = responseJSON.optString("html_text", "");
            String redeString = responseJSON.optString("redemption_text", "");
            String basicString = responseJSON.optString("basic_plan_text", "");
            freebasicPlan.setText(Html.fromHtml(basicString));
            redemptionVoucher.setText(Html.fromHtml(redeString));

            // JavaScript is enabled and the base URL points at the app's assets, so the font URL
            // in getStyledFont's style block resolves.
            topTextWebView.getSettings().setJavaScriptEnabled(true);
            topTextWebView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(topText), "text/html", "UTF-8", "");
            bottomTextWebView.getSettings().setJavaScriptEnabled(true);
            bottomTextWebView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(bottomText), "text/html", "UTF-8", "");

            String more_button = responseJSON.optString("samsung_more_options_button");
            String more_action = responseJSON.optString("samsung_more_options_action");
            WebView webView;

            // btn5 appears only when the response has non-empty more-options HTML; its tag becomes
            // the action string that onClick reads.
            if (!"".equals(more_button)) {
                webView = btn5;
                webView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(more_button), "text/html", "UTF-8", "");
                webView.setTag(more_action);
                webView.setVisibility(View.VISIBLE);

            }
            // btn6 appears only when the response has non-empty operator button text.
            String operator_button_text_dummy = responseJSON.optString("operator_button_text_dummy");

            if (!"".equals(operator_button_text_dummy)) {
                webView = btn6;
                webView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(operator_button_text_dummy), "text/html", "UTF-8", "");
                webView.setTag(more_action);
                webView.setVisibility(View.VISIBLE);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers profile settings and device values for a trial voucher request, then registers the
     * device through TrialVoucherTask.
     */
    public void setTelephony() {
        TelephonyManager manager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";
        // Only with READ_PHONE_STATE granted is TelephonyInfo queried; an exception there resets
        // the value to an empty string.
        if (ActivityCompat.checkSelfPermission(SamsungInAppPaymentActivity.this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager
                .PERMISSION_GRANTED) {
            try {
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(SamsungInAppPaymentActivity.this);
                imei = telephonyInfo.getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
                imei = "";
            }
        }
        String serialNo = ContextCommons.getSerialNumber(context);
        String model = Build.MODEL + "";

        String fullName = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.FIRST_NAME);
        String mobile = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.CONTACT);
        String truMobile = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.ALTERNATE_CONTACT);
        String city = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.CITY_COUNTRY);
        String user = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.EMAIL_ID);
        Boolean isExisting = getIntent().getBooleanExtra("isExisting", false);
        String communicationEmail = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.COMMUNICATION_EMAIL);

        getRefrelCode();

        String networkOperator = manager.getSimOperator();
        // Overwrites the mcc and mnc fields with the same three-character split used in
        // initiateScreen; an empty operator string leaves them as they were.
        if (networkOperator != null && !"".equals(networkOperator)) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);
        }
        String country_code_iso = manager.getSimCountryIso();
        email = SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.EMAIL_ID);

        // The e-mail counts as verified when it is one of the device's accounts.
        AccountManager accounts_acc = AccountManager.get(this);
        Account[] accounts = accounts_acc.getAccounts();
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        // The match is exact and case-sensitive: a stored e-mail that differs from the account
        // name only in letter case does not count.
        if (emailSet.contains(email)) {
            emailVerify = true;
        }

        // just voucher
        String data = "0";
        // The order of these adds is the order TrialVoucherTask receives them in; emailVerify goes
        // as the text "true" or "false".
        ArrayList<String> list = new ArrayList<>();
        list.add(fullName);
        list.add(mobile);
        list.add(truMobile);
        list.add(city);
        list.add(user);
        list.add(imei);
        list.add(serialNo);
        list.add(model);
        list.add(mcc);
        list.add(mnc);
        list.add(data);
        list.add(country_code_iso);
        list.add(emailVerify + "");
        list.add(communicationEmail);

        new TrialVoucherTask(this, list, isExisting) {

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(context);
                dialog.setMessage(context.getResources().getString(R.string.please_wait));
                dialog.setCancelable(false);
                dialog.show();
            }

            // On success, clears the task and opens AdminActivity with ADMIN="register" and the
            // referral code, then finishes; on failure, shows the task's message as a short toast.
            @Override
            protected void onPostExecute(Boolean status, String msg) {
                dialog.dismiss();
                if (status) {
                    Intent intent = new Intent(SamsungInAppPaymentActivity.this, AdminActivity.class);
                    intent.putExtra("ADMIN", "register");
                    intent.putExtra("RefrelCode", string_ref_code);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(SamsungInAppPaymentActivity.this, msg, Toast.LENGTH_SHORT).show();
                }

            }

        }.execute();

    }

    /**
     * For each product, scans every "samsung_inapp" entry and draws a button for each entry whose
     * sku matches the product id, ignoring case. A running count picks btn1 to btn4; a fifth or
     * later match reuses btn4 and replaces its content.
     */
    public void initiateGooglePayBtns() {

        try {

            Logger.d(TAG, "initiateUI, skuList = " + mProductList);
            if (mProductList != null && !mProductList.isEmpty()) {
                WebView btn;
                int count = 0;
                for (ProductVo item : mProductList) {
                    String title1 = item.getItemName();
                    String descr1 = item.getItemDesc();
                    String price1 = item.getItemPriceString();
                    String title2 = item.getItemId();
                    // Show a button for every product that matches a sku sent by the back end.
                    for (int j = 0; j < googleInAppArray.length(); j++) {
                        JSONObject jsonObject = googleInAppArray.getJSONObject(j);
                        String text = jsonObject.getString("voucher_text");
                        Logger.d(TAG, jsonObject.toString());
                        if (title2.equalsIgnoreCase(jsonObject.optString("sku"))) {
                            count++;
                            if (count == 1) {
                                btn = btn1;
                            } else if (count == 2) {
                                btn = btn2;
                            } else if (count == 3) {
                                btn = btn3;
                            } else if (count == 4) {
                                btn = btn4;
                            } else {
                                btn = btn4;
                            }
                            // Fills the placeholders with the product's name, description and
                            // price. For example, "Buy @@title at @@amount" with the name "Gold"
                            // and the price "1.99" becomes "Buy Gold at 1.99".
                            btn.loadDataWithBaseURL("file:///android_asset/", getStyledFont(text.replaceAll("@@title", title1).replaceAll("@@desc", descr1).replaceAll("@@amount", price1)), "text/html", "UTF-8", "");

                            // The ProductVo tag is what buyListener reads back when the button is
                            // tapped.
                            btn.setTag(item);
                            btn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached even when the loop above threw, so a product passed in the intent is still
        // bought after the delay.
        automatePurchase();
    }

    /**
     * Without a stored e-mail, redirects to ActivityStartV2 with vo, the product from the intent,
     * not the itemId argument. Otherwise, starts the Samsung payment with the adapter as its
     * listener and then runs SamsungInAppRenderView.
     */
    protected void purchaseProduct(String itemId) {
        Logger.d(TAG, "inside purchaseProduct itemId" + itemId);

        if (SelectQueries.getSetting(SamsungInAppPaymentActivity.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
            intent = new Intent(SamsungInAppPaymentActivity.this, ActivityStartV2.class);
            intent.putExtra("ProductVo", vo);
            startActivity(intent);
            finish();
        } else {
            if (mPaymentAdapter != null) {
                mIapHelper.startPayment(itemId, mPaymentAdapter.getPassThroughParam(), true, mPaymentAdapter);
            }
            Log.d(TAG, "calling SamsungInAppRenderView from purchaseProduct");
            // Starts right after startPayment returns and does not wait for the payment result.
            new SamsungInAppRenderView().execute();
        }
    }


    /**
     * Posts the buyer's e-mail, name, contact, operator and latest LDR message to the server's
     * payment-request endpoint. status and msg start as error strings and are replaced by the
     * server's reply. The field initialisers read context, so an instance can only be built after
     * onCreate has set it.
     */
    public class SamsungInAppRenderView extends AsyncTask<Void, Void, Boolean> {
        private String status = context.getResources().getString(R.string.error);
        private String msg = context.getResources().getString(R.string.error_encountered_please_try_again_later);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "inside SamsungInAppRenderView onPreExecute");

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Log.d(TAG, "inside SamsungInAppRenderView doInBackground");
            boolean valid = false;
            try {

                URL url = new URL(Constants.serverUrl() + "/payment/getGooglePaymentRequest");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject jsonParam = new JSONObject();
                // Every value is passed through Commons.encodePostParameter before it is put in
                // the JSON body.
                jsonParam.put("billing_email", Commons.encodePostParameter(email));
                jsonParam.put("billing_name", Commons.encodePostParameter(SelectQueries.getSetting(
                        SamsungInAppPaymentActivity.this, Settings.FIRST_NAME)));
                jsonParam.put("contact_no", Commons.encodePostParameter(SelectQueries.getSetting(
                        SamsungInAppPaymentActivity.this, Settings.CONTACT)));
                // networkOperator is filled only by initiateScreen when READ_PHONE_STATE is
                // granted, so without that permission an empty string is sent.
                jsonParam.put("mnc", Commons.encodePostParameter(networkOperator));
                jsonParam.put("payment_method", Commons.encodePostParameter("samsung"));
                // The LAST_LDR value is optional: a failure to read it is caught, and the request
                // goes out without that key.
                try {
                    String ldr = SelectQueries.getLatestLDRMsg(context);
                    jsonParam.put("LAST_LDR", Commons.encodePostParameter(ldr));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                StringBuffer sb = new StringBuffer();

                // Only HTTP 200 is parsed, and only a "success" status makes the result true.
                // Other codes take their message from Commons.getWSErrors, and any exception
                // leaves the result false.
                if (responseCode == 200) {
                    String line = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    String response = sb.toString();
                    JSONObject msgJSON = new JSONObject(response);

                    status = msgJSON.optString("status");
                    msg = msgJSON.optString("msg");

                    if ("success".equalsIgnoreCase(status)) {
                        valid = true;
                    }

                } else {
                    status = "error";
                    msg = Commons.getWSErrors(context, responseCode);
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
            return valid;
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            // The computed result is not used after the task ends.
            super.onPostExecute(isValid);

        }
    }

    // Utility Code
    public static String getStyledFont(final String input) {
        String style = "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/fonts/ROBIUNICODEMAIN_0.ttf\")}body {font-family: CustomFont;font-size: medium;text-align: justify;}</style>";

        boolean openBodyTagNeeded = !input.toLowerCase().contains("<body>");
        boolean closeBodyTagNeeded = !input.toLowerCase().contains("</body");

        return style + (openBodyTagNeeded ? "<body>" : "") + input + (closeBodyTagNeeded ? "</body>" : "");
    }

    // Uploads the completed purchase to the server.
    public void uploadPurchases(ArrayList<ConsumeVo> _consumeList, PurchaseVo list_purchaseVo) {
        Logger.d(TAG, "inside uploadPurchases _consumeList = " + _consumeList + "list_purchaseVo" + list_purchaseVo);

        new UploadSamsungPurchaseTask(getApplicationContext(), _consumeList, list_purchaseVo) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("", context.getResources().getString(R.string.please_wait));
            }

            @Override
            protected void onPostExecute(JSONArray msgArray) {
                Logger.d(TAG, "inside uploadPurchases onPostExecute" + msgArray);
                super.onPostExecute(msgArray);
                JSONObject activeJSON = null;
                try {
                    if (msgArray != null) {
                        JSONObject msgJSON;

                        // Each entry is handled on its own: one that fails to parse is logged and
                        // the loop continues. Every success sets AMOUNT_CONSUMED to "done" and
                        // shows a thank-you message.
                        for (int i = 0; i < msgArray.length(); i++) {
                            try {
                                msgJSON = msgArray.getJSONObject(i);

                                String status = msgJSON.optString("status");
                                String msg = msgJSON.optString("msg");
                                Logger.d(TAG, "inside UploadGooglePurchaseTask, onPostExecute status = " + status);
                                if ("success".equalsIgnoreCase(status)) {

                                    InsertQueries.setSetting(SamsungInAppPaymentActivity.this, Settings.AMOUNT_CONSUMED, "done");
                                    String purchaseToken = msgJSON.optString("purchase_token");
                                    Logger.d(TAG, "inside UploadGooglePurchaseTask, onPostExecute purchaseToken = " + purchaseToken);

                                    showMessage(context.getResources().getString(R.string.thank_you_for_your_purchase));
                                    String voucherStatus = msgJSON.optString("voucher_status");
                                    if ("active".equalsIgnoreCase(voucherStatus)) {
                                        // When several entries report an active voucher, the last
                                        // one wins, and postPaymentUpload runs only once, after
                                        // the loop.
                                        activeJSON = msgJSON;
                                    }
                                } else {
                                    showMessage(context.getResources().getString(R.string.there_was_an_error_completing));
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, e);
                            }
                        }
                        if (activeJSON != null) {
                            postPaymentUpload(activeJSON);
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e);
                } finally {
                    // The progress dialog is closed even when the array is null or processing
                    // throws.
                    closeProgress();
                }
            }
        }.execute();
    }


    /**
     * Registers the voucher from an active upload result. The e-mail counts as verified only when
     * GET_ACCOUNTS is granted and the stored address is among the device's matching account names.
     * optString returns an empty voucher when the key is absent.
     */
    private void postPaymentUpload(JSONObject jsonObject) {
        Logger.d(TAG, "inside UploadGooglePurchaseTask, onPostExecute postPaymentUpload = " + jsonObject);

        String emailId = SelectQueries.getSetting(context, Settings.EMAIL_ID);

        boolean emailVerification = false;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

            AccountManager accounts_acc = AccountManager.get(this);
            Account[] accounts = accounts_acc.getAccounts();
            Set<String> emailSet = new HashSet<String>();
            for (Account account : accounts) {
                if (EMAIL_PATTERN.matcher(account.name).matches()) {
                    emailSet.add(account.name);
                }
            }
            if (emailSet.contains(emailId)) {
                emailVerification = true;
            }

        }
        // voucher
        final String voucher = jsonObject.optString("voucher");

        // Register the purchased voucher with the back end.
        new RegistrationTask(context, voucher, "", "", emailId, "", "", "", "", "", renewal, false, emailVerification, "", false, "") {

            @Override
            protected void onPreExecute() {
                // The progress text depends on the renewal field, the value set in onCreate from
                // DEVICE_ID.
                super.onPreExecute();

                try {
                    if (SamsungInAppPaymentActivity.this.renewal) {
                        showProgress("", context.getResources().getString(R.string.renewing_your_registration));
                    } else {
                        showProgress("", context.getResources().getString(R.string.registering_your_device));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterExecution(String[] statusArray) {
                try {
                    closeProgress();

                    // A result is read only when it has exactly two entries, status then message;
                    // any other shape shows the generic error and logs the error event.
                    if (statusArray != null && statusArray.length == 2) {
                        String status = statusArray[0];
                        String message = statusArray[1];

                        if ("success".equalsIgnoreCase(status)) {
                            Logger.d(TAG, "Payment Successful");
                            Analytics.analyticsData(context, "inapp_reg_update_success");

                        } else {

                            showMessage(message);

                            Analytics.analyticsData(context, "inapp_reg_update_error");
                        }
                    } else {
                        showMessage(context.getResources().getString(R.string.error_encountered_while));
                        Analytics.analyticsData(context, "inapp_reg_update_error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();

    }

    /**
     * Used only by showProgress and closeProgress, separate from the dialog field that the click
     * and fetch paths use.
     */
    ProgressDialog progressDialog;

    /**
     * Dismisses a dialog that is still showing before creating a new one, so successive calls do
     * not stack dialogs; the new one is indeterminate.
     */
    void showProgress(String title, String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, title, msg, true);
    }

    /**
     * Skips the dismissal when the activity is finishing or the dialog is gone; any exception from
     * dismissing is caught and printed.
     */
    void closeProgress() {
        try {
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
