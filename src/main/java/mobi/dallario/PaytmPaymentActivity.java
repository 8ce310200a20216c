/*
 * Runs a Paytm checkout for one purchase and then registers the device with the voucher the server
 * returns. onCreate reads the intent extras and stored settings, then starts PaytmRenderView at
 * once. That task asks the server for signed order parameters and stores them in fields.
 * PaytmService reads those fields to open the Paytm SDK. A finished transaction goes to
 * PaymentResponseHandler, which reports it to the server and on success starts RegistrationTask.
 * PromoCode validates a voucher and restarts the same request chain with the discounted amount,
 * and the helpers showProgress, showError, closeProgress and showList switch the shared layout
 * between its states.
 */
package mobi.dallario;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Currency;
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
import mobi.dallario.login.RegistrationTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each background task is an inner class, so it reads and writes the activity's fields directly.
 * Values set in doInBackground, such as the Paytm parameters, are visible to the callbacks that
 * run after it.
 */
public class PaytmPaymentActivity extends AppCompatActivity {

    private static final String TAG = PaytmPaymentActivity.class.getSimpleName();
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    private Button retry, paypal_btn;
    private Context context;
    private TextView error_msg, progress_txt, payment_msg, payment_hdr_msg, initialTxt, discountTxt, finalTxt;
    private LinearLayout error_holder, promoQue, layoutProgress, layoutVoucher, layoutDiscount, layoutFinal, layoutInitial, layoutApplied;
    private EditText code;
    private ProgressBar progressBar;
    /**
     * Read from the "renewal" intent extra; it picks the progress text used during registration.
     */
    private boolean renewal = false;
    /**
     * Strings start empty, so values that are never filled are sent to the server as empty text
     * rather than null.
     */
    private String email = "", imei = "", networkOperator = "", serialNo = "", voucher_txt = "", amount = "", currency = "", merchant_id="", query_id="";
    /**
     * promoString holds the voucher last submitted through the OK button, and PostPaypal sends it
     * as promo_code.
     */
    private String phone = "", promoString = "", status = "";
    /**
     * Created in PaytmRenderView.onPreExecute and dismissed in its onPostExecute; it is not
     * cancelable, so it blocks the screen while the order request runs.
     */
    private ProgressDialog dialog;
    /**
     * Filled by PostPaypal only when the verify call reports success.
     */
    private String voucher_code;
    String btnText, promoCode;
    String mnc;
    /**
     * PaytmRenderView fills these fields from the server's paytm_params object, and PaytmService
     * copies them into the order map. They must be set before PaytmService runs.
     */
    String mid, order_id, cust_id, industry_type_id, channel_id, txn_amount, website, callback_url, checksumhash, payt_status, msg;
    /**
     * Filled by PaymentResponseHandler from a successful server reply; voucher becomes the body
     * passed to RegistrationTask.
     */
    String payment_mode, card_name, cy, tracking_id, bank_ref_no, comment, billing_email, voucher;
    String redirectUrl, inResponse, patmParem;
    String countryCode = "";
    byte[] deviceLaungage_byte, userLaungage_byte;
    private String deviceLaungage = "";
    private String paypal_clientkey;
    int app_version_code = 0;
    /**
     * Parsed from the "jsonObject" intent extra and re-sent as text in every order request. It
     * stays null if the extra is missing or cannot be parsed.
     */
    JSONObject json;
    /**
     * Set in onActivityResult from the payment confirmation and sent by PostPaypal as
     * paytm_response.
     */
    private JSONObject paypalResponseJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paytmpayment_activity);
        // Kept so the inner tasks and listeners can reach resources and services through one
        // reference.
        context = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        retry = (Button) findViewById(R.id.retry);
        paypal_btn = (Button) findViewById(R.id.paypal_btn);
        error_msg = (TextView) findViewById(R.id.error_msg);
        progress_txt = (TextView) findViewById(R.id.progress_txt);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        error_holder = (LinearLayout) findViewById(R.id.error_holder);
        payment_msg = (TextView) findViewById(R.id.payment_msg);
        payment_hdr_msg = (TextView) findViewById(R.id.payment_hdr_msg);
        promoQue = (LinearLayout) findViewById(R.id.promo_que);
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
        // Both renewal and the optional promo_code and query_id extras are read here. Missing
        // strings become empty text so later string joins and JSON fields do not carry null.
        renewal = getIntent().getBooleanExtra("renewal", false);
        Intent intent = getIntent();
        promoCode = intent.getStringExtra("promo_code");
        if (promoCode == null) {
            promoCode = "";
        }
        query_id = intent.getStringExtra("query_id");
        if (query_id == null) {
            query_id = "";
        }
        // If parsing fails the exception is only printed, and json stays null for the first order
        // request.
        String strJson = intent.getStringExtra("jsonObject");
        try {
            json = new JSONObject(strJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The intent's "user" value is replaced on the next line by the stored EMAIL_ID setting,
        // so the stored value is the one used.
        email = getIntent().getStringExtra("user");
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        String mobile = SelectQueries.getSetting(this, Settings.CONTACT);
        if (!TextUtils.isEmpty(mobile)) {
            // Keeps the text after the first hyphen, so "91-9876543210" gives "9876543210". With
            // no hyphen, indexOf returns -1 and the sum is 0, so the whole string is kept.
            phone = mobile.substring(mobile.indexOf("-") + "-".length());
            Log.d(TAG, "mobile :" + mobile + "  " + phone);
        }
        // Device identifiers are read only when READ_PHONE_STATE is granted; otherwise imei,
        // networkOperator and serialNo keep their empty defaults.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            try {
                // A failure while reading the first SIM value is logged and leaves imei empty. The
                // operator and serial are still read after it.
                imei = TelephonyInfo.getInstance(this).getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d(TAG, e.toString());
            }
            networkOperator = telephonyManager.getSimOperator();
            serialNo = ContextCommons.getSerialNumber(context);
        }
        CheckBox checkBox = (CheckBox) findViewById(R.id.promo_check);
        // The promo checkbox only switches the voucher area and the amount breakdown. It does
        // nothing while a promo request is running, that is, while layoutProgress is visible.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(layoutProgress.getVisibility() == View.GONE) {
                    if (isChecked) {
                        layoutVoucher.setVisibility(View.VISIBLE);
                        // The breakdown rows are shown again only if a discount was already
                        // displayed, which is when initialTxt holds text from displayDiscount.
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
                        // Unchecking rebuilds the button label from the fixed prefix, currency and
                        // amount. After a discount is applied, amount holds the final amount that
                        // displayDiscount stored.
                        paypal_btn.setText("2131756480" + currency + " " + amount);
                    }
                }
            }
        });
        // Submits the typed voucher. Codes of length 3 or more are accepted, so "ab" is rejected
        // with an inline error and "abc" starts PromoCode.
        findViewById(R.id.ok_voucher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String voucherString = code.getText().toString();
                if (!"".equals(voucherString) && voucherString.length() > 2) {
                    // The keyboard is hidden before the request so it does not cover the progress
                    // layout.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imn = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imn.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // The voucher is remembered in promoString before validation, so PostPaypal
                    // can send it later.
                    promoString = voucherString;
                    new PromoCode(voucherString, query_id).execute();
                } else {
                    code.setError(context.getResources().getString(R.string.enter_valid_promocode));
                }
            }
        });
        // Reopens the voucher input after a discount was applied. displayDiscount had hidden
        // promoQue and shown the applied layout.
        findViewById(R.id.edit_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutApplied.setVisibility(View.GONE);
                promoQue.setVisibility(View.VISIBLE);
                layoutVoucher.setVisibility(View.VISIBLE);
            }
        });
        // The order request starts as soon as the screen is built, without any tap. A valid promo
        // code later starts it again.
        onStartTransaction(findViewById(R.id.paypal_btn));
    }

    @Override
    public void onBackPressed() {
        // The explicit finish after super closes this screen so back never leaves it showing.
        super.onBackPressed();
        finish();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved app language, so every resource string in this
        // activity, including the server messages built from resources, uses that language.
        String lang = Commons.getLang(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view under the class's simple name each time the screen comes to the
        // foreground.
        Analytics.analyticsData(context, PaytmPaymentActivity.class.getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied again on every start because returning from the Paytm screen can bring the
        // keyboard back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * Builds the order from the fields that PaytmRenderView stored and opens the production Paytm
     * flow. Each callback either hands the result to PaymentResponseHandler or shows a toast, logs
     * an analytics event and closes the activity.
     */
    public void PaytmService() {
            PaytmPGService Service = PaytmPGService.getProductionService();

            // parameters required to construct the PaytmOrder object
            Map<String, String> paramMap = new HashMap<String, String>();

            // Each key is copied verbatim from the server's reply. Changing a value here, after
            // the server signed it with CHECKSUMHASH, would leave the order inconsistent with that
            // hash.
            paramMap.put("MID", mid);
            paramMap.put("ORDER_ID", order_id);
            paramMap.put("CUST_ID", cust_id);
            paramMap.put("INDUSTRY_TYPE_ID", industry_type_id);
            paramMap.put("CHANNEL_ID", channel_id);
            paramMap.put("TXN_AMOUNT", txn_amount);
            paramMap.put("WEBSITE", website);
            paramMap.put("CALLBACK_URL", callback_url);
            paramMap.put("CHECKSUMHASH", checksumhash);

            PaytmOrder Order = new PaytmOrder(paramMap);

            Service.initialize(Order, null);

            // start payment service call here
            Service.startPaymentTransaction(this, true, true,
                new PaytmPaymentTransactionCallback() {
                    @Override
                    public void onTransactionResponse(Bundle inResponse) {
                        Logger.d("onTransactionResponse", "Payment Transaction : " + inResponse);
                        // A copy is used so the analytics extras (amount and currency) are not
                        // added to the bundle sent to the server.
                        Bundle bundle = new Bundle();
                        bundle.putAll(inResponse);
                        // Only a STATUS equal to TXN_SUCCESS, ignoring case, counts as success for
                        // analytics. The server still receives every response.
                        if ("TXN_SUCCESS".equalsIgnoreCase(bundle.getString("STATUS"))) {
                            bundle.putSerializable("amount", inResponse.getString("TXNAMOUNT"));
                            bundle.putSerializable("currency", inResponse.getString("CURRENCY"));
                            Analytics.analyticsData(context, "paytm_status_success", bundle);
                        } else {
                            Analytics.analyticsData(context, "paytm_status_failure", bundle);
                        }
                        new PaymentResponseHandler().execute(inResponse);
                    }

                    @Override
                    public void networkNotAvailable() {
                        Toast.makeText(getBaseContext(), R.string.internet_connection_error_please_try_again, Toast.LENGTH_LONG).show();
                        Analytics.analyticsData(context, "paytm_network_unavailable");
                        finish();
                    }

                    @Override
                    public void clientAuthenticationFailed(String inErrorMessage) {
                        Toast.makeText(getBaseContext(), R.string.invalid_user_id_password_please_try_again, Toast.LENGTH_LONG).show();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("error_msg", inErrorMessage);
                        Analytics.analyticsData(context, "paytm_client_authentication_failed", bundle);
                        finish();
                    }

                    @Override
                    public void someUIErrorOccurred(String inErrorMessage) {
                        Toast.makeText(getBaseContext(), R.string.paytm_error_please_try_again, Toast.LENGTH_LONG).show();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("error_msg", inErrorMessage);
                        Analytics.analyticsData(context, "paytm_ui_error", bundle);
                        finish();
                    }

                    @Override
                    public void onErrorLoadingWebPage(int iniErrorCode,
                                                      String inErrorMessage, String inFailingUrl) {
                        Toast.makeText(getBaseContext(), R.string.error_loading_paytm_please_try_again, Toast.LENGTH_LONG).show();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("error_msg", inErrorMessage);
                        Analytics.analyticsData(context, "paytm_error_loading_page", bundle);
                        finish();
                    }

                    @Override
                    public void onBackPressedCancelTransaction() {
                        // The cancel path is logged locally and sent to analytics without any
                        // server call.
                        Log.d(TAG, "onBackPressedCancelTransaction");
                        Toast.makeText(getBaseContext(), R.string.payment_cancelled, Toast.LENGTH_LONG).show();
                        Analytics.analyticsData(context, "paytm_transaction_back_clicked");
                        finish();

                    }
                    @Override
                    public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                        Log.d("LOG", "Payment Transaction Failed " + inErrorMessage);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("error_msg", inErrorMessage);
                        // The SDK's response extras are merged after the error text, so if they
                        // also hold an "error_msg" key, that key replaces the message put just
                        // above.
                        bundle.putAll(inResponse);
                        Analytics.analyticsData(context, "paytm_transaction_cancelled",  bundle);
                        Toast.makeText(getBaseContext(), R.string.payment_transaction_failed, Toast.LENGTH_LONG).show();
                        finish();
                        finish();
                    }

                });
    }


    /**
     * Entry point for the initial request and for the restart after a promo is applied; the view
     * argument is not used. It records the current button label for analytics and then starts a
     * new order request.
     */
    public void onStartTransaction(View view) {
        Logger.d(TAG, "inside paytm onStartTransaction");
        btnText = paypal_btn.getText().toString();
        Analytics.analyticsData(context, "paytm_start_transaction");
        new PaytmRenderView().execute();

    }

    /**
     * Switches the voucher area to its applied state and stores finalAmt in amount, which later
     * drives the button label, the PostPaypal request and the PayPal purchase price.
     */
    private void displayDiscount(String initialAmt, String discountAmt, String finalAmt) {
        layoutProgress.setVisibility(View.GONE);
        layoutApplied.setVisibility(View.VISIBLE);
        promoQue.setVisibility(View.GONE);
        // Focus is cleared so the keyboard does not reopen on the hidden voucher field.
        code.clearFocus();
        amount = finalAmt;
        initialTxt.setText(initialAmt);
        discountTxt.setText(discountAmt);
        finalTxt.setText(finalAmt);
        layoutInitial.setVisibility(View.VISIBLE);
        layoutDiscount.setVisibility(View.VISIBLE);
        layoutFinal.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the purchase header and message with the pay button and promo area, and rebuilds the
     * button label from currency and amount.
     */
    private void showList(String header, String msg) {
        payment_msg.setVisibility(View.VISIBLE);
        payment_hdr_msg.setVisibility(View.VISIBLE);
        paypal_btn.setVisibility(View.VISIBLE);
        promoQue.setVisibility(View.VISIBLE);
        payment_hdr_msg.setText(header);
        payment_msg.setText(msg);
        paypal_btn.setText("2131756480" + currency + " " + amount);
    }

    /**
     * Hides the content, the error area and the pay button, and shows the spinner with the given
     * text. closeProgress or showError undoes this.
     */
    private void showProgress(String message) {
        payment_msg.setVisibility(View.GONE);
        payment_hdr_msg.setVisibility(View.GONE);
        promoQue.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        error_holder.setVisibility(View.GONE);
        error_msg.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        paypal_btn.setVisibility(View.GONE);
        progress_txt.setText(message);
        error_msg.setText("");

    }

    /**
     * Replaces the spinner with the error message and a retry button. Each call installs a fresh
     * listener, and retry restarts the whole order request, not just the step that failed.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        error_holder.setVisibility(View.VISIBLE);
        error_msg.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics records the retry button's label as the event name.
                btnText = retry.getText().toString();
                Analytics.buttonEvent(PaytmPaymentActivity.class.getSimpleName(), btnText);
                new PaytmRenderView().execute();
            }
        });
        progress_txt.setText("");
        error_msg.setText(message);
    }

    /**
     * Hides the spinner and error area and clears both texts. The content hidden by showProgress
     * is not restored here.
     */
    private void closeProgress() {
        progressBar.setVisibility(View.GONE);
        error_holder.setVisibility(View.GONE);
        error_msg.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        progress_txt.setText("");
        error_msg.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                try {
                    Log.i("paymentExample", confirm.toJSONObject().toString(4));
                    // amount is parsed as a long, so it must be whole-number text such as "499".
                    // currency must be a valid ISO 4217 code for Currency.getInstance.
                    PurchaseEvent event = new PurchaseEvent().putItemPrice(BigDecimal.valueOf(Long.parseLong(amount)))
                            .putCurrency(Currency.getInstance(currency))
                            .putItemName("Pay pal")
                            .putItemType(voucher_txt)
                            .putItemId(query_id)
                            .putSuccess(true);
                    Answers.getInstance().logPurchase(event);
                    // The confirmation JSON is round-tripped through its indented text into a new
                    // object that PostPaypal sends.
                    paypalResponseJson = new JSONObject(confirm.toJSONObject().toString(4));
                    new PostPaypal().execute();
                } catch (JSONException e) {
                    Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.an_extremely_unlikely_failure_occurred) + e, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("paymentExample", "The user canceled.");
            Toast.makeText(getApplicationContext(), R.string.payment_canceled, Toast.LENGTH_LONG).show();
            finish();
        } else if (resultCode == com.paypal.android.sdk.payments.PaymentActivity.RESULT_EXTRAS_INVALID) {
            Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            Toast.makeText(getApplicationContext(), R.string.an_invalid_payment_or_paytmConfiguration, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Reports a finished Paytm transaction to the server and, on success, registers the device
     * with the returned voucher. Its status and msg fields belong to the task; the activity's own
     * status field is not touched.
     */
    class PaymentResponseHandler extends AsyncTask<Bundle, Void, Void> {
        /**
         * Defaults apply when the request throws, so a failed connection ends in showError with
         * the connectivity message.
         */
        private String status = context.getResources().getString(R.string.error);
        private String msg = context.getResources().getString(R.string.Please_check_internet_connectivity);

        @Override
        protected Void doInBackground(Bundle... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Constants.serverUrl() + "/payment/PaytmResponseHandler").openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject object = new JSONObject();
                Bundle inResponse = params[0];
                // Copies the gateway fields one by one. A key the SDK did not return gives null,
                // which JSONObject.put drops from the object.
                object.put("STATUS", inResponse.getString("STATUS"));
                object.put("CHECKSUMHASH", inResponse.getString("CHECKSUMHASH"));
                object.put("BANKNAME", inResponse.getString("BANKNAME"));
                object.put("ORDERID", inResponse.getString("ORDERID"));
                object.put("TXNAMOUNT", inResponse.getString("TXNAMOUNT"));
                object.put("TXNDATE", inResponse.getString("TXNDATE"));
                object.put("MID", inResponse.getString("MID"));
                object.put("TXNID", inResponse.getString("TXNID"));
                object.put("RESPCODE", inResponse.getString("RESPCODE"));
                object.put("PAYMENTMODE", inResponse.getString("PAYMENTMODE"));
                object.put("BANKTXNID", inResponse.getString("BANKTXNID"));
                object.put("CURRENCY", inResponse.getString("CURRENCY"));
                object.put("GATEWAYNAME", inResponse.getString("GATEWAYNAME"));
                object.put("RESPMSG", inResponse.getString("RESPMSG"));
                object.put("ORDER_ID", inResponse.getString("ORDER_ID"));
                try {
                    // "" + turns a null message into the text "null" before encoding, so the field
                    // is always present. A failure here only skips LAST_LDR; the post still goes
                    // out.
                    object.put("LAST_LDR", Commons.encodePostParameterforPaytm("" + SelectQueries.getLatestLDRMsg(context)));
                    Logger.d(TAG, String.valueOf(object));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // writeBytes sends only the low byte of each char, so the body is exact only for
                // single-byte characters.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(object.toString());
                wr.flush();
                wr.close();
                int responseCode = connection.getResponseCode();
                Logger.d(TAG, String.valueOf(responseCode));
                StringBuffer response = new StringBuffer();
                // Only HTTP 200 is parsed; any other code sets status to "error" and uses the
                // message that Commons.getWSErrors gives for that code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    Logger.d(TAG, "jsonObj Transaction : " + response);
                    JSONObject jsonObj = new JSONObject(response.toString());
                    // The outcome key here is order_status, unlike the "status" key the other
                    // endpoints use.
                    status = jsonObj.optString("order_status");
                    msg = jsonObj.optString("msg");
                    if ("success".equalsIgnoreCase(status)) {
                        payment_mode = jsonObj.optString("payment_mode");
                        // On success the server's amount replaces the activity's amount field, and
                        // the other payment details are kept for later use.
                        amount = jsonObj.optString("amount");
                        card_name = jsonObj.optString("card_name");
                        cy = jsonObj.optString("cy");
                        tracking_id = jsonObj.optString("tracking_id");
                        bank_ref_no = jsonObj.optString("bank_ref_no");
                        comment = jsonObj.optString("comment");
                        billing_email = jsonObj.optString("billing_email");
                        voucher = jsonObj.optString("voucher");
                    }
                    return null;
                } else {
                    status = "error";
                    msg = Commons.getWSErrors(PaytmPaymentActivity.this.context, responseCode);
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the pay button and shows the wait text while the report is sent.
            showProgress(context.getResources().getString(R.string.please_wait));
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // Only the exact word "success", ignoring case, starts registration. Any other status,
            // including the default error text, shows msg with a retry button.
            if ("success".equalsIgnoreCase(status)) {

                String voucherBody = voucher;
                String alternateContact = SelectQueries.getSetting(PaytmPaymentActivity.this, Settings.ALTERNATE_CONTACT);
                String commEmail = SelectQueries.getSetting(PaytmPaymentActivity.this, Settings.COMMUNICATION_EMAIL);
                String name = SelectQueries.getSetting(PaytmPaymentActivity.this, Settings.FIRST_NAME);
                String location = SelectQueries.getSetting(PaytmPaymentActivity.this, Settings.CITY_COUNTRY);
                // Stays false unless GET_ACCOUNTS is granted and the stored e-mail is the name of
                // one of the device accounts.
                boolean isValidId = false;
                // the e-mail counts as valid only if it belongs to an account on this device
                if (ActivityCompat.checkSelfPermission(PaytmPaymentActivity.this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    // Only account names that look like e-mail addresses are collected. The lookup
                    // then compares names exactly, including case.
                    Account[] accounts = AccountManager.get(PaytmPaymentActivity.this).getAccounts();
                    Set<String> emailSet = new HashSet<String>();
                    for (Account account : accounts) {
                        if (EMAIL_PATTERN.matcher(account.name).matches()) {
                            emailSet.add(account.name);
                        }
                    }
                    if (emailSet.contains(email)) {
                        isValidId = true;
                    }
                }
                // Registration gets the voucher returned by the payment report, stored profile
                // settings, the renewal flag and the intent's isFamily extra. Its result comes
                // back through afterExecution.
                new RegistrationTask(PaytmPaymentActivity.this, voucherBody, name, "", email, PaytmPaymentActivity.this.phone, alternateContact, location, "", "", renewal, false, isValidId, commEmail, getIntent().getBooleanExtra("isFamily", false), "") {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The success message is hidden before showing progress, so it does not
                        // sit beside the registration spinner.
                        PaytmPaymentActivity.this.findViewById(R.id.success_msg).setVisibility(View.GONE);
                        try {
                            if (PaytmPaymentActivity.this.renewal) {
                                PaytmPaymentActivity.this.showProgress(PaytmPaymentActivity.this.context.getResources().getString(R.string.renewing_your_registration));
                            } else {
                                PaytmPaymentActivity.this.showProgress(PaytmPaymentActivity.this.context.getResources().getString(R.string.registering_your_device));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void afterExecution(String[] status) {
                        try {
                            PaytmPaymentActivity.this.closeProgress();
                            if (status != null && status.length == 2) {
                                if ("success".equalsIgnoreCase(status[0])) {
                                    // Success only closes the progress and logs the event; the
                                    // activity stays open.
                                    Log.d(TAG, "Payment Successful");
                                    Analytics.analyticsData(PaytmPaymentActivity.this.context, "paytm_reg_update_success");
                                } else {
                                    PaytmPaymentActivity.this.showError(status[1]);
                                    Analytics.analyticsData(PaytmPaymentActivity.this.context, "paytm_reg_update_error");
                                }
                            } else {
                                PaytmPaymentActivity.this.showError(PaytmPaymentActivity.this.context.getResources().getString(R.string.error_encountered_while));
                                Analytics.analyticsData(PaytmPaymentActivity.this.context, "paytm_reg_update_error");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            } else {

                showError(msg);
            }
        }


    }

    /**
     * Requests the signed Paytm order parameters for the current promo code and query. On success
     * it stores them in the activity fields and opens the SDK through PaytmService; on failure it
     * shows the server message and closes the activity.
     */
    private class PaytmRenderView extends AsyncTask<Void, Void, Boolean> {
        private String status = context.getResources().getString(R.string.error);
        private String msg = context.getResources().getString(R.string.error_encountered_please_try_again_later);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog replaces the field each run, so a retry reuses the same field for its
            // own dialog.
            dialog = new ProgressDialog(PaytmPaymentActivity.this);
            dialog.setMessage(context.getResources().getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Constants.serverUrl() + "/payment/getPaytmPaymentRequest").openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject object = new JSONObject();
                // "" + turns a null value into the text "null"; onCreate already replaced null
                // extras with empty strings.
                object.put("promo_code", Commons.encodePostParameterforPaytm("" + promoCode));
                object.put("query_id", Commons.encodePostParameterforPaytm("" + query_id));
                object.put("billing_email", Commons.encodePostParameterforPaytm("" + email));
                object.put("billing_name", Commons.encodePostParameterforPaytm(SelectQueries.getSetting(PaytmPaymentActivity.this, Settings.FIRST_NAME)));
                object.put("contact_no", Commons.encodePostParameterforPaytm(SelectQueries.getSetting(PaytmPaymentActivity.this, Settings.CONTACT)));
                object.put("mnc", Commons.encodePostParameterforPaytm(networkOperator));
                // If json is null because the intent extra could not be parsed, this throws. The
                // outer catch then leaves isSuccess false, so the activity shows msg and closes.
                object.put("jsonObject", Commons.encodePostParameterforPaytm(json.toString()));
                // Sent together with the encoded fields above so the request marks its values as
                // encoded.
                object.put("isDataEncoded", true);
                object.put("install_type", Commons.encodePostParameterforPaytm(SelectQueries.getSetting(context, Settings.APPVERSIONNAME)));
                try {
                    // LAST_LDR uses the general encoder, unlike the Paytm-specific one used for
                    // the other fields. A failure here only leaves the field out.
                    object.put("LAST_LDR", Commons.encodePostParameter(SelectQueries.getLatestLDRMsg(context)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(object.toString());
                wr.flush();
                wr.close();
                int responseCode = connection.getResponseCode();
                StringBuffer response = new StringBuffer();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    JSONObject jsonObj = new JSONObject(response.toString());
                    status = jsonObj.optString("status");
                    msg = jsonObj.optString("msg");
                    // isSuccess becomes true only for the word "success" with a paytm_params
                    // object. A missing object throws, so the result stays false.
                    if ("success".equalsIgnoreCase(status)) {
                        JSONObject paramObj = jsonObj.getJSONObject("paytm_params");
                        mid = paramObj.optString("MID");
                        order_id = paramObj.optString("ORDER_ID");
                        cust_id = paramObj.optString("CUST_ID");
                        industry_type_id = paramObj.optString("INDUSTRY_TYPE_ID");
                        channel_id = paramObj.optString("CHANNEL_ID");
                        txn_amount = paramObj.optString("TXN_AMOUNT");
                        website = paramObj.optString("WEBSITE");
                        checksumhash = paramObj.optString("CHECKSUMHASH");
                        // Stored but not added to the order map in PaytmService.
                        payt_status = paramObj.optString("payt_STATUS");
                        callback_url = paramObj.optString("CALLBACK_URL");
                        isSuccess = true;
                    }
                } else {
                    status = "error";
                    msg = Commons.getWSErrors(PaytmPaymentActivity.this.context, responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            try {
                // The dialog is dismissed before any branch, so the Paytm screen or the failure
                // toast never appears under it.
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The parameter is named status but holds the Boolean from doInBackground, not the
                // task's status text.
                if (status) {
                    PaytmService();
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }

                // The failure path ends here: when msg is non-null it is shown again and the
                // activity finishes.
                if (!status && msg != null) {
                    try {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a PayPal-SDK confirmation to the server's verification endpoint along with the query,
     * promo, primary e-mail, amount and SIM network code. It stores the returned voucher code on
     * success.
     */
    class PostPaypal extends AsyncTask<String, String, Void> {
        private String status = context.getResources().getString(R.string.error);
        private String msg = context.getResources().getString(R.string.Please_check_internet_connectivity);

        @Override
        protected Void doInBackground(String... param) {
            try {
                // Published from the background thread; onProgressUpdate writes it into
                // progress_txt on the UI thread.
                publishProgress(context.getResources().getString(R.string.finalizing));
                HttpURLConnection connection = (HttpURLConnection) new URL(Constants.serverUrl() + "//payment/verifypaytmpayment").openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                TelephonyManager telManager = (TelephonyManager) (PaytmPaymentActivity.this.getSystemService(Context.TELEPHONY_SERVICE));
                // The SIM operator code is the country code followed by the network code, so
                // "40410" becomes "10" after dropping the first three characters. An empty or null
                // value is sent as empty text.
                String mnc = telManager.getSimOperator();
                if (mnc != null && !"".equals(mnc)) {
                    mnc = mnc.substring(3);
                } else {
                    mnc = "";
                }

                JSONObject object = new JSONObject();
                // Sent under the paytm_response key even though it holds the PayPal confirmation
                // from onActivityResult.
                object.put("paytm_response", paypalResponseJson);
                object.put("query_id", query_id);
                object.put("promo_code", promoString);
                object.put("primary_email", SelectQueries.getSetting(PaytmPaymentActivity.this, Settings.EMAIL_ID));
                // amount holds the final amount if a promo was applied, since displayDiscount
                // overwrites it.
                object.put("amount", amount);
                object.put("mnc", mnc);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(object.toString());
                wr.flush();
                wr.close();
                int responseCode = connection.getResponseCode();
                StringBuffer response = new StringBuffer();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    JSONObject jsonObj = new JSONObject(response.toString());
                    status = jsonObj.optString("status");
                    // voucher_code is kept only for a success status; a non-OK HTTP code sets
                    // status to "error" with the matching message.
                    if ("success".equalsIgnoreCase(status)) {
                        voucher_code = jsonObj.optString("voucher_code");
                    }
                    return null;
                } else {
                    status = "error";
                    msg = Commons.getWSErrors(PaytmPaymentActivity.this.context, responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(context.getResources().getString(R.string.please_wait));
        }

        @Override
        protected void onProgressUpdate(String... s) {
            try {
                if (s != null && s[0] != null) {
                    progress_txt.setText(s[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only the literal word "error", ignoring case, shows the error view; every other
            // status just closes the progress.
            if ("error".equalsIgnoreCase(status)) {
                showError(msg);
            } else {
                closeProgress();

            }
        }
    }

    /**
     * Requests the purchase details (voucher text, amount, currency, merchant values and query id)
     * for this device, identified by e-mail, operator, IMSI and serial. On success it shows them
     * through showList.
     */
    class PaymentOptions extends AsyncTask<String, String, Void> {
        /**
         * Plain-text defaults here, unlike the other tasks, so these messages are not localized.
         */
        private String status = "error";
        private String msg = "Please check internet connectivity";

        @Override
        protected Void doInBackground(String... param) {
            try {
                publishProgress("Initialising...");
                HttpURLConnection connection = (HttpURLConnection) new URL(Constants.serverUrl() + "/payment/getPurchaseDetails").openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject object = new JSONObject();
                object.put("email", email);
                object.put("mnc", networkOperator);
                object.put("imei", imei);
                object.put("serial_no", serialNo);
                // Sends the number 3 under is_from_paypal, not a boolean.
                object.put("is_from_paypal", 3);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(object.toString());
                wr.flush();
                wr.close();
                int responseCode = connection.getResponseCode();
                StringBuffer response = new StringBuffer();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    JSONObject jsonObj = new JSONObject(response.toString());
                    status = jsonObj.optString("status");
                    msg = jsonObj.optString("msg");
                    if ("success".equalsIgnoreCase(status)) {
                        // Each value replaces the matching activity field, including query_id,
                        // which later requests send again.
                        voucher_txt = jsonObj.optString("voucher_text");
                        amount = jsonObj.optString("amount");
                        currency = jsonObj.optString("currency");
                        merchant_id = jsonObj.optString("paytm_merchant_id");
                        query_id = jsonObj.optString("query_id");
                        // The merchant key from the reply is kept in paypal_clientkey.
                        paypal_clientkey = jsonObj.optString("paytm_merchant_key");
                    }
                    return null;
                } else {
                    status = "error";
                    msg = Commons.getWSErrors(PaytmPaymentActivity.this.context, responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait...");
        }

        @Override
        protected void onProgressUpdate(String... s) {
            try {
                if (s != null && s[0] != null) {
                    progress_txt.setText(s[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if ("error".equalsIgnoreCase(status)) {
                showError(msg);
            } else {

                closeProgress();
                // The server's msg is used as the header and the voucher text as the body.
                showList(msg, voucher_txt);
            }
        }
    }

    /**
     * Validates a promo code against the server with device and network identifiers. On success it
     * displays the discount and restarts the order request with the new code; on failure it shows
     * the error and closes the activity.
     */
    class PromoCode extends AsyncTask<Void, String, Boolean> {
        /**
         * The fields shadow the activity's promoCode and msg. onPostExecute copies promoCode back
         * to the activity only after a successful validation.
         */
        String msg = context.getResources().getString(R.string.error_applying_promo_code), promoCode = "", queryId = "", initial_amt = "", discount = "", final_amount = "";

        PromoCode(String promoCode, String queryId) {
            this.promoCode = promoCode;
            this.queryId = queryId;
        }

        @Override
        protected void onPreExecute() {
            // Showing layoutProgress also blocks the checkbox listener until the request ends.
            layoutVoucher.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean is_success = false;

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Constants.serverUrl() + "/payment/validatePromoCodeWebService").openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // "N.A" is sent whenever the SIM values cannot be read.
                String imei = "N.A", imei_two = "N.A";
                try {
                    TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(PaytmPaymentActivity.this);
                    imei = telephonyInfo.getImsiSIM1();
                    imei_two = telephonyInfo.getImsiSIM2();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These language values are converted to bytes and kept in activity fields but are
                // not added to the request.
                String userLang = SelectQueries.getSetting(context, Settings.USERLANGUAGE);
                deviceLaungage = Locale.getDefault().getLanguage();
                deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
                userLaungage_byte = userLang.getBytes("UTF-8");
                // -1 marks a value that could not be read. Each pair stays -1 unless the matching
                // branch below fills it.
                int mcc = -1, mnc = -1, mcc2 = -1, mnc2 = -1, networkMcc = -1, networkMnc = -1;
                try {
                    // API 22+ reads MCC/MNC per active subscription; older devices use the SIM and network operator
                    if (Build.VERSION.SDK_INT > 21) {
                        List<SubscriptionInfo> subscriptionInfoList = null;
                        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                            if (subscriptionInfoList != null) {
                                // The first active subscription fills mcc and mnc, and each later
                                // one overwrites mcc2 and mnc2, so with three SIMs the third one's
                                // codes are sent as the second pair.
                                for (int index = 0; index < subscriptionInfoList.size(); index++) {
                                    Log.d(TAG, "subscriptionInfo = " + subscriptionInfoList.get(index));
                                    if (index == 0) {
                                        mcc = subscriptionInfoList.get(index).getMcc();
                                        mnc = subscriptionInfoList.get(index).getMnc();
                                    } else {
                                        mcc2 = subscriptionInfoList.get(index).getMcc();
                                        mnc2 = subscriptionInfoList.get(index).getMnc();
                                    }
                                }
                            }
                        }
                    } else {
                        TelephonyManager telManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
                        String simOperator = telManager.getSimOperator();
                        if (simOperator != null && !"".equals(simOperator)) {
                            // The first three digits are the country code and the rest the network
                            // code, so "40410" gives mcc 404 and mnc 10. On this branch only, the
                            // network operator code is split the same way.
                            mcc = Integer.parseInt(simOperator.substring(0, 3));
                            mnc = Integer.parseInt(simOperator.substring(3));
                        }

                        String networkOperator = ((TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE))).getNetworkOperator();
                        if (!TextUtils.isEmpty(networkOperator)) {
                            networkMcc = Integer.parseInt(networkOperator.substring(0, 3));
                            networkMnc = Integer.parseInt(networkOperator.substring(3));
                        }
                    }

                    TelephonyManager tm = (TelephonyManager) (PaytmPaymentActivity.this.getSystemService(Context.TELEPHONY_SERVICE));
                    // The uppercase SIM country ISO is stored in settings. A failure anywhere in
                    // this block is printed and the codes already read are still sent.
                    countryCode = tm.getSimCountryIso().toUpperCase();
                    InsertQueries.setSetting(PaytmPaymentActivity.this, Settings.COUNTRY_CODE, countryCode);
                    PackageInfo pInfo = null;
                    try {
                        pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        app_version_code = pInfo.versionCode;
                        // The version code is stored in settings and also sent in the request.
                        InsertQueries.setSetting(PaytmPaymentActivity.this, Settings.APPVERSIONCODE, app_version_code);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONObject object = new JSONObject();
                object.put("promo_code", promoCode);
                object.put("query_id", queryId);
                object.put("imei", imei);
                object.put("imei2", imei_two);
                // country_code and the network keys are put twice; JSONObject.put replaces the
                // earlier value. So country_code ends up as the stored setting read at the later
                // put, which the block above has just updated when it succeeded.
                object.put("country_code", countryCode);
                object.put("networkMcc", networkMcc);
                object.put("networkMnc", networkMnc);
                object.put("mnc", mnc);
                object.put("mcc", mcc);
                object.put("mcc2", mcc2);
                object.put("mnc2", mnc2);
                object.put("networkMnc", networkMnc);
                object.put("networkMcc", networkMcc);
                object.put("country_code", SelectQueries.getSetting(context, Settings.COUNTRY_CODE));
                object.put("app_version_code", app_version_code);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(object.toString());
                wr.flush();
                wr.close();
                int responseCode = connection.getResponseCode();
                StringBuffer response = new StringBuffer();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    in.close();
                    JSONObject jsonObj = new JSONObject(response.toString());
                    String status = jsonObj.optString("status");
                    // is_success is true only for "success"; then the three amount strings are
                    // kept for display. A non-200 code replaces msg with the server error text.
                    if ("success".equalsIgnoreCase(status)) {
                        is_success = true;
                        initial_amt = jsonObj.optString("amount");
                        discount = jsonObj.optString("discount");
                        final_amount = jsonObj.optString("final_amount");
                    }
                    return is_success;
                } else
                    msg = Commons.getWSErrors(context, responseCode);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, String.valueOf(e));
                Log.e("MYAPP", "exception: " + e.getMessage());
                Log.e("MYAPP", "exception: " + e.toString());
            }
            return is_success;
        }

        @Override
        protected void onProgressUpdate(String... s) {
            try {
                if (s != null && s[0] != null) {
                    progress_txt.setText(s[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // On success the discount is shown and the button gets the final amount. The
            // activity's promoCode is updated before onStartTransaction, because PaytmRenderView
            // reads it for the new request.
            if (status) {
                displayDiscount(initial_amt, discount, final_amount);
                paypal_btn.setText("2131756480" + currency + " " + final_amount);
                Toast.makeText(PaytmPaymentActivity.this, R.string.promocode_applied_successfully, Toast.LENGTH_LONG).show();
                PaytmPaymentActivity.this.promoCode = promoCode;
                onStartTransaction(findViewById(R.id.paypal_btn));
            } else {
                // On failure the voucher input comes back, the field and a toast show the error,
                // and the activity then finishes.
                layoutProgress.setVisibility(View.GONE);
                layoutVoucher.setVisibility(View.VISIBLE);
                code.clearFocus();
                // The inline error is the message followed by a fixed number string.
                code.setError(msg + "2131756517");
                Toast.makeText(PaytmPaymentActivity.this, msg, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
