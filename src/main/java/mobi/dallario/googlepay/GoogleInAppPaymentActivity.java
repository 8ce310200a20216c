/*
 * Shows the paid plans for the Play Billing library and the other payment choices, and carries an
 * in-app purchase from the button tap through to registration of the resulting voucher. onCreate
 * reads the SKU list and any chosen SKU from the intent, splits the SKUs by type and starts the
 * billing helper with the listeners declared below; each listener stores its result in a field and
 * then redraws the plan buttons. Payment options come from the intent or from
 * GetPaymentMethodsTask, and applyPaymentOptions turns them into WebView buttons. A button tap
 * runs onClick, which either starts the billing flow through buyClick or opens another payment
 * screen. A finished purchase goes to uploadPurchases; a success from the server consumes the
 * token and then passes the voucher to postPaymentUpload for registration.
 */
package mobi.dallario.googlepay;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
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
import mobi.dallario.MyContextWrapper;
import mobi.dallario.PayPalPaymentActivity;
import mobi.dallario.PaytmPaymentActivity;
import mobi.dallario.R;
import mobi.dallario.RobiActivationActivity;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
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
import mobi.dallario.samsungpay.activity.SamsungInAppPaymentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing callbacks and AsyncTask results all write to shared fields such as skuList,
 * responseJSON, googleInAppArray, sku and dialog. Any method that reads these must cope with them
 * still being null or holding values from an earlier response.
 */
public class GoogleInAppPaymentActivity extends Activity {
    private static final int MY_GET_ACCOUNTS = 1;
    private static final String TAG = GoogleInAppPaymentActivity.class.getSimpleName();
    /**
     * currentPage and mPager are static, so every instance of this activity shares them. The
     * slider's timer and its page listener both write currentPage.
     */
    private static int currentPage = 0;
    private static ViewPager mPager;
    /**
     * Created in initSlider and cancelled in onDestroy, so the timer stops posting page changes
     * once the activity is gone.
     */
    private Timer swipeTimer;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    static String packageName = "";

    /**
     * btn1 to btn4 show SKU plans tagged with SkuDetails, btn5 shows the "more options" action and
     * btn6 shows the operator action; onClick tells them apart by view id. The two text WebViews
     * show the server's user_text and html_text.
     */
    WebView btn1, btn2, btn3, btn4, btn5, btn6, topTextWebView, bottomTextWebView;
    Button btnApply;
    String btnText;
    private EditText code;
    private Context context;
    byte[] userLaungage_byte;
    byte[] deviceLaungage_byte;
    /**
     * dialog covers short waits: the touch delay, the payment-method fetch and the trial voucher
     * task. progressDialog is managed only through showProgress and closeProgress, for purchase
     * upload and registration.
     */
    ProgressDialog dialog;
    ProgressDialog progressDialog;
    private TextView initialTxt, finalTxt, discountTxt;
    private EditText editText_refrel_code;
    boolean emailVerify;
    private TextView error_msg;
    private TextView freebasicPlan, payment_hdr_msg, redemptionVoucher, txt_refrel_code, txt_need_help, progress_txt;
    TextView mccMnc;
    String from;
    /**
     * Each entry is expected to hold "sku", "sku_type" and "voucher_text". The entries decide
     * which store SKUs get a button and which HTML template each button shows.
     */
    private JSONArray googleInAppArray;
    private JSONArray paymentChoiceArray;
    Intent intent;
    private LinearLayout layoutProgress, layoutVoucher, layoutInitial, layoutDiscount, layoutFinal, layoutApplied, promoQue;
    private LinearLayout linear_refrel_code;
    LinearLayout plansHolder;
    String payment_msg;
    String promoCode;
    JSONObject responseJSON;
    private String sku_avail;
    private String string_ref_code;

    /**
     * These stay null until the matching billing callback arrives. initiateGooglePayBtns draws
     * buttons only once skuList is non-null and non-empty.
     */
    List<SkuDetails> skuList;
    List<Purchase> inAppPurchaseList;
    List<Purchase> subsPurchaseList;

    /**
     * Filled in onCreate from googleInAppArray: entries whose sku_type is "inapp" (ignoring case)
     * go to inAppSKUs and every other type goes to subscriptionSKUs.
     */
    ArrayList<String> inAppSKUs = new ArrayList<>();
    ArrayList<String> subscriptionSKUs = new ArrayList<>();
    GoogleInAppBillingHelper helper = new GoogleInAppBillingHelper();
    /**
     * Set true in onCreate when the stored device ID is not a dummy. It is passed to ActivityRenew
     * and RegistrationTask and picks the progress message shown during registration.
     */
    boolean renewal = false;
    private ArrayList<Integer> ImagesArray = new ArrayList<Integer>();
    private String amount_consumed = "";
    private String email = "";
    private String imei = "";
    private String networkOperator = "";
    private String serialNo = "";
    private String voucher_txt = "";
    private String amount = "";
    private String currency = "";
    private String merchant_id = "";
    private String query_id = "";
    private String phone = "";
    String mcc = "", mnc = "";
    /**
     * Holds the SKU chosen before this screen opened (parsed from the "sku" extra) or the one last
     * tapped in buyClick. A non-null value makes initAutomaticPayment start the billing flow
     * without any tap.
     */
    SkuDetails sku = null;
    String msg = "Error applying promo code.";
    String initial_amt = "", discount = "", final_amount = "";
    private boolean isRenewVoucher = false;
    private boolean justRenew = false;
    private boolean isExisting = false;
    /**
     * Starts true so that initAutomaticPayment can run once. It is set false before the flow is
     * scheduled, and set true again only when that method throws, which allows a later retry.
     */
    boolean automaticPaymentFailed = true;

    /**
     * Stores the in-app purchase history and redraws. All three billing listeners call
     * initiateGooglePayBtns, so the buttons appear whichever callback arrives last. The drawing
     * itself reads only skuList and googleInAppArray.
     */
    PurchaseHistoryResponseListener inAppHistoryResponseListener = new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
            Logger.d(TAG, "inAppHistoryResponseListener, onPurchaseHistoryResponse, responseCode=" + responseCode + ", purchasesList=" + purchasesList);
            inAppPurchaseList = purchasesList;

