/*
 * Runs a payment screen. On start it posts the user's email and SIM/device identifiers to the
 * server's purchase-details endpoint. On success it hands billing details straight to
 * InstaMojoWebviewActivity and finishes. A failed load shows a retry that sends a second
 * purchase-details request carrying the promo code, then opens the returned redirect_url. A promo
 * panel checks codes with the server and replaces amount with the discounted total. PayPal results
 * arriving in onActivityResult are posted for verification; success shows the voucher code and
 * relabels the pay button Finish, whose next click registers the device through RegistrationTask.
 * Fields such as amount, currency, query_id, promoString and voucher_code carry state between the
 * UI thread and the AsyncTask inner classes.
 */
package mobi.dallario;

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

public class InstaMojoActivity extends AppCompatActivity {

    private static final String TAG = InstaMojoActivity.class.getSimpleName();
    private LinearLayout error_holder, promoQue, layoutProgress, layoutVoucher, layoutInitial, layoutDiscount, layoutFinal, layoutApplied;
    private ProgressBar progressBar;
    private Button retry, paypal_btn;
    private TextView error_msg, progress_txt, payment_msg, payment_hdr_msg, initialTxt, discountTxt, finalTxt;
    private EditText code;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

    /**
     * Copied from intent extras in onCreate; onPayPalClick and InstaPaymentRequest read the same
     * extras again from getIntent() rather than using these fields.
     */
    private boolean isRenewVoucher = false, justRenew = false, isExisting = false;
    /**
     * The empty-string defaults are posted as-is when nothing fills them, e.g. imei,
     * networkOperator and serialNo without READ_PHONE_STATE. PaymentOptions fills amount and
     * currency, and a successful promo later replaces amount with the final amount.
     */
    private String email = "", imei = "", networkOperator = "", serialNo = "", voucher_txt = "", amount = "", currency = "",
            merchant_id = "", query_id = "", phone = "";
    /**
     * voucher_code is set by PostPaypal on a successful verification, then shown, copied to the
     * clipboard and passed to RegistrationTask; paypal_clientkey is stored by PaymentOptions.
     */
    private String voucher_code, paypal_clientkey;
    /**
     * promoString is the last code submitted in the voucher box and is what InstaPaymentRequest
     * and PostPaypal send; newpromoCode comes from the launching intent and is what onPayPalClick
     * forwards.
     */
    private String promoString = "", newpromoCode = "";
    /**
     * Written in onActivityResult just before PostPaypal starts, and read by that task's
     * background thread.
     */
    private JSONObject paypalResponseJson;
    /**
     * Holds getBaseContext(), which is the language-wrapped context built in attachBaseContext;
     * used for analytics and server error text.
     */
    Context context;
    /**
     * Parsed from the "jsonObject" extra and forwarded as a string to the webview; stays null if
     * the extra is missing or not valid JSON.
     */
    JSONObject json;
    String amout;
    String currencys, btnText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insta_mojo_activity);
        context = getBaseContext();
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

        // Missing extras become empty strings, so later putExtra calls and JSON bodies carry ""
        // instead of null.
        Intent promo = getIntent();
        newpromoCode = promo.getStringExtra("promo_code");
        if (newpromoCode == null)
            newpromoCode = "";
        query_id = getIntent().getStringExtra("query_id");
        if (query_id == null)
            query_id = "";

        // A parse failure is only printed, leaving json, amout and currencys at their defaults.
        String jsonObj = getIntent().getStringExtra("jsonObject");
        if (jsonObj != null) {
            try {
                json = new JSONObject(jsonObj);
                amout = json.optString("amount");
                currencys = json.optString("currency");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If reading a setting throws, later assignments in this block are skipped; for example
        // isExisting stays false when the email lookup fails.
        try {
            isRenewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
            justRenew = getIntent().getBooleanExtra("justRenew", false);
            email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
            isExisting = getIntent().getBooleanExtra("isExisting", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps the text after the first dash: "+1-5550100" gives index 3 and phone "5550100".
        // With no dash, indexOf returns -1, the start becomes 0 and the whole value is kept.
        String mobile = SelectQueries.getSetting(this, Settings.CONTACT);
        if (!TextUtils.isEmpty(mobile)) {
            int lastIdx = mobile.indexOf("-") + "-".length();
            phone = mobile.substring(lastIdx);
            Log.d(TAG, "mobile :" + mobile + "  " + phone);
        }
        // load SIM and device identifiers
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Reached only with READ_PHONE_STATE granted; otherwise all three identifiers stay
            // empty. networkOperator keeps the full SIM operator string here, while PostPaypal
            // drops its first three characters before sending.
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // A failure in TelephonyInfo leaves only imei empty; the operator and serial
                // number are still read below.
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
                imei = telephonyInfo.getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
            }
            networkOperator = tManager.getSimOperator();
            serialNo = ContextCommons.getSerialNumber(context);
        }


        CheckBox promo_check = (CheckBox) findViewById(R.id.promo_check);
        promo_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignored while layoutProgress is visible, which is the case while a PromoCode
                // request is in flight.
                if (layoutProgress.getVisibility() == View.GONE) {
                    if (isChecked) {
                        layoutVoucher.setVisibility(View.VISIBLE);
                        // The initial/discount/final rows come back only if a discount was shown
                        // earlier, detected by initialTxt being non-empty.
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
                        // Uses the current amount, which after a successful promo is already the
                        // discounted final amount, not the original price.
                        paypal_btn.setText("Pay " + currency + " " + amount);
                    }
                }
            }
        });

        findViewById(R.id.ok_voucher).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String strPromo = code.getText().toString();
                // Codes need at least three characters; shorter input only sets an error on the
                // field.
                if (!"".equals(strPromo) && strPromo.length() > 2) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Recorded before the server answers, so later payment requests send this code
                    // whether or not validation succeeded.
                    promoString = strPromo;
                    // query_id is taken as it stands at click time, which is after PaymentOptions
                    // has replaced it with the server's value if loading succeeded.
                    new PromoCode(strPromo, query_id).execute();
                } else {
                    code.setError("Enter valid promocode");
                }
            }
        });

        // Reopens the entry box after a code was applied; the shown amounts stay until a new code
        // succeeds.
        findViewById(R.id.edit_promo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                layoutApplied.setVisibility(View.GONE);
                promoQue.setVisibility(View.VISIBLE);
                layoutVoucher.setVisibility(View.VISIBLE);
            }
        });
        // Starts the loading chain; everything after the first screen depends on what this task
        // stores.
        new PaymentOptions().execute(email);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language before anything else runs, so resources
        // and getBaseContext() in onCreate use that locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, InstaMojoActivity.class.getSimpleName());
    }

    /**
     * Besides updating the labels, overwrites amount with the final value, so the pay button, the
     * purchase event and PostPaypal all use the discounted figure afterwards.
     */
    private void displayDiscount(String init, String disc, String fin) {
        layoutProgress.setVisibility(View.GONE);
        layoutApplied.setVisibility(View.VISIBLE);
        promoQue.setVisibility(View.GONE);
        code.clearFocus();
        amount = fin;
        initialTxt.setText(init);
        discountTxt.setText(disc);
        finalTxt.setText(fin);
        layoutInitial.setVisibility(View.VISIBLE);
        layoutDiscount.setVisibility(View.VISIBLE);
        layoutFinal.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The header comes from the server's msg and the body from voucher_txt; re-shows the pay
     * button that showProgress hid.
     */
    private void showList(String header, String msg) {
        payment_msg.setVisibility(View.VISIBLE);
        payment_hdr_msg.setVisibility(View.VISIBLE);
        paypal_btn.setVisibility(View.VISIBLE);
        promoQue.setVisibility(View.VISIBLE);
        payment_hdr_msg.setText(header);
        payment_msg.setText(msg);
        paypal_btn.setText("Pay " + currency + " " + amount);
    }

    /**
     * Hides only the progress and error widgets; callers decide which payment views to show next.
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
     * Hides the pay button and promo area so nothing can be clicked while a request runs.
     */
    private void showProgress(String msg) {
        payment_msg.setVisibility(View.GONE);
        payment_hdr_msg.setVisibility(View.GONE);
        promoQue.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        error_holder.setVisibility(View.GONE);
        error_msg.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        paypal_btn.setVisibility(View.GONE);

        progress_txt.setText(msg);
        error_msg.setText("");
    }

    /**
     * Each call replaces the retry listener. The retry always runs InstaPaymentRequest, whichever
     * task or registration step failed.
     */
    private void showError(String erroredmsg) {
        progressBar.setVisibility(View.GONE);
        error_holder.setVisibility(View.VISIBLE);
        error_msg.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnText = retry.getText().toString();
                Analytics.buttonEvent(InstaMojoActivity.class.getSimpleName(), btnText);
                new InstaPaymentRequest().execute(email);
            }
        });

        progress_txt.setText("");
        error_msg.setText(erroredmsg);
    }

    /**
     * Called directly by PaymentOptions after a successful load, and with the pay button's own
     * view. The button text picks the branch: anything other than "Finish" opens the webview;
     * "Finish", set by PostPaypal on success, registers the device.
     */
    public void onPayPalClick(View pressed) {
        btnText = paypal_btn.getText().toString();
        Analytics.buttonEvent(InstaMojoActivity.class.getSimpleName(), btnText);
        if (!"Finish".equals(((Button) pressed).getText())) {
            Intent intent = new Intent(InstaMojoActivity.this, InstaMojoWebviewActivity.class);
            // Forwards the promo code from the launching intent, not the one typed into the
            // voucher box.
            intent.putExtra("promoCode", newpromoCode);
            intent.putExtra("mnc", networkOperator);
            intent.putExtra("billing_name", SelectQueries.getSetting(this, Settings.FIRST_NAME));
            intent.putExtra("billing_tel", phone);
            intent.putExtra("billing_country", SelectQueries.getSetting(this, Settings.CITY_COUNTRY));
            intent.putExtra("billing_email", email);
            intent.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
            intent.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
            intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", false));
            intent.putExtra("truMobile", SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT));
            final String commEmail = SelectQueries.getSetting(this, Settings.COMMUNICATION_EMAIL);
            // Falls back to the primary email when no communication email is stored.
            intent.putExtra("communication_email", ((commEmail != null && !"".equalsIgnoreCase(commEmail)) ? commEmail : email));
            intent.putExtra("query_id", query_id);
            // Passes a null extra when no JSON came with the launching intent.
            intent.putExtra("jsonObject", json != null ? json.toString() : null);

            startActivity(intent);
            // Finishing removes this screen from the back stack, so returning from the webview
            // does not land here.
            InstaMojoActivity.this.finish();
        } else {
            //register device
            final String truMobile = SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT);
            final String communicationEmail = SelectQueries.getSetting(this, Settings.COMMUNICATION_EMAIL);
            final String first_name = SelectQueries.getSetting(this, Settings.FIRST_NAME);
            final String city_country = SelectQueries.getSetting(this, Settings.CITY_COUNTRY);
            boolean is_primary;

            // is_primary is true only when GET_ACCOUNTS is granted and the stored email exactly
            // matches (case-sensitive) a device account name that passes EMAIL_PATTERN.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                is_primary = false;
            } else {
                Account[] accounts = AccountManager.get(this).getAccounts();
                Set<String> emailSet = new HashSet<>();
                for (Account account : accounts) {
                    if (EMAIL_PATTERN.matcher(account.name).matches()) {
                        emailSet.add(account.name);
                    }
                }
                if (emailSet.contains(email)) {
                    is_primary = true;
                } else {
                    is_primary = false;
                }
            }

            final boolean justRenew = getIntent().getBooleanExtra("justRenew", false);
            final boolean renewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
            final boolean isFamily = getIntent().getBooleanExtra("isFamily", false);
            // voucher_code here is the one PostPaypal stored from the verification response.
            new RegistrationTask(InstaMojoActivity.this, voucher_code, first_name, "", email, phone, truMobile, city_country, "", "", justRenew, renewVoucher, is_primary, communicationEmail, isFamily,"") {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Hides the voucher message shown after PayPal verification while registration
                    // runs.
                    InstaMojoActivity.this.findViewById(R.id.success_msg).setVisibility(View.GONE);
                    try {

                        InstaMojoActivity.this.showProgress("Registering your device. Please wait...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterExecution(String[] status) {
                    try {
                        InstaMojoActivity.this.closeProgress();
                        // A usable result is a two-element array: a status word and a message.
                        if (status == null || status.length != 2) {
                            InstaMojoActivity.this.showError("Error encountered while registering device");
                            return;
                        } else {
                            // Success only logs; the screen stays as it is, with the Finish
                            // button.
                            if ("success".equalsIgnoreCase(status[0])) {

                                Log.d(InstaMojoActivity.TAG, "Payment Successful");
                            } else {

                                // The server message is shown, and its retry button starts
                                // InstaPaymentRequest rather than another registration.
                                InstaMojoActivity.this.showError(status[1]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }.execute();
        }
    }

// paypal response

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; only resultCode chooses the branch.
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {


                try {
                    // toString(4) pretty-prints with four-space indents for the log.
                    Log.i("paymentExample", confirm.toJSONObject().toString(4));

                    // Long.parseLong needs amount to be a whole-number string, and
                    // Currency.getInstance needs currency to be an ISO 4217 code.
                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemPrice(BigDecimal.valueOf(Long.parseLong(amount)))
                            .putCurrency(Currency.getInstance(currency))
                            .putItemName("Pay pal")
                            .putItemType(voucher_txt)
                            .putItemId(query_id)
                            .putSuccess(true));

                    // Re-parsing the printed text gives a separate JSONObject for PostPaypal to
                    // nest in its request body.
                    paypalResponseJson = new JSONObject(confirm.toJSONObject().toString(4));
                    new PostPaypal().execute();

                } catch (JSONException e) {
                    Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    Toast.makeText(getApplicationContext(),
                            "an extremely unlikely failure occurred: " + e, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("paymentExample", "The user canceled.");
            Toast.makeText(getApplicationContext(), "User canceled", Toast.LENGTH_LONG).show();
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            Toast.makeText(getApplicationContext(),
                    "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.", Toast.LENGTH_LONG).show();
        }
    }

//paypal async

    class PostPaypal extends AsyncTask<String, String, Void> {
        /**
         * Defaults stand when the request throws, so any exception ends in showError with the
         * connectivity message.
         */
        private String status = "error", msg = "Please check internet connectivity";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait...");
        }

        @Override
        protected void onProgressUpdate(String... message) {
            try {
                if (message != null && message[0] != null) {
                    progress_txt.setText(message[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection urlConnection;
            String url;
            int responseCode;
            try {

                publishProgress("Finalizing...");

                url = Constants.serverUrl() + "//payment/verifypaypalpayment";
                URL obj = new URL(url);
                urlConnection = (HttpURLConnection) obj.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM operator string is the country code (3 digits) followed by the network
                // code, so "310260" becomes "260". Values shorter than three characters make
                // substring throw, which the outer catch turns into the default error.
                String mnc = manager.getSimOperator();
                if (mnc != null && !"".equals(mnc)) {
                    mnc = mnc.substring(3);
                } else {
                    mnc = "";
                }
                JSONObject postDataParams = new JSONObject();
                // The PayPal confirmation is nested as an object, not as a string.
                postDataParams.put("paypal_response", paypalResponseJson);
                postDataParams.put("amount", amount);
                postDataParams.put("currency", currency);
                postDataParams.put("query_id", query_id);
                postDataParams.put("primary_email", SelectQueries.getSetting(InstaMojoActivity.this, Settings.EMAIL_ID));
                postDataParams.put("promo_code", promoString);
                postDataParams.put("mnc", mnc);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(postDataParams.toString());
                wr.flush();
                wr.close();
                responseCode = urlConnection.getResponseCode();

                StringBuffer response = new StringBuffer();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    in.close();
                    JSONObject jso = new JSONObject(response.toString());
                    // msg is not read from the response here, so a failure status from the server
                    // falls back to the default text.
                    status = jso.optString("status");
                    if ("success".equalsIgnoreCase(status)) {
                        voucher_code = jso.optString("voucher_code");
                    }

                } else {
                    status = "error";
                    msg = Commons.getWSErrors(InstaMojoActivity.this.context,responseCode);
                }
            } catch (Exception e) {

                // Any failure, including JSON parsing, leaves status and msg at their current
                // values.
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Void aVoid) {

            // Only a status of "error" in any case counts as failure; any other value, including
            // an empty string from a missing field, takes the success branch.
            if ("error".equalsIgnoreCase(status)) {
                showError(msg);
            } else {
                closeProgress();
                TextView tv = (TextView) findViewById(R.id.success_msg);
                tv.setVisibility(View.VISIBLE);
                // Appends the code to the label's existing text, so calling this twice would
                // append it twice.
                tv.setText(tv.getText() + voucher_code);

                paypal_btn.setVisibility(View.VISIBLE);
                findViewById(R.id.mail_details).setVisibility(View.VISIBLE);
                // The clipboard button stays hidden; its listener copies the voucher code and
                // closes the screen if it is ever shown.
                findViewById(R.id.clipboard_exit).setVisibility(View.GONE);
                findViewById(R.id.clipboard_exit).setOnClickListener(new View.OnClickListener() {
                    @Override

                    public void onClick(View view) {
                        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        final ClipData clip = ClipData.newPlainText("voucher", voucher_code);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getApplicationContext(), "Voucher " + voucher_code + " copied to clipboard", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                // Switches onPayPalClick to its registration branch for the next press.
                paypal_btn.setText("Finish");
            }
        }
    }

//instamojo async

    class InstaPaymentRequest extends AsyncTask<String, String, Void> {
        /**
         * Same defaults as PostPaypal; redirect_url is replaced only when the server reports
         * success.
         */
        private String status = "error", msg = "Please check internet connectivity", redirect_url = "r";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait...");
        }

        @Override
        protected void onProgressUpdate(String... message) {
            try {
                if (message != null && message[0] != null) {
                    progress_txt.setText(message[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection urlConnection;
            String url;
            int responseCode;
            try {
                publishProgress("Initialising...");

                // Same endpoint as PaymentOptions but with billing details and the promo code
                // instead of device identifiers.
                url = Constants.serverUrl() + "/payment/getPurchaseDetails";
                URL obj = new URL(url);
                urlConnection = (HttpURLConnection) obj.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("promo_code", promoString);
                postDataParams.put("billing_email", email);
                postDataParams.put("mnc", networkOperator);
                postDataParams.put("billing_name", SelectQueries.getSetting(InstaMojoActivity.this, Settings.FIRST_NAME));

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(postDataParams.toString());
                wr.flush();
                wr.close();
                responseCode = urlConnection.getResponseCode();

                StringBuffer response = new StringBuffer();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    in.close();
                    JSONObject jso = new JSONObject(response.toString());
                    status = jso.optString("status");
                    // msg is overwritten even on success; it is shown only if status is "error".
                    msg = jso.optString("msg");

                    if ("success".equalsIgnoreCase(status)) {

                        redirect_url = jso.optString("redirect_url");
                    }
                } else {
                    status = "error";
                    msg = Commons.getWSErrors(InstaMojoActivity.this.context,responseCode);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Void aVoid) {

            // Any status other than "error" opens the webview with redirect_url, which would be an
            // empty string if the success response left that field out.
            if ("error".equalsIgnoreCase(status)) {
                showError(msg);
            } else {
                closeProgress();
                Intent intent = new Intent(InstaMojoActivity.this, InstaMojoWebviewActivity.class);
                intent.putExtra("url", redirect_url);
                intent.putExtra("promoCode", promoString);
                intent.putExtra("mnc", networkOperator);
                intent.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
                intent.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
                intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", false));
                intent.putExtra("truMobile", SelectQueries.getSetting(InstaMojoActivity.this, Settings.ALTERNATE_CONTACT));
                intent.putExtra("communication_email", SelectQueries.getSetting(InstaMojoActivity.this, Settings.COMMUNICATION_EMAIL));


                startActivity(intent);
                // This screen is finished, so the webview becomes the current screen.
                InstaMojoActivity.this.finish();
            }
        }
    }

//payment option details

    class PaymentOptions extends AsyncTask<String, String, Void> {

        /**
         * Stays "error" with the connectivity message when the request throws, which routes to
         * showError and its retry.
         */
        private String status = "error", msg = "Please check internet connectivity";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait...");

        }

        @Override
        protected void onProgressUpdate(String... message) {
            try {
                if (message != null && message[0] != null) {
                    progress_txt.setText(message[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection urlConnection;
            String url;
            int responseCode;
            try {
                publishProgress("Initialising...");

                url = Constants.serverUrl() + "/payment/getPurchaseDetails";
                URL obj = new URL(url);
                urlConnection = (HttpURLConnection) obj.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("email", email);
                postDataParams.put("mnc", networkOperator);
                postDataParams.put("imei", imei);
                postDataParams.put("serial_no", serialNo);
                // Sent as the number 2, not a string.
                postDataParams.put("is_from_paypal", 2);


                // The finally block disconnects whether reading the response succeeds or throws;
                // the outer catch then handles the failure.
                try {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(postDataParams.toString());
                wr.flush();
                wr.close();
                responseCode = urlConnection.getResponseCode();

                StringBuffer response = new StringBuffer();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    in.close();
                    JSONObject jso = new JSONObject(response.toString());
                    status = jso.optString("status");
                    msg = jso.optString("msg");

                    // These fields feed the rest of the flow; query_id replaces the value that
                    // came from the intent, and later requests and the webview use the new one.
                    if ("success".equalsIgnoreCase(status)) {
                        voucher_txt = jso.optString("voucher_text");
                        amount = jso.optString("amount");
                        currency = jso.optString("currency");
                        merchant_id = jso.optString("merchant_id");
                        query_id = jso.optString("query_id");
                        paypal_clientkey = jso.optString("paypal_key");
                    }
                } else {
                    status = "error";
                    msg = Commons.getWSErrors(InstaMojoActivity.this.context,responseCode);
                }
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Void aVoid) {

            if ("error".equalsIgnoreCase(status)) {
                showError(msg);
            } else {
                closeProgress();
                // showList labels the button with the loaded amount, so the onPayPalClick call
                // below takes the webview branch and this screen closes right away.
                showList(msg, voucher_txt);
                onPayPalClick(findViewById(R.id.paypal_btn));
            }
        }
    }

//promo code

    class PromoCode extends AsyncTask<Void, String, Boolean> {

        /**
         * Replaced only by server error text on a non-200 response; a 200 with a failure status
         * keeps this default.
         */
        String msg = "Error applying promo code.";
        String promoCode, queryId, initial_amt = "", discount = "", final_amount = "";

        PromoCode(String promo, String qid) {
            promoCode = promo;
            queryId = qid;
        }

        @Override
        protected void onPreExecute() {
            // Showing layoutProgress also blocks the promo checkbox listener until onPostExecute
            // hides it again.
            layoutVoucher.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection urlConnection;
            String url;
            int responseCode;
            Boolean result = false;
            try {
                url = Constants.serverUrl() + "/payment/validatePromoCodeWebService";
                URL obj = new URL(url);
                urlConnection = (HttpURLConnection) obj.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("promo_code", promoCode);
                postDataParams.put("query_id", queryId);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(postDataParams.toString());
                wr.flush();
                wr.close();
                responseCode = urlConnection.getResponseCode();

                StringBuffer response = new StringBuffer();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    in.close();
                    JSONObject jso = new JSONObject(response.toString());
                    // Any status other than "success" leaves result false and the amounts empty.
                    String status = jso.optString("status");


                    if ("success".equalsIgnoreCase(status)) {
                        initial_amt = jso.optString("amount");
                        discount = jso.optString("discount");
                        final_amount = jso.optString("final_amount");
                        result = true;

                    }
                } else {
                    msg = Commons.getWSErrors(InstaMojoActivity.this.context, responseCode);
                }
            } catch (Exception e) {
                // Exceptions keep result false, so the entry box is shown again with the default
                // message.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... message) {
            try {
                if (message != null && message[0] != null) {
                    progress_txt.setText(message[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // On success the button shows the final amount and displayDiscount makes it the amount
            // used for payment.
            if (result) {
                displayDiscount(initial_amt, discount, final_amount);
                paypal_btn.setText("Pay " + currency + " " + final_amount);
                Toast.makeText(InstaMojoActivity.this, "Promocode applied successfully.", Toast.LENGTH_LONG).show();
            } else {
                // Restores the entry box and puts the message on the field so the user can try
                // another code.
                layoutProgress.setVisibility(View.GONE);
                layoutVoucher.setVisibility(View.VISIBLE);
                code.clearFocus();
                code.setError(msg + " Please try valid promocode");
                Toast.makeText(InstaMojoActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

}
