/*
 * Charges a voucher purchase through the PayPal SDK, reports the confirmed payment to the app's
 * server to obtain a voucher code, and then registers the device with that code. onCreate reads
 * the price, currency, PayPal key and voucher text from the intent's jsonObject extra, collects
 * stored settings and SIM identifiers, wires the promo-code controls and opens PayPal at once. The
 * PayPal result comes back through onActivityResult, which runs PostPaypal; on success the button
 * label becomes "Finish", and pressing it again makes onPayPalClick run RegistrationTask instead
 * of reopening PayPal. The retry button runs PaymentOptions, which refreshes amount, currency,
 * query_id and the PayPal key from the server before reopening PayPal, while PromoCode swaps
 * amount for a discounted total. These background tasks share the activity's fields, which the UI
 * callbacks and later requests read.
 */
package mobi.dallario;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.RegistrationTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields that the inner AsyncTasks and the click listeners read and
 * overwrite in turn, so the order in which the tasks finish decides which values later requests
 * send.
 */
public class PayPalPaymentActivity extends AppCompatActivity {
    private static final String TAG = PayPalPaymentActivity.class.getSimpleName();
    private Button retry, paypal_btn, clipbordexit;
    private TextView progress_txt, error_msg, payment_msg, payment_hdr_msg, initialTxt, discountTxt, finalTxt;
    private ProgressBar progressBar;
    private LinearLayout error_holder, promoQue,layoutProgress,layoutVoucher,layoutInitial,layoutDiscount,
            layoutFinal,layoutApplied;
    /**
     * Device and account identifiers sent to getPurchaseDetails; the SIM-based ones stay empty
     * unless READ_PHONE_STATE is granted when onCreate runs.
     */
    private String email = "", imei = "", networkOperator = "", serialNo = "";
    /**
     * amount and currency are filled by PaymentOptions and amount is later replaced by a promo's
     * final total; paypal_clientkey starts from the intent and is overwritten by PaymentOptions.
     */
    private String voucher_txt = "", amount = "", currency = "", paypal_clientkey, merchant_id = "";
    /**
     * Purchase id from PaymentOptions, sent to promo validation, verification and the analytics
     * purchase event; it stays empty until PaymentOptions succeeds.
     */
    private String query_id = "";
    /**
     * Set by PostPaypal on a successful verification, then shown, copied to the clipboard and
     * passed to RegistrationTask.
     */
    private String voucher_code;
    private EditText code;
    private String phone = "";
    /**
     * Confirmation returned by PaymentActivity, stored in onActivityResult just before PostPaypal
     * runs and posted as a nested object.
     */
    private JSONObject paypalResponseJson;
    /**
     * promoString records the last code submitted through ok_voucher, whether or not it validated,
     * and is what verification sends as promo_code.
     */
    private String promoString = "", newpromoCode = "";
    /**
     * amout and currencys come only from the intent payload and set the actual PayPal charge and
     * the logged purchase.
     */
    String amout;
    String currencys;
    /**
     * The parsed intent payload, echoed back to the server as a string in PostPaypal.
     */
    JSONObject json;
    private boolean isRenewVoucher = false, justRenew = false;
    private boolean isExisting = false;
    /**
     * Label of the last button pressed, used only as the analytics event name.
     */
    String btnText;
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    /**
     * Assigned from getBaseContext in onCreate and used for analytics and for mapping HTTP codes
     * to messages.
     */
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypal_activity);
        context = getBaseContext();

        retry = (Button) findViewById(R.id.retry);
        paypal_btn = (Button) findViewById(R.id.paypal_btn);
        clipbordexit = (Button) findViewById(R.id.clipboard_exit);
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
        Intent intent = getIntent();
        newpromoCode = intent.getStringExtra("promo_code");
        if (newpromoCode==null){
            newpromoCode = "Amount";
        }
        // If the extra is missing or not valid JSON, json, amout and currencys stay null,
        // paypal_clientkey stays unset and voucher_txt stays empty.
        String data = intent.getStringExtra("jsonObject");
        if (data != null) {
            try {
                json = new JSONObject(data);
                amout = json.optString("amount");
                currencys = json.optString("currency");
                paypal_clientkey = json.optString("paypal_key");
                voucher_txt =  json.optString("voucher_text");
                // Strips HTML markup so the PayPal item description and the on-screen voucher text
                // are plain.
                voucher_txt = Html.fromHtml(voucher_txt).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        isRenewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
        justRenew = getIntent().getBooleanExtra("justRenew", false);
        // The "user" extra is read and then replaced straight away by the stored EMAIL_ID setting,
        // so the stored value is the one used.
        email = getIntent().getStringExtra("user");
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        isExisting = getIntent().getBooleanExtra("isExisting", false);
        String contactno = SelectQueries.getSetting(this, Settings.CONTACT);
        if (!TextUtils.isEmpty(contactno)) {
            // Keep only the part after the first "-"
            int index = contactno.indexOf("-") + "-".length();
            phone = contactno.substring(index);
            Log.d(TAG, "mobile :" + contactno + "  " + phone);
        }

        // Without READ_PHONE_STATE none of the SIM values are read and imei, networkOperator and
        // serialNo are posted as empty strings.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tMgr = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A failure here leaves imei empty but does not stop the operator and serial lookups
            // below.
            try {
                imei = TelephonyInfo.getInstance(this).getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // getSimOperator returns the SIM's MCC followed by its MNC, or an empty string when no
            // SIM is ready.
            networkOperator = tMgr.getSimOperator();
            serialNo = ContextCommons.getSerialNumber(context);
        }
        ((CheckBox) findViewById(R.id.promo_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (layoutProgress.getVisibility() == View.GONE) {
                    if (isChecked) {
                        layoutVoucher.setVisibility(View.VISIBLE);
                        // The breakdown rows are shown again only if an earlier promo filled
                        // initialTxt.
                        if (initialTxt.getText().toString()!=null&!initialTxt.getText().toString().equals("")){
                            layoutInitial.setVisibility(View.VISIBLE);
                            layoutDiscount.setVisibility(View.VISIBLE);
                            layoutFinal.setVisibility(View.VISIBLE);
                        }
                    } else {
                        layoutVoucher.setVisibility(View.GONE);
                        layoutInitial.setVisibility(View.GONE);
                        layoutDiscount.setVisibility(View.GONE);
                        layoutFinal.setVisibility(View.GONE);
                        // amount already holds the discounted total after a successful promo, so
                        // unticking does not bring back the original price in the label.
                        paypal_btn.setText("Pay "+currency +" "+amount);
                    }
                }
            }
        });

        // Codes of three or more characters are sent for validation: "AB" only shows a field
        // error, while "ABC" starts PromoCode with the current query_id, which is empty unless
        // PaymentOptions has run.
        findViewById(R.id.ok_voucher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String codeText = code.getText().toString();
                if (!"".equals(codeText) && codeText.length() > 2) {
                    // Closes the soft keyboard so the progress row and the result toast are not
                    // hidden.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Recorded before validation, so a rejected code is still the value PostPaypal
                    // sends unless another code is submitted later.
                    promoString = codeText;
                    new PromoCode(codeText, query_id).execute();
                } else {
                    code.setError("Enter valid promocode");
                }
            }
        });
        // Reopens code entry while the earlier breakdown and amount stay in place until a new code
        // is accepted.
        findViewById(R.id.edit_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutApplied.setVisibility(View.GONE);
                promoQue.setVisibility(View.VISIBLE);
                layoutVoucher.setVisibility(View.VISIBLE);
            }
        });

        // PayPal opens straight from onCreate with the intent's values; PaymentOptions is reached
        // only through the retry button.
        startPayPalProcess();
    }

    /**
     * Wraps the base context through MyContextWrapper with the language from Commons.getLang, so
     * resources for this screen load in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a screen view each time the activity comes to the front, not only on creation.
        Analytics.analyticsData(context, PayPalPaymentActivity.class.getSimpleName());

    }

    /**
     * Called only from a successful PromoCode on the UI thread; it shows the before, discount and
     * after values and hides the code question.
     */
    private void displayDiscount(String initial,String discount,String finalamount) {
        layoutProgress.setVisibility(View.GONE);
        layoutApplied.setVisibility(View.VISIBLE);
        promoQue.setVisibility(View.GONE);
        code.clearFocus();
        // From here on, amount holds the discounted total. PostPaypal's "amount" and later "Pay"
        // labels use it.
        amount = finalamount;
        initialTxt.setText(initial);
        discountTxt.setText(discount);
        finalTxt.setText(finalamount);
        layoutInitial.setVisibility(View.VISIBLE);
        layoutDiscount.setVisibility(View.VISIBLE);
        layoutFinal.setVisibility(View.VISIBLE);

    }

    /**
     * Stops the PayPalService that startPayPalProcess started, so it does not outlive this screen.
     */
    public void onDestroy() {
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown after PaymentOptions succeeds: hdr is the server's msg and str the voucher text, and
     * the button label is built from the server's currency and amount.
     */
    private void showList(String hdr, String str) {
        payment_msg.setVisibility(View.VISIBLE);
        payment_hdr_msg.setVisibility(View.VISIBLE);
        paypal_btn.setVisibility(View.VISIBLE);
        promoQue.setVisibility(View.VISIBLE);
        payment_hdr_msg.setText(hdr);
        payment_msg.setText(str);
        paypal_btn.setText("Pay " + currency + " " + amount);
    }

    /**
     * Clears only the spinner and error views; the payment views keep whatever visibility they
     * had.
     */
    private void closeProgress() {
        progressBar.setVisibility(View.GONE);
        error_holder.setVisibility(View.GONE);
        error_msg.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        progress_txt.setText("");
        error_msg.setText("");
    }

    /**
     * Hides every payment and promo control, including the pay button, so nothing can be pressed
     * while a request runs.
     */
    private void showProgress(String str) {
        payment_msg.setVisibility(View.GONE);
        payment_hdr_msg.setVisibility(View.GONE);
        promoQue.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        error_holder.setVisibility(View.GONE);
        error_msg.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        paypal_btn.setVisibility(View.GONE);
        progress_txt.setText(str);
        error_msg.setText("");
    }

    /**
     * Each call installs a new retry listener that runs PaymentOptions again with the stored
     * email.
     */
    private void showError(String msg) {
        progressBar.setVisibility(View.GONE);
        error_holder.setVisibility(View.VISIBLE);
        error_msg.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnText = retry.getText().toString();
                Analytics.buttonEvent(PayPalPaymentActivity.class.getSimpleName(), btnText);
                new PaymentOptions().execute(email);
            }
        });
        progress_txt.setText("");
        error_msg.setText(msg);
    }

    /**
     * Acts on the button's current label: "Finish", set by a successful PostPaypal, starts device
     * registration; any other label reopens PayPal.
     */
    public void onPayPalClick(View view) {
        btnText = paypal_btn.getText().toString();
        Analytics.buttonEvent(PayPalPaymentActivity.class.getSimpleName(), btnText);
        // PaymentOptions also calls this after showList has set a "Pay ..." label, so that path
        // always goes to startPayPalProcess.
        if ("Finish".equals(((Button) view).getText())) {

            String alternate_contact = SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT);
            String communication_email = SelectQueries.getSetting(this, Settings.COMMUNICATION_EMAIL);
            String firstName = SelectQueries.getSetting(this, Settings.FIRST_NAME);
            String city_country = SelectQueries.getSetting(this, Settings.CITY_COUNTRY);

            boolean IS_EMAIL_REGISTERED = false;
            // IS_EMAIL_REGISTERED becomes true only when GET_ACCOUNTS is granted and a device
            // account name that fits EMAIL_PATTERN equals email exactly, since the set lookup is
            // case-sensitive.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) ==
                            PackageManager.PERMISSION_GRANTED) {
                AccountManager mAccounts = AccountManager.get(this);
                Account[] accounts = mAccounts.getAccounts();
                Set<String> possibleEmails = new HashSet<>();
                for (Account account : accounts) {
                    String possibleEmail = account.name;
                    if (EMAIL_PATTERN.matcher(possibleEmail).matches()) {
                        possibleEmails.add(possibleEmail);
                    }
                }
                if (possibleEmails.contains(email)) {
                    IS_EMAIL_REGISTERED = true;
                }
            }

            // Fresh reads of the extras, shadowing the fields of the same names for this call.
            boolean justRenew = getIntent().getBooleanExtra("justRenew", false);
            boolean renewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
            boolean isFamily = getIntent().getBooleanExtra("isFamily", false);

            // Registers with the voucher code from PostPaypal and the stored profile settings; the
            // empty strings fill the other constructor slots.
            new RegistrationTask(this, voucher_code, firstName,
                    "", email, phone, alternate_contact, city_country, "", "",
                    justRenew, renewVoucher, IS_EMAIL_REGISTERED, communication_email,
                    isFamily, "") {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Hides the voucher message that PostPaypal showed while registration runs.
                    PayPalPaymentActivity.this.findViewById(R.id.success_msg).setVisibility(View.GONE);
                    try {
                        PayPalPaymentActivity.this.showProgress("Registering your device. Please wait...");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void afterExecution(final String[] res) {
                    try {
                        PayPalPaymentActivity.this.closeProgress();
                        if (res == null || res.length != 2) {
                            PayPalPaymentActivity.this.showError("Error encountered while registering device");
                        } else if ("success".equalsIgnoreCase(res[0])) {
                            Log.d(PayPalPaymentActivity.TAG, "Payment Successful");
                        } else {
                            PayPalPaymentActivity.this.showError(res[1]);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.execute();


        } else {
            startPayPalProcess();
        }
    }

    /**
     * Builds a live-environment configuration from paypal_clientkey, which is the intent's key
     * unless PaymentOptions replaced it with the server's.
     */
    private void startPayPalProcess() {
        try {
            PayPalConfiguration config = new PayPalConfiguration()
                    .environment("live")
                    .clientId(paypal_clientkey);

            // The service is started with the same configuration before PaymentActivity opens;
            // onDestroy stops it.
            Intent intent = new Intent(this, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            startService(intent);
            // The charge uses amout and currencys from the intent's jsonObject extra, not amount
            // and currency from PaymentOptions or PromoCode. Those other two feed only the button
            // label and the verification post. If the extra lacked "amount",
            // BigDecimal throws and the catch below swallows it, so PaymentActivity never opens.
            PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(amout), currencys,
                    voucher_txt, PayPalPayment.PAYMENT_INTENT_SALE);

            Intent intents = new Intent(this, PaymentActivity.class);
            intents.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);

            intents.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

            // Request code 0; onActivityResult handles the reply by resultCode only, without
            // checking the request code.
            startActivityForResult(intents, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * OK with a confirmation leads to analytics and server verification, a cancel closes the
     * screen, and invalid extras only show a toast and leave the screen open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                try {
                    // toString(4) pretty-prints the confirmation with a four-space indent for the
                    // log.
                    Log.i("paymentExample", confirm.toJSONObject().toString(4));

                    // Price is amout parsed with Long.parseLong, so "25" logs 25; currencys must
                    // be an ISO 4217 code for Currency.getInstance to accept it.
                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemPrice(BigDecimal.valueOf(Long.parseLong(amout)))
                            .putCurrency(Currency.getInstance(currencys))
                            .putItemName("Pay pal")
                            .putItemType(voucher_txt)
                            .putItemId(query_id)
                            .putSuccess(true));
                    // Parsed back into a JSONObject so PostPaypal can nest it as an object instead
                    // of a string.
                    paypalResponseJson = new JSONObject(confirm.toJSONObject().toString(4));


                    new PostPaypal().execute();

                } catch (JSONException e) {
                    Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    Toast.makeText(getApplicationContext(), "an extremely unlikely failure occurred: " + e, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("paymentExample", "The user canceled.");
            Toast.makeText(getApplicationContext(), "User canceled", Toast.LENGTH_LONG).show();
            finish();
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            Toast.makeText(getApplicationContext(), "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches purchase details from the server; status starts as "error" with a connectivity
     * message, so a thrown exception falls through to showError with that text.
     */
    class PaymentOptions extends AsyncTask<String, String, Void> {
        private String status = "error", msg = "Please check internet connectivity";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait...");
        }

        @Override
        protected void onProgressUpdate(String... text) {
            try {
                if (text != null && text[0] != null) {
                    progress_txt.setText(text[0]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only the exact text "error", ignoring case, counts as failure here; any other server
            // status takes the success branch.
            if ("error".equalsIgnoreCase(status)) {
                showError(msg);
            } else {
                closeProgress();
                showList(msg, voucher_txt);
                // Hands the pay button to onPayPalClick, which reopens PayPal because showList has
                // just set a "Pay ..." label.
                onPayPalClick(findViewById(R.id.paypal_btn));
            }

        }

        /**
         * Posts the account and SIM identifiers as JSON and, on HTTP 200 with status "success",
         * overwrites the shared purchase fields from the reply.
         */
        protected Void doInBackground(String... datas) {

            try {
                publishProgress("Initialising...");
                String path = Constants.serverUrl() + "/payment/getPurchaseDetails";
                URL url = new URL(path);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email", email);
                jsonObject.put("mnc", networkOperator);
                jsonObject.put("imei", imei);
                jsonObject.put("serial_no", serialNo);
                // Numeric flag that marks this details request as coming from the PayPal flow.
                jsonObject.put("is_from_paypal", 1);

                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(jsonObject.toString());
                dos.flush();
                dos.close();
                // This local status holds the HTTP code and shadows the task's field, which is why
                // the field is written as this.status.
                int status = urlConnection.getResponseCode();
                StringBuffer sb = new StringBuffer("");
                if (status == 200) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);

                    in.close();

                    JSONObject response = new JSONObject(sb.toString());
                    // On a 200 reply the server's status and msg replace the defaults even when
                    // the status is not "success".
                    this.status = response.optString("status");
                    msg = response.optString("msg");
                    if ("success".equalsIgnoreCase(this.status)) {
                        voucher_txt = response.optString("voucher_text");
                        amount = response.optString("amount");
                        currency = response.optString("currency");
                        merchant_id = response.optString("merchant_id");
                        query_id = response.optString("query_id");
                        // Replacing the key here means the next startPayPalProcess uses the
                        // server's PayPal key.
                        paypal_clientkey = response.optString("paypal_key");
                    }
                } else {
                    // Non-200 codes are turned into a user message by Commons.getWSErrors.
                    this.status = "error";
                    msg = Commons.getWSErrors(PayPalPaymentActivity.this.context, status);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts the PayPal confirmation and purchase data for server-side verification and, on
     * success, takes the voucher code from the reply.
     */
    class PostPaypal extends AsyncTask<String, String, Void> {
        private String status = "error", msg = "Please check internet connectivity";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait...");
        }

        @Override
        protected void onProgressUpdate(String... text) {
            try {
                if (text != null && text[0] != null) {
                    progress_txt.setText(text[0]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if ("error".equalsIgnoreCase(status)) {
                showError(msg);
            } else {
                closeProgress();
                TextView sucMsg = (TextView) findViewById(R.id.success_msg);
                sucMsg.setVisibility(View.VISIBLE);
                // Appends the code to the view's existing text, so the layout's text acts as the
                // prefix.
                sucMsg.setText(sucMsg.getText() + voucher_code);
                paypal_btn.setVisibility(View.VISIBLE);
                findViewById(R.id.mail_details).setVisibility(View.VISIBLE);
                clipbordexit.setVisibility(View.VISIBLE);
                // Copies the voucher code to the clipboard and closes the screen in one tap.
                clipbordexit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnText = clipbordexit.getText().toString();
                        Analytics.buttonEvent(PayPalPaymentActivity.class.getSimpleName(), btnText);
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("voucher", voucher_code);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getApplicationContext(), "Voucher " + voucher_code + " copied to clipboard", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                // This label is what makes the next onPayPalClick take the registration branch.
                paypal_btn.setText("Finish");
            }

        }

        protected Void doInBackground(String... datas) {

            try {
                publishProgress("Finalizing...");
                String path = Constants.serverUrl() + "//payment/verifypaypalpayment";
                URL url = new URL(path);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                String sim1 = "";
                TelephonyManager tManager = (TelephonyManager) PayPalPaymentActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                sim1 = tManager.getSimOperator();
                // For an operator string "40445" the substring from index 3 leaves "45".
                if (sim1 != null && !"".equals(sim1)) {
                    // Drop the 3-digit MCC, keeping the MNC
                    sim1 = sim1.substring(3);
                } else {
                    sim1 = "";
                }

                JSONObject jsonObject = new JSONObject();
                // Nests the stored confirmation object; amount may be the promo's final total, and
                // currency is empty unless PaymentOptions filled it.
                jsonObject.put("paypal_response", paypalResponseJson);
                jsonObject.put("amount", amount);
                jsonObject.put("currency", currency);
                jsonObject.put("query_id", query_id);
                jsonObject.put("primary_email", SelectQueries.getSetting(PayPalPaymentActivity.this, Settings.EMAIL_ID));
                jsonObject.put("promo_code", promoString);
                // Sends the original intent payload back as a string field.
                jsonObject.put("jsonObject", json.toString());
                jsonObject.put("mnc", sim1);

                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(jsonObject.toString());
                dos.flush();
                dos.close();
                int status = urlConnection.getResponseCode();
                StringBuffer sb = new StringBuffer("");
                if (status == 200) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);

                    in.close();

                    JSONObject response = new JSONObject(sb.toString());
                    // Only status and voucher_code are read from a 200 reply; msg keeps its
                    // default there.
                    this.status = response.optString("status");
                    if ("success".equalsIgnoreCase(this.status)) {
                        voucher_code = response.optString("voucher_code");
                    }
                } else {
                    this.status = "error";
                    msg = Commons.getWSErrors(PayPalPaymentActivity.this.context, status);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Validates a promo code against the current purchase id; the background step fills the amount
     * fields that onPostExecute then shows.
     */
    class PromoCode extends AsyncTask<Void, String, Boolean> {
        String promoCode, queryId, msg = "Error applying promo code.";
        String initial_amt="" ,discount="", final_amount="";

        PromoCode(String promo_code, String query_id) {
            promoCode = promo_code;
            queryId = query_id;
        }

        @Override
        protected void onPreExecute() {
            // Showing layoutProgress also makes the promo checkbox ignore toggles until the
            // request ends.
            layoutVoucher.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                String path = Constants.serverUrl() + "/payment/validatePromoCodeWebService";
                URL url = new URL(path);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                JSONObject jsonObject = new JSONObject();
                // String concatenation turns a null code into the text "null" rather than leaving
                // the value out of the JSON.
                jsonObject.put("promo_code", promoCode + "");
                jsonObject.put("query_id", queryId);

                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(jsonObject.toString());
                dos.flush();
                dos.close();
                int status = urlConnection.getResponseCode();
                StringBuffer sb = new StringBuffer("");
                if (status == 200) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);

                    in.close();

                    JSONObject response = new JSONObject(sb.toString());
                    String string = response.optString("status");
                    if ("success".equalsIgnoreCase(string)) {
                        success = true;
                        initial_amt = response.optString("amount");
                        discount = response.optString("discount");
                        final_amount = response.optString("final_amount");
                    }
                } else {
                    // Non-200 codes get a mapped message; a 200 reply that is not "success" keeps
                    // the default msg.
                    msg = Commons.getWSErrors(PayPalPaymentActivity.this.context, status);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Any exception leaves success false, so the failure branch in onPostExecute runs.
            return success;
        }
        @Override
        protected void onProgressUpdate(String... text) {
            try {
                if (text != null && text[0] != null) {
                    progress_txt.setText(text[0]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if (status) {
                displayDiscount(initial_amt,discount,final_amount);
                // final_amount is the same value displayDiscount has just stored in amount, so the
                // label and the verification post agree.
                paypal_btn.setText("Pay "+ currency +" "+ final_amount);
                Toast.makeText(PayPalPaymentActivity.this, "Promocode applied successfully.", Toast.LENGTH_LONG).show();
            } else {
                // Restores code entry and reports msg both on the field and in a toast.
                layoutProgress.setVisibility(View.GONE);
                layoutVoucher.setVisibility(View.VISIBLE);
                code.clearFocus();
                code.setError(msg + " Please try valid promocode");
                Toast.makeText(PayPalPaymentActivity.this, msg, Toast.LENGTH_LONG).show();
            }

        }
    }

}