            Log.d(TAG, "initiateUI, line number = 1417");
            initiateGooglePayBtns();
        }
    };

    /**
     * Same pattern as the in-app history listener, for the subscription history.
     */
    PurchaseHistoryResponseListener subsHistoryResponseListener = new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
            Logger.d(TAG, "subsHistoryResponseListener, onPurchaseHistoryResponse, responseCode=" + responseCode + ", purchasesList=" + purchasesList);
            subsPurchaseList = purchasesList;
            Log.d(TAG, "initiateUI, line number = 1427");
            initiateGooglePayBtns();
        }
    };

    /**
     * This is the callback whose result the plan buttons depend on. Until it delivers a non-empty
     * list, initiateGooglePayBtns draws nothing.
     */
    SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(int resp, List<SkuDetails> skuDetailsList) {
            Logger.d(TAG, "onSkuDetailsResponse, resp=" + resp + ", skuList=" + skuDetailsList);

            skuList = skuDetailsList;

            Log.d(TAG, "initiateUI, line number = 1437");
            initiateGooglePayBtns();
        }
    };

    /**
     * Reached from onClick for btn1 to btn4. buyClick reads the SkuDetails that
     * initiateGooglePayBtns stored as the view's tag.
     */
    View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buyClick(v);
        }
    };

    /**
     * Expects a Purchase as the view tag. The consume request is sent first and the start event is
     * logged afterwards; the result arrives in consumeResponseListener.
     */
    View.OnClickListener consumeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Purchase purchase = (Purchase) v.getTag();
            Logger.d(TAG, "consumeListener, onCLick, purchase=" + purchase);
            if (purchase != null) {
                helper.consumePurchase(purchase.getPurchaseToken(), consumeResponseListener);
                Bundle bundle = new Bundle();
                bundle.putSerializable("purchase_token", purchase.getPurchaseToken());
                bundle.putSerializable("sku", purchase.getSku());
                Analytics.analyticsData(context, "inapp_consume_start", bundle);
            }
        }
    };

    /**
     * Handles every result of the billing flow. OK uploads the new purchases, ITEM_ALREADY_OWNED
     * uploads the cached unconsumed purchases, USER_CANCELED only logs, and every other code logs
     * an event and shows a localized Snackbar message.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            Logger.d(TAG, "PurchaseUpdateListener, onPurchasesUpdated, responseCode=" + responseCode + ", purchases=" + purchases);
            Bundle bundle = new Bundle();
            bundle.putInt("resp_code", responseCode);
            if (responseCode == BillingClient.BillingResponse.OK) {

                // Marked "pending" before the upload starts. uploadPurchases changes it to "done"
                // only when the server reports success for a purchase.
                InsertQueries.setSetting(GoogleInAppPaymentActivity.this, Settings.AMOUNT_CONSUMED, "pending");

                List<PurchaseItem> purchaseItems = new ArrayList<>();
                // The purchase callback does not carry price data, so the SkuDetails that buyClick
                // saved before starting the flow is read back here to attach the amount and
                // currency.
                SkuDetails mSku = (SkuDetails) SelectQueries.getSetting(getApplicationContext(), Settings.GOOGLE_INAPP_SKU, SkuDetails.class);
                for (Purchase purchase : purchases) {
                    // Each purchase is paired with the same saved SKU, and the "resp_ok" event is
                    // logged once per purchase.
                    purchaseItems.add(new PurchaseItem(purchase, mSku));
                    Analytics.analyticsData(context, "inapp_purchase_resp_ok", bundle);
                    try {
                        // Micros are divided by 1,000,000 using integer division, which drops the
                        // fraction. For example, 129990000 micros gives 129. If the saved SKU is
                        // null, the catch below skips only the analytics for that purchase.
                        bundle.putSerializable("amount", mSku.getPriceAmountMicros() / 1000000L);
                        bundle.putSerializable("currency", mSku.getPriceCurrencyCode());
                        bundle.putSerializable("sku", purchase.getSku());
                        Analytics.analyticsData(context, "inapp_purchase_status_success", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The referral code is saved before the upload, so it is already stored when the
                // server result comes back.
                getRefrelCode();
                uploadPurchases(purchaseItems);
            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                // The store will not sell an owned item again, so the purchases cached as
                // unconsumed are sent to the server. A success there consumes them.
                List<PurchaseItem> items = helper.getUnconsumedPurchasesCache(getApplicationContext());
                Logger.d(TAG, "onPurchasesUpdated, ITEM_ALREADY_OWNED, items=" + items);
                uploadPurchases(items);

                Analytics.analyticsData(context, "inapp_purchase_resp_already_owned", bundle);
            } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                Logger.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");

                Analytics.analyticsData(context, "inapp_purchase_resp_user_cancelled", bundle);
            } else if (responseCode == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
                Logger.d(TAG, "inapp_purchase_resp_item_not_owned");
                Analytics.analyticsData(context, "inapp_purchase_resp_item_not_owned", bundle);
                showMessage(context.getResources().getString(R.string.sorry_you_do_not_have_access_to_this_plan));
            } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                Logger.d(TAG, "inapp_purchase_resp_billing_unavailable");
                Analytics.analyticsData(context, "inapp_purchase_resp_billing_unavailable", bundle);
                showMessage(context.getResources().getString(R.string.unable_to_connect_to_google_play_please_check_internet_connection));
            } else if (responseCode == BillingClient.BillingResponse.DEVELOPER_ERROR) {
                Logger.d(TAG, "inapp_purchase_resp_dev_error");
                Analytics.analyticsData(context, "inapp_purchase_resp_dev_error", bundle);
                showMessage(context.getResources().getString(R.string.we_encountered_an_error_please_try_again));
            } else if (responseCode == BillingClient.BillingResponse.ERROR) {
                Logger.d(TAG, "inapp_purchase_resp_error");
                Analytics.analyticsData(context, "inapp_purchase_resp_error", bundle);
                showMessage(context.getResources().getString(R.string.google_play_error_please_try_again));
            } else if (responseCode == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED) {
                Logger.d(TAG, "inapp_purchase_resp_feature_unsupported");
                Analytics.analyticsData(context, "inapp_purchase_resp_feature_unsupported", bundle);
                showMessage(context.getResources().getString(R.string.your_device_does_not_support_this_feature));
            } else if (responseCode == BillingClient.BillingResponse.ITEM_UNAVAILABLE) {
                Logger.d(TAG, "inapp_purchase_resp_item_unavailable");
                Analytics.analyticsData(context, "inapp_purchase_resp_item_unavailable", bundle);
                showMessage(context.getResources().getString(R.string.this_item_is_not_available));
            } else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                Logger.d(TAG, "inapp_purchase_resp_serv_disconnected");
                Analytics.analyticsData(context, "inapp_purchase_resp_serv_disconnected", bundle);
                showMessage(context.getResources().getString(R.string.internet_connection_error_please_try_again));
            } else if (responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                Logger.d(TAG, "inapp_purchase_resp_serv_unavailable");
                Analytics.analyticsData(context, "inapp_purchase_resp_serv_unavailable", bundle);
                showMessage(context.getResources().getString(R.string.google_billing_service_is_unavailable));
            } else {
                Logger.d(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                Analytics.analyticsData(context, "inapp_purchase_resp_code_" + responseCode, bundle);
                showMessage(context.getResources().getString(R.string.we_encountered_an_error_please_try_again));
            }
        }
    };

    /**
     * Only logs analytics. Setup success and consume completion drive no UI here; the button
     * redraw after a consume happens in consumeResponseListener.
     */
    BillingUpdatesListener listener = new BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
            Logger.d(TAG, "onBillingClientSetupFinished");
            Analytics.analyticsData(context, "inapp_client_setup_success");
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Logger.d(TAG, "onConsumeFinished, token=" + token + ", result=" + result);

            Bundle bundle = new Bundle();
            bundle.putSerializable("purchase_token", token);
            bundle.putSerializable("result_code", result);

            Analytics.analyticsData(context, "inapp_consume_finished");
        }
    };

    /**
     * Finds the purchase whose token matches, ignoring case. For ITEM_NOT_OWNED it only logs that
     * purchase; for other codes it removes it from inAppPurchaseList and redraws.
     */
    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(int resp, String token) {
            Logger.d(TAG, "onConsumeResponse, responseCode=" + resp);
            if (resp == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
                for (Purchase purchase : inAppPurchaseList) {
                    if (token.equalsIgnoreCase(purchase.getPurchaseToken())) {
                        Logger.d(TAG, "purchase=" + purchase);
                    }
                }
            } else if (inAppPurchaseList != null) {
                for (Purchase purchase : inAppPurchaseList) {
                    if (token.equalsIgnoreCase(purchase.getPurchaseToken())) {
                        inAppPurchaseList.remove(purchase);
                        Log.d(TAG, "initiateUI, line number = 1399");
                        initiateGooglePayBtns();
                        // The loop leaves right after the removal. Continuing a for-each over a
                        // list that was just changed would throw ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_in_app_payment_new);

        context = GoogleInAppPaymentActivity.this;
        Logger.d(TAG, "inside Oncreate");
        plansHolder = (LinearLayout) findViewById(R.id.plans_holder);
        topTextWebView = (WebView) findViewById(R.id.top_text);
        mccMnc = (TextView) findViewById(R.id.mcc_mnc);
        String nwk = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        mccMnc.setText("2131756838" + nwk + getString(R.string.operator));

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

        // A stored device ID that Commons.isIdDummy rejects marks this user as already registered,
        // so the purchase flows treat it as a renewal.
        String deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);
        if (!Commons.isIdDummy(deviceId)) {
            renewal = true;
        }
        isRenewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
        justRenew = getIntent().getBooleanExtra("justRenew", false);
        email = getIntent().getStringExtra("user");
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        isExisting = getIntent().getBooleanExtra("isExisting", false);
        try {
            // buyClick writes this same "google_array" key when it forwards a user without an
            // email, so the SKU list travels through that screen change. If parsing fails, the
            // array stays null.
            if (getIntent().hasExtra("google_array")) {
                googleInAppArray = new JSONArray(getIntent().getStringExtra("google_array"));
            }
        } catch (Exception e) {
            Logger.d(TAG, "google in app array not found");
        }
        sku_avail = getIntent().getStringExtra("sku");
        if (sku_avail != null) {
            // buyClick sends String.valueOf(SkuDetails), which the library renders as "SkuDetails:
            // " followed by the JSON. Removing the prefix leaves the JSON that the SkuDetails
            // constructor accepts. If that fails, sku stays null.
            sku_avail = sku_avail.replace("SkuDetails: ", "");
            try {
                sku = new SkuDetails(sku_avail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When a SKU was chosen beforehand, billing is started before initiateScreen runs.
        // initiateScreen then calls initAutomaticPayment, which opens the purchase for that SKU.
        if (sku != null) {
            if (googleInAppArray != null && googleInAppArray.length() == 0) {
                showMessage(context.getResources().getString(R.string.error_inititating_google_inapp_payment));
            } else {
                try {
                    // A malformed entry is logged and skipped, so the other SKUs are still split
                    // into the two lists.
                    for (int i = 0; i < googleInAppArray.length(); i++) {
                        try {
                            JSONObject jObject = googleInAppArray.getJSONObject(i);
                            String sku = jObject.getString("sku");
                            String sku_type = jObject.getString("sku_type");
                            if ("inapp".equalsIgnoreCase(sku_type)) {
                                inAppSKUs.add(sku);
                            } else {
                                subscriptionSKUs.add(sku);
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, e);
                            e.printStackTrace();
                        }
                    }
                    // Connects the billing client with all listeners. SKU details, purchase
                    // history and purchase results arrive later through the callbacks declared
                    // above.
                    helper.startInAppBilling(getApplicationContext(), inAppSKUs, subscriptionSKUs, listener, inAppHistoryResponseListener, subsHistoryResponseListener, skuDetailsResponseListener, purchasesUpdatedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            initiateScreen();
            initSlider();
        } else {
            // Without a chosen SKU, the screen is wired first and billing is started afterwards
            // from the same array.
            initiateScreen();
            initSlider();

            if (googleInAppArray == null || googleInAppArray.length() != 0) {
                try {
                    for (int i = 0; i < googleInAppArray.length(); i++) {
                        try {
                            JSONObject jObject = googleInAppArray.getJSONObject(i);
                            String sku = jObject.getString("sku");
                            String sku_type = jObject.getString("sku_type");
                            if ("inapp".equalsIgnoreCase(sku_type)) {
                                inAppSKUs.add(sku);
                            } else {
                                subscriptionSKUs.add(sku);
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, e);
                            e.printStackTrace();

                        }
                    }
                    helper.startInAppBilling(getApplicationContext(), inAppSKUs, subscriptionSKUs, listener, inAppHistoryResponseListener, subsHistoryResponseListener, skuDetailsResponseListener, purchasesUpdatedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (Commons.isIdDummy(SelectQueries.getSetting(this, Settings.DEVICE_ID))) {
            txt_refrel_code.setVisibility(View.GONE);
        } else {
            txt_refrel_code.setVisibility(View.GONE);
        }
        // Tapping the referral link reveals the input row where a code can be typed.
        txt_refrel_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linear_refrel_code.setVisibility(View.VISIBLE);
            }
        });
        // A referral code saved earlier is shown already filled in, and the link that would reveal
        // the row is hidden.
        String refrelCode = SelectQueries.getSetting(context, Settings.REFREL_CODE);
        if (refrelCode != null && !"".equalsIgnoreCase(refrelCode)) {
            txt_refrel_code.setVisibility(View.GONE);
            linear_refrel_code.setVisibility(View.VISIBLE);
            editText_refrel_code.setText(refrelCode);
        }
        // Runs on every creation. Purchases still in the helper's unconsumed cache are sent to the
        // server again, so one whose upload did not finish earlier can still be credited and
        // consumed.
        List<PurchaseItem> purchases = helper.getUnconsumedPurchasesCache(getApplicationContext());
        Logger.d(TAG, "inside pending getUnconsumedPurchasesCache, ITEM_ALREADY_OWNED, items=" + purchases);
        uploadPurchases(purchases);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the referral box into string_ref_code, which later intents pass as "RefrelCode". Only
     * a non-empty value is saved, so an empty box never overwrites a stored code.
     */
    private void getRefrelCode() {
        string_ref_code = editText_refrel_code.getText().toString();
        if (null != string_ref_code && !"".equalsIgnoreCase(string_ref_code)) {
            InsertQueries.setSetting(context, Settings.REFREL_CODE, string_ref_code);

        }
    }


    /**
     * Wires the WebViews, finds the promo and amount views, and may start the automatic payment.
     * It then reads the phone, SIM and promo inputs, and finally loads payment options from the
     * intent or the server.
     */
    private void initiateScreen() {
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once each page has loaded, its background is set to 0, which is fully
                // transparent, so the HTML appears over the layout's own background.
                view.setBackgroundColor(0);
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

        // On ACTION_UP a cancellable wait dialog is shown and onClick is posted 500 ms later;
        // onClick dismisses that dialog. Returning false lets the WebView still handle the touch
        // itself.
        View.OnTouchListener buttonHighlight = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        Logger.d(TAG, "onTouch, ACTION_UP");
                        try {
                            dialog = new ProgressDialog(context);
                            dialog.setMessage(context.getResources().getString(R.string.please_wait));
                            dialog.setCancelable(true);
                            dialog.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onClick(view);
                                }
                            }, 500);
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
                return false;
            }
        };
        btn1.setOnTouchListener(buttonHighlight);
        btn2.setOnTouchListener(buttonHighlight);
        btn3.setOnTouchListener(buttonHighlight);
        btn4.setOnTouchListener(buttonHighlight);
        btn5.setOnTouchListener(buttonHighlight);
        btn6.setOnTouchListener(buttonHighlight);
        btn1.setVerticalScrollBarEnabled(false);
        btn2.setVerticalScrollBarEnabled(false);
        btn3.setVerticalScrollBarEnabled(false);
        btn4.setVerticalScrollBarEnabled(false);
        btn5.setVerticalScrollBarEnabled(false);
        btn6.setVerticalScrollBarEnabled(false);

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

        // Called before the telephony fields are read, so the automatic payment and its server
        // request start as soon as the screen is wired.
        initAutomaticPayment();

        String contact = SelectQueries.getSetting(this, Settings.CONTACT);

        if (!TextUtils.isEmpty(contact)) {
            // Keeps the text after the first "-". For example, "12-345678" gives "345678". If
            // there is no "-", indexOf returns -1, the start index becomes 0, and the whole string
            // is kept.
            phone = contact.substring(contact.indexOf("-") + "-".length());
            Logger.d(TAG, "mobile :" + contact + "  " + phone);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = ((TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE));

            try {
                imei = TelephonyInfo.getInstance(this).getImsiSIM1();
            }catch (Exception e){
                e.printStackTrace();
            }
            networkOperator = telephonyManager.getSimOperator();
            serialNo = ContextCommons.getSerialNumber(context);

            if (networkOperator != null && !"".equals(networkOperator)) {
                // The first three digits are the MCC and the rest are the MNC. For example,
                // "40445" gives mcc "404" and mnc "45".
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }
        }

        CheckBox checkBox = (CheckBox) findViewById(R.id.promo_check);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checkbox changes are ignored while the progress layout is visible. The amount
                // rows are shown only when initialTxt already holds text.
                if (layoutProgress.getVisibility() == View.GONE) {
                    if (checked) {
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
            public void onClick(View view) {
                String mCode = code.getText().toString();
                // Codes of three or more characters are sent. For example, "AB" gets the error
                // hint, while "ABC" hides the keyboard and is submitted.
                if ("".equals(mCode) || mCode.length() <= 2) {
                    code.setError(context.getResources().getString(R.string.enter_valid_promocode));
                } else {
                    View vieww = getCurrentFocus();
                    if (vieww != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(vieww.getWindowToken(), 0);
                    }
                    promoCode = mCode;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("promo_code", promoCode);
                    bundle.putSerializable("query_id", query_id);
                    // Requests the options again with the promo code and the current query_id. A
                    // successful response replaces every button through applyPaymentOptions, and
                    // the apply result is logged as success or failure from "promo_status".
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
                        protected void afterExecution(boolean success, String msg, JSONObject responseJSON) {
                            try {
                                if (success) {
                                    String promoStatus = responseJSON.optString("promo_status");

                                    Bundle b = new Bundle();
                                    b.putSerializable("promo_code", promoCode);
                                    b.putSerializable("promo_status", promoStatus);
                                    if ("success".equalsIgnoreCase(promoStatus)) {
                                        Analytics.analyticsData(context, "promo_code_apply_success", b);
                                    } else {
                                        Analytics.analyticsData(context, "promo_code_apply_failure", b);
                                    }
                                    applyPaymentOptions(responseJSON.toString());
                                }

                                // Dismissed whether the request succeeded or not. The surrounding
                                // catch hides any exception thrown while the response is applied.
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute(bundle);
                }
            }
        });

        findViewById(R.id.edit_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutApplied.setVisibility(View.GONE);
                promoQue.setVisibility(View.VISIBLE);
                layoutVoucher.setVisibility(View.VISIBLE);
            }
        });


        // Options passed by the previous screen are applied directly, which avoids a network call.
        // Without them, GetPaymentMethodsTask fetches them with an empty bundle.
        String options = (String) getIntent().getSerializableExtra("paymentOptions");
        if (null != options && !"".equals(options)) {
            try {
                responseJSON = new JSONObject(options);
                query_id = responseJSON.optString("query_id");
                applyPaymentOptions(options);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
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
                protected void afterExecution(boolean success, String msg, JSONObject responseJSON) {
                    try {
                        if (success) {
                            applyPaymentOptions(responseJSON.toString());
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute(new Bundle());
        }
        from = getIntent().getStringExtra("from");

        // Hides the free basic plan link when this screen was opened with from = "basic".
        if ("basic".equals(from)) {
            freebasicPlan.setVisibility(View.GONE);
        }

        txt_need_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Need help");
                Intent intentt = new Intent(GoogleInAppPaymentActivity.this, ActivityTechSupport.class);
                intentt.putExtra("isFromPayment", "fromPayment");
                startActivity(intentt);
            }
        });

        freebasicPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored email means the user has no account yet, so they go to the start
                // screen and this activity finishes. Otherwise setTelephony requests a trial
                // voucher.
                if (SelectQueries.getSetting(GoogleInAppPaymentActivity.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                    Intent intent = new Intent(GoogleInAppPaymentActivity.this, ActivityStartV2.class);
                    intent.putExtra("DirectCustomDashboardActivity", "");
                    intent.putExtra("RefrelCode", string_ref_code);
                    startActivity(intent);
                    finish();
                } else {
                    setTelephony();
                }
            }
        });

        redemptionVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SelectQueries.getSetting(GoogleInAppPaymentActivity.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                    Intent intent = new Intent(GoogleInAppPaymentActivity.this, ActivityStartV2.class);
                    intent.putExtra("DirectCustomDashboardActivity", "");
                    intent.putExtra("RefrelCode", string_ref_code);
                    startActivity(intent);
                    finish();
                } else {
                    // Opens voucher redemption and passes on the renewal flags, the stored name
                    // and contact, and the referral code.
                    btnText = redemptionVoucher.getText().toString();
                    Analytics.buttonEvent(PaymentChoiceSDK.class.getSimpleName(), btnText);
                    Intent intentt = new Intent(GoogleInAppPaymentActivity.this, ActivityRenew.class);
                    intentt.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
                    intentt.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
                    intentt.putExtra("fullName", SelectQueries.getSetting(GoogleInAppPaymentActivity.this, Settings.FIRST_NAME));
                    intentt.putExtra("mobile", SelectQueries.getSetting(GoogleInAppPaymentActivity.this, Settings.CONTACT));
                    intentt.putExtra("truMobile", "");
                    intentt.putExtra("city", "");
                    intentt.putExtra("user", getIntent().getStringExtra("user"));
                    intentt.putExtra("communicationEmail", "");
                    intentt.putExtra("renewal", renewal);
                    intentt.putExtra("RefrelCode", string_ref_code);
                    startActivity(intentt);
                }
            }
        });

    }

    /**
     * Runs only when a SKU was chosen before this screen opened. The billing flow starts 2000 ms
     * later on the main thread, while the click event and the server request in
     * GoogleInAppRenderView start at once.
     */
    void initAutomaticPayment() {
        Logger.d(TAG, "initAutomaticPayment");
        try {
            if (sku != null && automaticPaymentFailed) {
                automaticPaymentFailed = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "starting billing flow");
                        helper.startBillingFlow(GoogleInAppPaymentActivity.this, sku);
                    }
                }, 2000);
                try {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("price", sku.getPriceAmountMicros() / 1000000L);
                    bundle.putSerializable("currency", sku.getPriceCurrencyCode());
                    bundle.putSerializable("sku", sku.getSku());
                    Analytics.analyticsData(context, "inapp_" + sku.getSku() + "_clicked", bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new GoogleInAppRenderView().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached only when scheduling or the server task throws. Resetting the flag allows a
            // later call to try again.
            automaticPaymentFailed = true;
        }
    }

    /**
     * Sends each tap to a target based on the tapped view's id. btn1 to btn4 buy a SKU, btn5 and
     * btn6 open other screens, and any other WebView is treated as carrying a payment-method JSON
     * tag.
     */
    public void onClick(View v){
        Logger.d(TAG, "inside onClick");
        intent = new Intent();

        WebView btn = (WebView) v;
        int resourceId = btn.getId();
        // The plan buttons close the touch dialog themselves before buying, because buyClick may
        // start another screen or the billing sheet.
        if (resourceId == btn1.getId() || resourceId == btn2.getId() || resourceId == btn3.getId() || resourceId == btn4.getId()) {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }
            buyListener.onClick(v);
        }


        // any other button except btn5 and btn6 carries a payment method as JSON tag
        else if (resourceId != btn5.getId() && resourceId != btn6.getId()) {
            // Without a stored email, the start screen is opened whatever the method is. Each
            // recognised method string saves the referral code and picks its own activity; an
            // unrecognised one keeps the blank intent created above.
            JSONObject json = (JSONObject) btn.getTag();
            try {
                String method = json.getString("method");
                if (SelectQueries.getSetting(this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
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

                // The event label joins method, currency and amount. For example, "CARD", "USD"
                // and "5" give "CARD_USD_5".
                btnText = method + "_" + json.optString("currency") + "_" + json.optString("amount");
                Analytics.buttonEvent(GoogleInAppPaymentActivity.class.getSimpleName(), btnText);
                // The promo code and query ID are passed on only when the last applied options
                // reported promo success. Nulls become "" so the extras are always strings.
                String promoStatus = responseJSON.optString("promo_status");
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

                Bundle bundle = new Bundle();
                bundle.putSerializable("currency", json.optString("currency"));
                bundle.putSerializable("amount", json.optString("amount"));
                bundle.putSerializable("payment_method", method);
                bundle.putSerializable("promo_code", promoCode);
                bundle.putSerializable("promo_status", promoStatus);
                bundle.putSerializable("query_id", query_id);
                bundle.putSerializable("payment_text", json.optString("voucher_text"));
                Analytics.analyticsData(this, "payment_btn_clicked", bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                // justRenew takes priority over renewVoucher. When neither is set, contact and
                // city details from settings are attached for a new purchase.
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
                intent.putExtra("jsonObject", json.toString());
                intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
                // The target screen opens only while a network is available; otherwise a toast
                // explains why nothing happened.
                if (!ContextCommons.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.internet_unavailable, Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
            }
        } else if (resourceId == btn5.getId()) {
            // btn5's tag is the "google_more_options_action" string set in applyPaymentOptions.
            // Matching is case-insensitive, and the tag picks which payment-choice screen opens.
            String tag = String.valueOf(btn.getTag());
            Logger.d(TAG, "onClick, btn5, action=" + tag);
            if ("sdk".equalsIgnoreCase(tag)) {
                getRefrelCode();

                intent = new Intent(this, PaymentChoiceSDK.class);
                intent.putExtra("RefrelCode", string_ref_code);
            }
            else if ("web".equalsIgnoreCase(tag)) {
                getRefrelCode();

                intent = new Intent(this, PaymentChoiceWebUpdated.class);
                intent.putExtra("RefrelCode", string_ref_code);
            }
            else if ("google".equalsIgnoreCase(tag)) {
                intent = new Intent(context, GoogleInAppPaymentActivity.class);
                intent.putExtra("RefrelCode", string_ref_code);
            } else if ("samsung".equalsIgnoreCase(tag)) {
                intent = new Intent(context, SamsungInAppPaymentActivity.class);
                intent.putExtra("RefrelCode", string_ref_code);
                intent.putExtra("ProductIds", "consumable,non-consumable,ARS");
            }

            // Copies every extra of the current intent and then overrides the referral code and
            // payment options. When this activity is relaunched, onCreate applies "paymentOptions"
            // without fetching them again.
            intent.putExtras(getIntent());
            intent.putExtra("RefrelCode", string_ref_code);
            intent.putExtra("paymentOptions", responseJSON.toString());
            startActivity(intent);
            Logger.d(TAG, "onClick btn5, after startActivity");
            Analytics.analyticsData(this, "more_options_btn_clicked");
            Logger.d(TAG, "onClick btn5, after analytics call");
        } else if (resourceId == btn6.getId()) {
            // btn6 always opens the activation screen, whatever its tag holds, and passes on the
            // current extras and options.
            getRefrelCode();
            intent = new Intent(this, RobiActivationActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("paymentOptions", responseJSON.toString());
            intent.putExtra("RefrelCode", string_ref_code);
            startActivity(intent);
            Analytics.analyticsData(this, "operator_btn_clicked");
        }

        // Closes the wait dialog from the touch listener. It is inside try because dialog is null
        // if onClick runs before any dialog was created.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the options and, when status is "success", reads the message, query ID and both
     * arrays, and shows "promo_msg" in an alert. It then hides all buttons and redraws them from
     * the new data.
     */
    private void applyPaymentOptions(String options) {
        try {
            responseJSON = new JSONObject(options);
            if ("success".equalsIgnoreCase(responseJSON.optString("status"))) {
                payment_msg = responseJSON.optString("msg");
                query_id = responseJSON.optString("query_id");
                // getJSONArray throws when a key is missing, so a response without
                // "payment_options" or "google_inapp" jumps to the catch. That skips the button
                // setup that follows.
                paymentChoiceArray = responseJSON.getJSONArray("payment_options");
                googleInAppArray = responseJSON.getJSONArray("google_inapp");
                String msg = responseJSON.optString("promo_msg");
                String promoStatus = responseJSON.optString("promo_status");
                if (!"".equalsIgnoreCase(msg)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(GoogleInAppPaymentActivity.this).create();
                    alertDialog.setMessage(msg);
                    alertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK clears the code field and promoCode whenever the promo
                            // was not applied successfully, so a rejected code is not sent on with
                            // a later payment.
                            if (!"success".equalsIgnoreCase(promoStatus)) {
                                promoCode = "";
                                code.setText("");
                            }
                        }
                    });
                    // This one exact message is never shown; any other non-empty promo message is.
                    if (msg != null && "Please enter valid Promo Code and Query ID".equalsIgnoreCase(msg)) {
                        alertDialog.dismiss();
                    } else {
                        alertDialog.show();
                    }
                }
            }

            // Each call starts with every button hidden. Only the buttons supported by this
            // response become visible again below.
            btn1.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            btn5.setVisibility(View.GONE);
            btn6.setVisibility(View.GONE);
            promoQue.setVisibility(View.GONE);

            String user_text = responseJSON.optString("user_text", "");
            String html_text = responseJSON.optString("html_text", "");
            String m_redemp_text = responseJSON.optString("redemption_text", "");
            String m_freebasic_text = responseJSON.optString("basic_plan_text", "");
            freebasicPlan.setText(Html.fromHtml(m_freebasic_text));
            redemptionVoucher.setText(Html.fromHtml(m_redemp_text));

            // The base URL points at the app assets, so the font URL inside getStyledFont's style
            // block resolves. JavaScript is enabled for the server-supplied HTML.
            topTextWebView.getSettings().setJavaScriptEnabled(true);
            topTextWebView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(user_text), "text/html", "UTF-8", "");

            bottomTextWebView.getSettings().setJavaScriptEnabled(true);
            bottomTextWebView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(html_text), "text/html", "UTF-8", "");
            if (googleInAppArray != null) {
                Log.d(TAG, "initiateUI, line number = 1097");
                initiateGooglePayBtns();
            }

            String moreOptionsTxt = responseJSON.optString("google_more_options_button");
            String moreOptionsBtnAction = responseJSON.optString("google_more_options_action");

            // btn5 appears only when the response gives button text. Its tag holds the action
            // string that onClick reads.
            if (!"".equals(moreOptionsTxt)) {
                btn5.loadDataWithBaseURL("file:///android_asset/", getStyledFont(moreOptionsTxt), "text/html", "UTF-8", "");
                btn5.setTag(moreOptionsBtnAction);
                btn5.setVisibility(View.VISIBLE);
            }
            String moreOptionsTxt5 = responseJSON.optString("operator_button_text_dummy");

            if (!"".equals(moreOptionsTxt5)) {
                btn6.loadDataWithBaseURL("file:///android_asset/", getStyledFont(moreOptionsTxt5), "text/html", "UTF-8", "");
                // btn6 receives the same action tag as btn5, but onClick does not read btn6's tag.
                btn6.setTag(moreOptionsBtnAction);
                btn6.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects user, SIM and device details into a positional list for TrialVoucherTask. The 14
     * entries must stay in the order added below, and the referral code is saved first so it can
     * be passed on after success.
     */
    public void setTelephony() {
        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String m_szImei = "";
        if (ActivityCompat.checkSelfPermission(GoogleInAppPaymentActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                m_szImei = TelephonyInfo.getInstance(this).getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String m_szDevIDShort =  ContextCommons.getSerialNumber(context);
        String m_DeviceModel = "" + Build.MODEL;
        String m_fullname = SelectQueries.getSetting(this, Settings.FIRST_NAME);
        String m_mobile = SelectQueries.getSetting(this, Settings.CONTACT);
        String m_truMobile = SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT);
        String m_city = SelectQueries.getSetting(this, Settings.CITY_COUNTRY);
        String m_email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        Boolean isExisting = getIntent().getBooleanExtra("isExisting", false);
        String communicationemail = SelectQueries.getSetting(this, Settings.COMMUNICATION_EMAIL);
        getRefrelCode();
        String simOperator = TelephonyMgr.getSimOperator();
        if (simOperator != null && !"".equals(simOperator)) {
            mcc = simOperator.substring(0, 3);
            mnc = simOperator.substring(3);
        }
        String m_isoCode = TelephonyMgr.getSimCountryIso();
        String m_registrationType = "0";
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();
        Set<String> emailSet = new HashSet<>();
        // emailVerify becomes true only when the stored email equals one of the device accounts
        // that match EMAIL_PATTERN. Nothing here sets it back to false.
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        if (emailSet.contains(email)) {
            emailVerify = true;
        }
        ArrayList<String> inputData = new ArrayList<>();
        inputData.add(m_fullname);
        inputData.add(m_mobile);
        inputData.add(m_truMobile);
        inputData.add(m_city);
        inputData.add(m_email);
        inputData.add(m_szImei);
        inputData.add(m_szDevIDShort);
        inputData.add(m_DeviceModel);
        inputData.add(mcc);
        inputData.add(mnc);
        inputData.add(m_registrationType);
        inputData.add(m_isoCode);
        inputData.add("" + emailVerify);
        inputData.add(communicationemail);
        new TrialVoucherTask(GoogleInAppPaymentActivity.this, inputData,  isExisting) {
            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(context);
                dialog.setMessage(context.getResources().getString(R.string.please_wait));
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected void onPostExecute(Boolean voucherStatus, String
                    exceptionMessage) {
                dialog.dismiss();
                // A granted voucher opens the admin screen in register mode as a fresh task and
                // finishes this one. A refusal shows the returned message as a toast.
                if (voucherStatus) {
                    Intent intent = new Intent(GoogleInAppPaymentActivity.this, AdminActivity.class);
                    intent.putExtra("ADMIN", "register");
                    intent.putExtra("RefrelCode", string_ref_code);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else
                    Toast.makeText(GoogleInAppPaymentActivity.this, exceptionMessage, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Pairs each SKU returned by the store with every googleInAppArray entry whose "sku" matches
     * it, ignoring case. count restarts at 0 on each call, so repeated calls fill the same buttons
     * in the same order.
     */
    public void initiateGooglePayBtns(){
        try {
            Log.d(TAG, "initiateUI, skuList = "+ skuList);
            if (skuList != null && !skuList.isEmpty()) {
                int count = 0;
                for (SkuDetails skuDetailsObject : skuList) {
                    String title = skuDetailsObject.getTitle();
                    // Cuts the title at the first " (". For example, "Gold Plan (Some App)"
                    // becomes "Gold Plan".
                    String[] titleArray = title.split(" [(]");
                    title = titleArray[0];
                    String description = skuDetailsObject.getDescription();
                    String price = skuDetailsObject.getPrice();
                    String sku = skuDetailsObject.getSku();
                    for (int j = 0; j < googleInAppArray.length(); j++) {
                        JSONObject json = googleInAppArray.getJSONObject(j);
                        String msg = json.getString("voucher_text");
                        Logger.d(TAG, json.toString());
                        String skuName = json.optString("sku");
                        if (sku.equalsIgnoreCase(skuName)) {
                            count++;
                            // Matches 1 to 3 go to btn1 to btn3. The fourth and any later match
                            // all use btn4, so a fifth match overwrites the fourth.
                            WebView webView = btn4;
                            if(count == 1){
                                webView = btn1;
                            }else if(count == 2){
                                webView = btn2;
                            }else if(count == 3){
                                webView = btn3;
                            }else if(count == 4){
                                webView = btn4;
                            }
                            // The entry's "voucher_text" is a template; @@title, @@desc and
                            // @@amount are replaced with the store's title, description and
                            // formatted price.
                            msg = msg.replaceAll("@@title", title).replaceAll("@@desc", description).replaceAll("@@amount", price);
                            webView.loadDataWithBaseURL("file:///android_asset/", getStyledFont(msg), "text/html", "UTF-8", "");


                                // The SkuDetails tag is what buyClick reads when this button is
                                // tapped.
                                webView.setTag(skuDetailsObject);
                                webView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the SkuDetails from the tapped view. A user without a stored email is sent to the
     * start screen with the SKU, the array and the current intent. Otherwise the billing flow
     * starts only when the SKU was saved.
     */
    void buyClick(View v){
        try {
            sku = (SkuDetails) v.getTag();

            Logger.d(TAG, "buyListener, onCLick, sku=" + sku);
            if (SelectQueries.getSetting(GoogleInAppPaymentActivity.this, Settings.EMAIL_ID).equalsIgnoreCase("")) {
                // Saved first in both branches, because purchasesUpdatedListener reads the SKU
                // back from settings to report price and currency.
                InsertQueries.setSetting(getApplicationContext(), Settings.GOOGLE_INAPP_SKU, sku);
                intent = new Intent(GoogleInAppPaymentActivity.this, ActivityStartV2.class);
                intent.putExtra("sku", String.valueOf(sku));
                intent.putExtra("google_array", googleInAppArray.toString());
                intent.putExtra("extras", getIntent().getExtras());
                intent.putExtra("sendback_intent", getIntent());
                startActivity(intent);
                finish();
            } else {
                // The billing flow starts only when setSetting returns a positive count. Otherwise
                // an error Snackbar is shown and no purchase begins.
                if (InsertQueries.setSetting(getApplicationContext(), Settings.GOOGLE_INAPP_SKU, sku) > 0) {
                    helper.startBillingFlow(GoogleInAppPaymentActivity.this, sku);

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("price", sku.getPriceAmountMicros() / 1000000L);
                        bundle.putSerializable("currency", sku.getPriceCurrencyCode());
                        bundle.putSerializable("sku", sku.getSku());
                        Analytics.analyticsData(context, "inapp_" + sku.getSku() + "_clicked", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new GoogleInAppRenderView().execute();
                } else {
                    showMessage(getString(R.string.google_pay_sku_error));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any progress dialog that is already showing is closed first, so only one is open at a time.
     */
    void showProgress(String title, String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, title, msg, true);
    }

    void closeProgress() {
        try {
            // Skipped while the activity is finishing; any exception during dismissal is caught.
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Puts a style block for the custom asset font in front of the content and adds <body> or
     * </body> only when missing; the check ignores case. For example, "Hi" becomes the style block
     * followed by "<body>Hi</body>".
     */
    public static String getStyledFont(String content) {
        String startTag = "";
        String endTag = "";
        if (!content.toLowerCase().contains("<body>")) {
            startTag = "<body>";
        }
        if (!content.toLowerCase().contains("</body")) {
            endTag = "</body>";
        }
        return "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/fonts/ROBIUNICODEMAIN_0.ttf\")}body {font-family: CustomFont;font-size: medium;text-align: justify;}</style>" +
                startTag +
                content +
                endTag;
    }

    /**
     * Posts the buyer's details to the server's payment request endpoint when a purchase starts.
     * status and msg start as localized error text and are replaced by the response.
     */
    private class GoogleInAppRenderView extends AsyncTask<Void, Void, Boolean> {
        private String status = context.getResources().getString(R.string.error);
        private String msg = context.getResources().getString(R.string.error_encountered_please_try_again_later);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            String response;
            boolean success = false;

            try {

                URL url = new URL(Constants.serverUrl() + "/payment/getGooglePaymentRequest");

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");

                con.setRequestProperty("Content-Type", "application/json");

                JSONObject object = new JSONObject();

                // Every value is passed through Commons.encodePostParameter before it goes into
                // the JSON body.
                object.put("billing_email", Commons.encodePostParameter(email));
                object.put("billing_name", Commons.encodePostParameter(SelectQueries.getSetting(GoogleInAppPaymentActivity.this, Settings.FIRST_NAME)));
                object.put("contact_no", Commons.encodePostParameter(SelectQueries.getSetting(GoogleInAppPaymentActivity.this, Settings.CONTACT)));
                object.put("mnc", Commons.encodePostParameter(networkOperator));
                object.put("payment_method", Commons.encodePostParameter("google"));
                try {
                    // The latest LDR message is optional; if reading it fails, the request is sent
                    // without it.
                    String lastExpName = SelectQueries.getLatestLDRMsg(context);
                    object.put("LAST_LDR", Commons.encodePostParameter(lastExpName));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Send the POST out
                DataOutputStream output = new DataOutputStream(con.getOutputStream());
                output.writeBytes(object.toString());
                output.flush();
                output.close();

                int resp = con.getResponseCode();
                StringBuffer sb = new StringBuffer();
                // Only HTTP 200 is parsed. For any other code, msg comes from Commons.getWSErrors
                // for that status. Success requires "status" equal to "success".
                if (resp == 200) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(con.getInputStream(), "utf-8"));

                    String responseLine;

                    while ((responseLine = br.readLine()) != null) {
                        sb.append(responseLine);
                    }
                    br.close();
                    response = sb.toString();
                    JSONObject respObj = new JSONObject(response);

                    status = respObj.optString("status");
                    msg = respObj.optString("msg");

                    if ("success".equalsIgnoreCase(status)){
                        success = true;
                        // A server success also clears automaticPaymentFailed, so
                        // initAutomaticPayment will not run the flow again.
                        automaticPaymentFailed = false;
                    }
                } else {
                    status = "error";
                    msg = Commons.getWSErrors(context, resp);
                }
                return success;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the purchases to the server in UploadGooglePurchaseTask behind a progress dialog. The
     * result array is handled below, with one object per purchase.
     */
    void uploadPurchases(List<PurchaseItem> purchases) {
        Logger.d(TAG, "inside uploadPurchases" + purchases);

        new UploadGooglePurchaseTask(getApplicationContext(), purchases) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("", context.getResources().getString(R.string.please_wait));
            }

            @Override
            protected void onPostExecute(JSONArray results) {
                Logger.d(TAG, "inside uploadPurchases onPostExecute" + results);

                super.onPostExecute(results);
                try {
                    if (results != null) {
                        JSONObject uploadedPurchase = null;
                        try {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject result = null;
                                try {
                                    result = results.getJSONObject(i);
                                    String status = result.optString("status");
                                    String msg = result.optString("msg");
                                    Logger.d(TAG, "inside UploadGooglePurchaseTask, onPostExecute status = " + status);
                                    // Each successful result marks the amount as consumed,
                                    // consumes that token and thanks the user. A failed result
                                    // shows an error but does not stop the loop over the other
                                    // results.
                                    if ("success".equalsIgnoreCase(status)) {
                                        InsertQueries.setSetting(GoogleInAppPaymentActivity.this, Settings.AMOUNT_CONSUMED, "done");
                                        String purchaseToken = result.optString("purchase_token");
                                        Logger.d(TAG, "inside UploadGooglePurchaseTask, onPostExecute purchaseToken = " + purchaseToken);
                                        helper.consumePurchase(purchaseToken, consumeResponseListener);
                                        String billingMsg = context.getResources().getString(R.string.thank_you_for_your_purchase);
                                        showMessage(billingMsg);
                                        String voucherStatus = result.optString("voucher_status");
                                        if ("active".equalsIgnoreCase(voucherStatus)) {
                                            // Only the last successful result whose voucher is
                                            // active is kept. For example, if two results both
                                            // succeed with active vouchers, only the second
                                            // voucher is registered.
                                            uploadedPurchase = result;
                                        }
                                    } else {
                                        String billingMsg = context.getResources().getString(R.string.there_was_an_error_completing);
                                        showMessage(billingMsg);

                                    }

                                } catch (Exception e) {
                                    Logger.e(TAG, e);
                                }
                            }
                            if (uploadedPurchase != null) {
                                postPaymentUpload(uploadedPurchase);
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, e);

                        }
                    }
                } finally {
                    // In finally, so the progress dialog closes even when the results are null or
                    // malformed.
                    closeProgress();
                }
            }
        }.execute();
    }

    /**
     * Registers the voucher the server returned for the stored username. emailVerify is true only
     * when GET_ACCOUNTS is granted and that username is a device account matching EMAIL_PATTERN.
     */
    private void postPaymentUpload(JSONObject uploadedPurchase) {
        Logger.d(TAG, "inside UploadGooglePurchaseTask, onPostExecute postPaymentUpload = " + uploadedPurchase);
        String username = SelectQueries.getSetting(context, Settings.EMAIL_ID);
        boolean emailVerify = false;
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccounts();
            Set<String> emailSet = new HashSet<>();
            for (Account account : accounts) {
                if (EMAIL_PATTERN.matcher(account.name).matches()) {
                    emailSet.add(account.name);
                }
            }

            if (emailSet.contains(username)) {
                emailVerify = true;
            }
        }
        String voucher = uploadedPurchase.optString("voucher");
        new RegistrationTask(context, voucher, "", "", username, "", "", "", "", "", renewal, false, emailVerify, "", false, "") {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    if (renewal) {
                        showProgress("", context.getResources().getString(R.string.renewing_your_registration));
                    } else {
                        showProgress("", context.getResources().getString(R.string.registering_your_device));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterExecution(String[] result) {
                try {
                    closeProgress();
                    // A usable result has exactly two elements: a status and a message. Any other
                    // shape, including null, shows the generic registration error.
                    if (result != null && result.length == 2) {
                        if ("success".equalsIgnoreCase(result[0])) {
                            Logger.d(TAG, "Payment Successful");
                            Analytics.analyticsData(context, "inapp_reg_update_success");
                        } else {
                            showMessage(result[1]);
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
     * Uses plansHolder as the Snackbar anchor. Failures are only printed, so callers never see an
     * exception from here.
     */
    private void showMessage(String message) {
        try {
            Snackbar.make(plansHolder, message, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, the dashboard is started before the
        // activity finishes, so going back does not leave the app.
        if (isTaskRoot()) {
            Intent dashboard = new Intent(context, DirectCustomDashboardActivity.class);
            dashboard.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dashboard);
        } else if (amount_consumed != null && !"".equalsIgnoreCase(amount_consumed) && "pending".equalsIgnoreCase(amount_consumed)) {
            Intent dashboard = new Intent(context, DirectCustomDashboardActivity.class);
            dashboard.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dashboard);

        }
        super.onBackPressed();
        finish();
    }


    /**
     * Fills the image list, attaches the pager and its indicator, and auto-advances every 3000 ms
     * after a first 3000 ms delay.
     */
    private void initSlider() {
        for (int i = 0; i < Constants.SLIDER_IMAGES.length; i++)
            ImagesArray.add(Constants.SLIDER_IMAGES[i]);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new SlidingImage_Adapter(this, ImagesArray));

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);

        final float density = getResources().getDisplayMetrics().density;
        indicator.setRadius(5 * density);

        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                // setCurrentItem uses the value first and then increments it. With NUM_PAGES of 3
                // the pages shown are 0, 1 and 2, then currentPage equals 3 and starts again at 0.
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
                // The TimerTask runs on the timer's own thread, so the page change is posted to
                // the Handler created in initSlider, which runs it on the UI thread.
                handler.post(Update);
            }
        }, 3000, 3000);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // After a manual swipe to position 2, currentPage becomes 3, so the next timer
                // tick continues from the page after the one the user chose.
                currentPage = position + 1;
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

}
