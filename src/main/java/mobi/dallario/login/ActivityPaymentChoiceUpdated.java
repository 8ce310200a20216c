/*
 * Shows the payment options returned by the server, lets the user apply a promo code, and opens
 * the payment screen for the option the user picks. onCreate reads the stored email and contact
 * number, and the SIM identifiers when READ_PHONE_STATE is granted. It then wires the promo
 * controls and starts PaymentChoice, which posts these values to get-payment-options and fills up
 * to four buttons from the reply, storing each option's JSON as that button's tag. onClick reads
 * the tag back, picks the target activity from its "method" field and forwards the renewal flags,
 * promo code and query_id. setTelephony runs only from a granted MY_GET_ACCOUNTS result; it
 * gathers profile and device data for a TrialVoucherTask that opens AdminActivity on success.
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dallario.Constants;
import mobi.dallario.AdminActivity;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.InstaMojoActivity;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.PayPalPaymentActivity;
import mobi.dallario.PaytmPaymentActivity;
import mobi.dallario.R;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPaymentChoiceUpdated extends AppCompatActivity {
    /**
     * The four buttons are filled by position from payment_options, indexes 0 to 3 in this order.
     * Each one carries its option's JSONObject as its tag, which onClick reads back.
     */
    Button btn_paytm, btn_paypal, btn_mifonekey, btn_instamojo;
    /**
     * Last parsed server reply. Each PaymentChoice run sets it to null first, so onPostExecute and
     * onClick never see a previous reply after a failed request.
     */
    JSONObject responseJSON;
    /**
     * promoCode is set by the apply button and sent as promo_code. It is cleared again when the
     * server's promo dialog is closed with a promo_status other than success.
     */
    String btnText, promoCode;
    /**
     * Request code matched in onRequestPermissionsResult to decide whether setTelephony runs.
     */
    private static final int MY_GET_ACCOUNTS = 1;
    private static final String TAG = ActivityPaymentChoiceUpdated.class.getSimpleName();
    /**
     * These flags are read once from the launching intent, but onClick re-reads the extras
     * directly instead of using them.
     */
    private boolean isRenewVoucher = false;
    private boolean justRenew = false;
    private boolean isExisting = false;
    private String email = "";
    /**
     * Holds the value returned by getImsiSIM1. It stays empty when READ_PHONE_STATE is not granted
     * or the call throws, and is then sent empty.
     */
    private String imei = "";
    /**
     * SIM operator string: its first three characters become mcc and the rest mnc, so "40445"
     * gives mcc "404" and mnc "45".
     */
    private String networkOperator = "";
    private String serialNo = "";
    private String voucher_txt = "";
    private String amount = "";
    private String currency = "";
    private String merchant_id = "";
    /**
     * Returned by the server and echoed back on the next request, so a promo application is tied
     * to the same query. It is passed to the payment screen only when the promo succeeded.
     */
    private String query_id = "";
    /**
     * Contact number without the prefix before the first "-": "91-9876543210" gives "9876543210".
     * With no "-", indexOf returns -1 and the substring starts at 0, so the whole value is kept.
     */
    private String phone = "";
    private TextView payment_msg, payment_hdr_msg, error_msg, initialTxt, discountTxt, finalTxt, progress_txt;
    private EditText code;
    private LinearLayout promoQue, layoutProgress, layoutVoucher, layoutInitial, layoutDiscount, layoutFinal, layoutApplied;

    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Shared progress dialog. PaymentChoice and TrialVoucherTask each replace it with a new one,
     * and dismiss closes whichever was created last.
     */
    ProgressDialog dialog;
    Context context;
    /**
     * Becomes true only when the stored email is among the device's account names. Nothing here
     * resets it to false.
     */
    boolean emailVerify;
    String mcc = "", mnc = "";
    Button btnApply;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_choice_updated);
        // Base context, used for the serial number lookup and the analytics calls.
        context = getBaseContext();
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        btn_paytm = (Button) findViewById(R.id.paytm);
        btn_paypal = (Button) findViewById(R.id.paypal);
        btn_mifonekey = (Button) findViewById(R.id.have);
        btn_instamojo = (Button) findViewById(R.id.insta_mojo);
        initialTxt = (TextView) findViewById(R.id.initial_txt);
        progress_txt = (TextView) findViewById(R.id.progress_txt);
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        layoutVoucher = (LinearLayout) findViewById(R.id.layout_voucher);
        layoutInitial = (LinearLayout) findViewById(R.id.layout_initial);
        layoutDiscount = (LinearLayout) findViewById(R.id.layout_discount);
        layoutFinal = (LinearLayout) findViewById(R.id.layout_final);
        layoutApplied = (LinearLayout) findViewById(R.id.layout_applied);
        promoQue = (LinearLayout) findViewById(R.id.promo_que);
        initialTxt = (TextView) findViewById(R.id.initial_txt);
        discountTxt = (TextView) findViewById(R.id.discount_txt);
        finalTxt = (TextView) findViewById(R.id.final_txt);
        code = (EditText) findViewById(R.id.voucher);
        btnApply = (Button) findViewById(R.id.ok_voucher);

        isRenewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
        justRenew = getIntent().getBooleanExtra("justRenew", false);
        email = getIntent().getStringExtra("user");
        // The stored EMAIL_ID setting replaces the "user" extra read just above, so requests carry
        // the stored value.
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        isExisting = getIntent().getBooleanExtra("isExisting", false);
        String mobile = SelectQueries.getSetting(this, Settings.CONTACT);
        if (!TextUtils.isEmpty(mobile)) {
            // Skips past the first "-", with length added so a longer separator would also be
            // skipped whole.
            phone = mobile.substring(mobile.indexOf("-") + "-".length());
            Log.d(TAG, "mobile :" + mobile + "  " + phone);
        }

        // The device identifiers are read only with READ_PHONE_STATE granted. Otherwise imei,
        // serialNo, networkOperator, mcc and mnc keep their empty defaults and go out empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // Any failure in the TelephonyInfo lookup is only printed, leaving imei as "".
                imei = TelephonyInfo.getInstance(this).getImsiSIM1();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            networkOperator = tManager.getSimOperator();
            serialNo = ContextCommons.getSerialNumber(context);
            // An empty operator string (for example, no SIM) skips the split, so mcc and mnc stay
            // "".
            if (networkOperator != null && !"".equals(networkOperator)) {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }
        }

        // The checkbox reacts only while layoutProgress is hidden. Checking shows the voucher
        // field, plus the amount rows once initialTxt holds a value (as displayDiscount sets);
        // unchecking hides the field and all three rows.
        CheckBox voucherCheckBox = ((CheckBox) findViewById(R.id.promo_check));
        voucherCheckBox.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
                }
        );

        btnApply.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String codeVal = code.getText().toString();
                        // Codes shorter than three characters are rejected with a field error and
                        // no request is sent.
                        if (!"".equals(codeVal) && codeVal.length() > 2) {
                            // Hides the soft keyboard from whichever view has focus, if any,
                            // before the progress dialog appears.
                            View v = getCurrentFocus();
                            if (v != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }

                            // promoCode must be set before execute, because doInBackground reads
                            // the field when it builds the request.
                            promoCode = codeVal;
                            new ActivityPaymentChoiceUpdated.PaymentChoice(ActivityPaymentChoiceUpdated.this).execute();
                        } else {
                            code.setError("Enter valid promocode");
                        }
                    }
                }
        );

        // Switches from the applied-discount summary back to the promo question and entry field so
        // another code can be typed.
        findViewById(R.id.edit_promo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layoutApplied.setVisibility(View.GONE);
                        promoQue.setVisibility(View.VISIBLE);
                        layoutVoucher.setVisibility(View.VISIBLE);
                    }
                }
        );

        // First fetch of the options. promoCode has not been set yet, so this request carries no
        // promo code.
        new ActivityPaymentChoiceUpdated.PaymentChoice(this).execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from Commons.getLang, so this screen's
        // resources load in that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen event under this class name on every resume, not only on first creation.
        Analytics.analyticsData(context, ActivityPaymentChoiceUpdated.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled here, and the call still falls through to the
        // superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                // In the justRenew flow, home goes to the dashboard with CLEAR_TOP and NEW_TASK
                // instead of just closing this screen.
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else
                    finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_GET_ACCOUNTS: {
                // Only a single granted result continues to setTelephony. A denial shows a dialog
                // whose OK opens this app's system settings page so the permission can be granted
                // there.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTelephony();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(ActivityPaymentChoiceUpdated.this).create();
                    dialog.setMessage(getResources().getString(R.string.phone_per));
                    dialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final Intent i1 = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i1.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(i1);
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Collects the profile settings and device identifiers, checks whether the stored email is a
     * device account, and runs a TrialVoucherTask with a progress dialog. Success opens
     * AdminActivity in register mode; failure shows the task's message.
     */
    public void setTelephony() {
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // These locals shadow the imei, networkOperator and isExisting fields. Only mcc, mnc,
        // email and emailVerify update shared state.
        String imei = "";
        try {
            imei = TelephonyInfo.getInstance(this).getImsiSIM1();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String serialNumber = ContextCommons.getSerialNumber(context);
        String model = "" + Build.MODEL;
        String fullname = SelectQueries.getSetting(this, Settings.FIRST_NAME);
        String usermobile = SelectQueries.getSetting(this, Settings.CONTACT);
        String userTrumobile = SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT);
        String userCity = SelectQueries.getSetting(this, Settings.CITY_COUNTRY);
        String emailid = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        Boolean isExisting = getIntent().getBooleanExtra("isExisting", false);
        String communicationEmail = SelectQueries.getSetting(this, Settings.COMMUNICATION_EMAIL);

        String networkOperator = tManager.getSimOperator();
        if (networkOperator != null && !"".equals(networkOperator)) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);
        }


        String country_name_user = tManager.getSimCountryIso();
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String unmodeifiable = "";
        // When Wi-Fi is off it is switched on for the read and off again afterwards. A null
        // address becomes "N.A.", and colons are removed, so "aa:bb:cc:dd:ee:ff" becomes
        // "aabbccddeeff".
        if (!wifiMan.isWifiEnabled()) {
            wifiMan.setWifiEnabled(true);
            unmodeifiable = wifiInfo.getMacAddress() == null ? "N.A." : wifiInfo.getMacAddress();
            unmodeifiable = unmodeifiable.replace(":", "");
            wifiMan.setWifiEnabled(false);
        } else {
            unmodeifiable = wifiInfo.getMacAddress() == null ? "N.A." : wifiInfo.getMacAddress();
            unmodeifiable = unmodeifiable.replace(":", "");
        }
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        AccountManager accountManager = AccountManager.get(this);
        // Keeps only account names that match EMAIL_PATTERN, so non-email account names cannot set
        // emailVerify.
        Account[] accounts = accountManager.getAccounts();
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }

        if (emailSet.contains(email)) {
            emailVerify = true;
        }

        // Fourteen values go into the list in a fixed order. emailVerify goes in as the text
        // "true" or "false".
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(fullname);
        arrayList.add(usermobile);
        arrayList.add(userTrumobile);
        arrayList.add(userCity);
        arrayList.add(emailid);
        arrayList.add(imei);
        arrayList.add(serialNumber);
        arrayList.add(model);
        arrayList.add(mcc);
        arrayList.add(mnc);
        arrayList.add(unmodeifiable);
        arrayList.add(country_name_user);
        arrayList.add(emailVerify + "");
        arrayList.add(communicationEmail);

        // Anonymous subclass: the overrides tie the task's progress and result to this activity's
        // shared dialog, the next screen and a toast.
        TrialVoucherTask trialVoucherTask = new TrialVoucherTask(this, arrayList, isExisting) {
            @Override
            protected void onPreExecute() {
                // Stored in the shared dialog field so the result callback can dismiss the same
                // instance.
                ActivityPaymentChoiceUpdated.this.dialog = new ProgressDialog(mContext);
                ActivityPaymentChoiceUpdated.this.dialog.setMessage("Please wait....");
                ActivityPaymentChoiceUpdated.this.dialog.setCancelable(false);
                ActivityPaymentChoiceUpdated.this.dialog.show();

            }

            @Override
            protected void onPostExecute(Boolean success, String message) {
                ActivityPaymentChoiceUpdated.this.dialog.dismiss();
                if (success) {
                    Intent intent = new Intent(ActivityPaymentChoiceUpdated.this, AdminActivity.class);
                    intent.putExtra("ADMIN", "register");
                    // NEW_TASK with CLEAR_TASK empties the back stack, so back from AdminActivity
                    // does not return to the payment screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ActivityPaymentChoiceUpdated.this.startActivity(intent);
                    ActivityPaymentChoiceUpdated.this.finish();
                } else {
                    Toast.makeText(ActivityPaymentChoiceUpdated.this, message, Toast.LENGTH_SHORT).show();
                }
            }

        };
        trialVoucherTask.execute();
    }

    /**
     * Posts the user and device data, plus any promo code and query_id, to get-payment-options,
     * then applies the reply to the buttons. A new instance is created for each request, so
     * paymentChoiceArray starts null every time.
     */
    class PaymentChoice extends AsyncTask<Void, Void, Boolean> {
        private final String TAG = ActivityPaymentChoice.class.getSimpleName();
        /**
         * Default message, shown when the request throws before an HTTP status is known or the
         * body is not valid JSON.
         */
        String msg = "Error applying promo code.";
        private Context context;
        private JSONArray paymentChoiceArray;
        String initial_amt = "", discount = "", final_amount = "", payment_msg;

        PaymentChoice(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable, so the screen is blocked until onPostExecute dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setMessage("Please wait....");
            dialog.setCancelable(false);
            dialog.show();
        }

        @SuppressLint("LongLogTag")
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns true only for HTTP 200 with a body that parses as JSON. Any exception,
            // whether network, stream or JSON, leaves the flag false and keeps the default msg.
            Boolean flag = false;
            HttpURLConnection connection = null;
            DataOutputStream wr = null;
            BufferedReader br = null;
            responseJSON = null;
            try {
                URL url = new URL(Constants.serverUrl() + "/payment/get-payment-options");
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject requestJSON = new JSONObject();
                requestJSON.put("email", email);
                requestJSON.put("contact_no", phone);
                // The mnc key carries the whole SIM operator string, not just the split mnc field.
                requestJSON.put("mnc", networkOperator);
                requestJSON.put("imei", imei);
                requestJSON.put("serial_no", serialNo);
                requestJSON.put("promo_code", promoCode);
                requestJSON.put("query_id", query_id);
                Log.d("ActivityPaymentChoiceputPerameter", String.valueOf(requestJSON));
                wr = new DataOutputStream(connection.getOutputStream());
                // The whole body is written and the stream closed before getResponseCode, which is
                // what sends the request and waits for the status.
                wr.writeBytes(requestJSON.toString());
                wr.flush();
                wr.close();
                int responseCode = connection.getResponseCode();
                StringBuffer sb = new StringBuffer();
                // Any status other than 200 is turned into a user message by Commons.getWSErrors,
                // and the body is not read.
                if (responseCode == 200) {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String output;
                    while ((output = br.readLine()) != null) sb.append(output);
                    br.close();
                    responseJSON = new JSONObject(sb.toString());
                    Log.d("ActivityPaymentChoiceresponce", String.valueOf(responseJSON));
                    flag = true;
                } else {
                    msg = Commons.getWSErrors(context, responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, String.valueOf(e));
                Log.e("MYAPP", "exception: " + e.getMessage());
                Log.e("MYAPP", "exception: " + e.toString());
            } finally {
                // Closes the streams and disconnects on every path; errors while closing are
                // ignored.
                try { if (wr != null) wr.close(); } catch (IOException ignored) { }
                try { if (br != null) br.close(); } catch (IOException ignored) { }
                if (connection != null) connection.disconnect();
            }

            return flag;
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            dialog.dismiss();
            if (flag) {
                try {
                    // The reply's fields are read only when status is success. In that case
                    // query_id is stored, so the next request and onClick carry it.
                    if ("success".equalsIgnoreCase(responseJSON.optString("status"))) {
                        payment_msg = responseJSON.optString("msg");
                        query_id = responseJSON.optString("query_id");
                        paymentChoiceArray = responseJSON.getJSONArray("payment_options");
                        final String promo_msg = responseJSON.optString("promo_msg");
                        final String promo_status = responseJSON.optString("promo_status");
                        // A non-empty promo_msg is shown in a dialog. Its OK clears promoCode and
                        // the input when promo_status is not success, so a rejected code is not
                        // sent again.
                        if( !"".equalsIgnoreCase(promo_msg)) {
                            AlertDialog dialog = new AlertDialog.Builder(ActivityPaymentChoiceUpdated.this).create();
                            dialog.setMessage(promo_msg);
                            dialog.setButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if( ! "success".equalsIgnoreCase(promo_status)) {
                                        promoCode = "";
                                        code.setText("");
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                    // Stays null when status was not success, and then the buttons keep whatever
                    // text and tags they already had.
                    if (null != paymentChoiceArray) {
                        // Options map to buttons by index 0 to 3, and any beyond the fourth are
                        // ignored. With highlight 1 the button gets the positive style and is
                        // enabled only if active is 1. Otherwise it gets the neutral style and its
                        // enabled state is left unchanged.
                        for (int i = 0; i < paymentChoiceArray.length(); i++) {
                            JSONObject paymentOptions = paymentChoiceArray.getJSONObject(i);
                            String voucherText = paymentOptions.getString("voucher_text");
                            if (i == 0) {
                                btn_paytm.setText(Html.fromHtml(voucherText));
                                btn_paytm.setTag(paymentOptions);
                                if (paymentOptions.optInt("highlight") == 1) {
                                    btn_paytm.setBackgroundResource(R.drawable.positive_btn);
                                    btn_paytm.setTextColor(Color.parseColor("#ffffff"));
                                    // Only the first button is re-centred when highlighted.
                                    btn_paytm.setGravity(Gravity.CENTER);
                                    if (paymentOptions.optInt("active") == 1) {
                                        btn_paytm.setEnabled(true);
                                    } else {
                                        btn_paytm.setEnabled(false);
                                    }
                                } else {
                                    btn_paytm.setBackgroundResource(R.drawable.new_btn_neutral);
                                }
                            } else if (i == 1) {
                                btn_paypal.setText(Html.fromHtml(voucherText));
                                btn_paypal.setTag(paymentOptions);
                                if (paymentOptions.optInt("highlight") == 1) {
                                    btn_paypal.setBackgroundResource(R.drawable.positive_btn);
                                    btn_paypal.setTextColor(Color.parseColor("#ffffff"));
                                    if (paymentOptions.optInt("active") == 1) {
                                        btn_paypal.setEnabled(true);
                                    } else {
                                        btn_paypal.setEnabled(false);
                                    }
                                } else {
                                    btn_paypal.setBackgroundResource(R.drawable.new_btn_neutral);
                                }
                            } else if (i == 2) {
                                btn_mifonekey.setText(Html.fromHtml(voucherText));
                                btn_mifonekey.setTag(paymentOptions);
                                if (paymentOptions.optInt("highlight") == 1) {
                                    btn_mifonekey.setBackgroundResource(R.drawable.positive_btn);
                                    btn_mifonekey.setTextColor(Color.parseColor("#ffffff"));
                                    if (paymentOptions.optInt("active") == 1) {
                                        btn_mifonekey.setEnabled(true);
                                    } else {
                                        btn_mifonekey.setEnabled(false);
                                    }
                                } else {
                                    btn_mifonekey.setBackgroundResource(R.drawable.new_btn_neutral);
                                }
                            } else if (i == 3) {
                                btn_instamojo.setText(Html.fromHtml(voucherText));
                                btn_instamojo.setTag(paymentOptions);
                                if (paymentOptions.optInt("highlight") == 1) {
                                    btn_instamojo.setBackgroundResource(R.drawable.positive_btn);
                                    btn_instamojo.setTextColor(Color.parseColor("#ffffff"));
                                    if (paymentOptions.optInt("active") == 1) {
                                        btn_instamojo.setEnabled(true);
                                    } else {
                                        btn_instamojo.setEnabled(false);
                                    }
                                } else {
                                    btn_instamojo.setBackgroundResource(R.drawable.new_btn_neutral);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Failure path: msg holds either the default text or the HTTP error text from
                // doInBackground.
                Toast.makeText(ActivityPaymentChoiceUpdated.this, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }




    /**
     * Switches to the applied-promo summary and stores finalAmt as the amount to pay. Once
     * initialTxt is non-empty, re-checking the promo box also shows the three amount rows.
     */
    private void displayDiscount(String initial, String discount, String finalAmt) {
        layoutProgress.setVisibility(View.GONE);
        layoutApplied.setVisibility(View.VISIBLE);
        promoQue.setVisibility(View.GONE);
        code.clearFocus();
        this.amount = finalAmt;
        initialTxt.setText(initial);
        discountTxt.setText(discount);
        finalTxt.setText(finalAmt);
        layoutInitial.setVisibility(View.VISIBLE);
        layoutDiscount.setVisibility(View.VISIBLE);
        layoutFinal.setVisibility(View.VISIBLE);
    }

    /**
     * Click handler for the four payment buttons, told apart by view id. A button whose tag was
     * never set (no successful reply yet) leaves paymentOption null and the method returns with no
     * navigation.
     */
    public void onClick(View view) {
        String payment_method = null;
        Intent intent = new Intent();
        JSONObject paymentOption = null;
        JSONObject InstaMojoOption = (JSONObject) btn_instamojo.getTag();
        JSONObject mifoneKeyOption = (JSONObject) btn_mifonekey.getTag();
        JSONObject paypalOption = (JSONObject) btn_paypal.getTag();
        JSONObject paytmOption = (JSONObject) btn_paytm.getTag();
        switch (view.getId()) {
            case R.id.have:
                paymentOption = mifoneKeyOption;
                btnText = btn_mifonekey.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoiceUpdated.class.getSimpleName(), btnText);
                break;
            case R.id.insta_mojo:
                paymentOption = InstaMojoOption;
                btnText = btn_instamojo.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoiceUpdated.class.getSimpleName(), btnText);
                break;
            case R.id.paypal:
                paymentOption = paypalOption;
                btnText = btn_paypal.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoiceUpdated.class.getSimpleName(), btnText);
                break;
            case R.id.paytm:
                paymentOption = paytmOption;
                btnText = btn_paytm.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoiceUpdated.class.getSimpleName(), btnText);
                break;
        }
        if (paymentOption == null) {
            return;
        }

        try {
            // Maps the option's method to a screen: INSTA, CCAVENUE (which also gets the billing
            // email), PAYTM or PAYPAL. Any other value keeps the empty Intent created above, and a
            // missing method key is only printed.
            payment_method = paymentOption.getString("method");

            if ("INSTA".equals(payment_method)) {
                intent = new Intent(this, InstaMojoActivity.class);
            } else if ("CCAVENUE".equals(payment_method)) {
                intent = new Intent(this, PaymentOptionsActivity.class);
                intent.putExtra("billing_email", SelectQueries.getSetting(this, Settings.EMAIL_ID));
            } else if ("PAYTM".equals(payment_method)) {
                intent = new Intent(this, PaytmPaymentActivity.class);
            } else if ("PAYPAL".equals(payment_method)) {
                intent = new Intent(this, PayPalPaymentActivity.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The promo code and query_id are forwarded only when the last reply reported promo_status
        // success. Nulls are replaced by "" so the extras are always strings.
        if (responseJSON != null && "success".equalsIgnoreCase(responseJSON.optString("promo_status"))) {
            if(promoCode == null) { promoCode = ""; }
            if(query_id == null) { query_id = ""; }
            intent.putExtra("promo_code", promoCode);
            intent.putExtra("query_id", query_id);
        }

        if (intent != null) {
            // justRenew wins over renewVoucher. Renewals always pass isExisting true, either
            // forced or as the extra's default. New users instead get the profile settings, with
            // fullName fixed to "User".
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
                intent.putExtra("city", SelectQueries.getSetting(this, Settings.CITY_COUNTRY)) ;
                intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", false));
                intent.putExtra("isFamily", getIntent().getBooleanExtra("isFamily", false));
            }
            intent.putExtra("user", SelectQueries.getSetting(this, Settings.EMAIL_ID));
            // The chosen option's JSON travels as a string, so the payment screen reads the same
            // fields the button was built from.
            intent.putExtra("jsonObject", paymentOption.toString());
            // Connectivity is checked last, so all extras are prepared even when the toast stops
            // the navigation.
            if (!ContextCommons.isNetworkAvailable(this)) {
                Toast.makeText(this, "Internet unavailable!", Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }
        }

    }
}
