/*
 * Shows the payment options a server offers for this app and launches the payment screen for the
 * option the user taps. An optional promo code can be applied first. onCreate gathers the stored
 * email, phone and SIM details and starts the PaymentChoice task. That task posts them to the
 * server and writes each returned option onto one of four buttons, storing the option's JSON
 * object as the button's tag. Applying a promo code reruns the same task with the code. onClick
 * then reads the tapped button's tag and starts the matching gateway activity with extras. The
 * task and onClick share state through the fields responseJSON, query_id and promoCode. A separate
 * path, setTelephony, runs after a permission grant: it submits device and account details through
 * TrialVoucherTask and opens AdminActivity on success.
 */
package mobi.dallario.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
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

/**
 * Activity holding the option buttons, the promo-code panels and the state carried between the
 * options request and the button taps.
 */
public class GmobiPaymentChoice extends AppCompatActivity{

    Button btn_mifonekey,btn_instamojo,btn_paypal,btn_paytm;
    Context context;
    /**
     * Last parsed server response. It is cleared at the start of each request, so it stays null
     * while a request is running or after one fails. onClick checks its promo_status before
     * passing the promo extras on.
     */
    JSONObject responseJSON;
    /**
     * Progress dialog shared by PaymentChoice and the trial-voucher task in setTelephony; each
     * shows its own dialog here and dismisses whatever this field holds.
     */
    ProgressDialog dialog;
    private LinearLayout layoutProgress,layoutInitial,layoutFinal,layoutDiscount,layoutVoucher,promoQue,layoutApplied;
    private TextView initialTxt,discountTxt,finalTxt,progress_txt,payment_hdr_msg,payment_msg,error_msg;
    private static final String TAG = "GmobiPaymentChoice";
    private EditText code;
    /**
     * Set when a code is applied. It is cleared again if the server's promo message is
     * acknowledged with a non-success promo_status, so the next request goes without it.
     */
    String promoCode;
    private boolean isRenewVoucher=false,justRenew=false,isExisting=false;
    /**
     * imei, networkOperator and serialNo stay empty unless READ_PHONE_STATE was already granted in
     * onCreate, and are then sent as empty strings. query_id starts empty and afterwards echoes
     * the value from the last successful response.
     */
    private String email="",imei="",networkOperator="",serialNo="", voucher_txt="", amount="", currency="", merchant_id="", query_id="",phone="";
    String mcc="",mnc="";


    /**
     * Request code matched in onRequestPermissionsResult; permission results carrying any other
     * code are ignored.
     */
    private static final int MY_GET_ACCOUNTS = 1;

    Button btnApply;
    String btnText;
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    /**
     * Only ever assigned true, in setTelephony, when the stored email is among the device's
     * account names; otherwise it keeps its default false.
     */
    boolean emailVerify;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmobi_payment_choice);

        // Kept for the analytics call in onResume and for reading the serial number.
        context = getBaseContext();

        btn_paytm      = (Button) findViewById(R.id.paytm); // paytm
        btn_paypal      = (Button) findViewById(R.id.paypal); // paypal
        btn_mifonekey   = (Button) findViewById(R.id.have);
        btn_instamojo   = (Button) findViewById(R.id.insta_mojo);
        initialTxt= (TextView) findViewById(R.id.initial_txt);
        progress_txt= (TextView) findViewById(R.id.progress_txt);
        layoutProgress= (LinearLayout) findViewById(R.id.layout_progress);
        layoutVoucher= (LinearLayout)findViewById(R.id.layout_voucher);
        layoutInitial= (LinearLayout)findViewById(R.id.layout_initial);
        layoutDiscount= (LinearLayout) findViewById(R.id.layout_discount);
        layoutFinal = (LinearLayout)findViewById(R.id.layout_final) ;
        layoutApplied = (LinearLayout) findViewById(R.id.layout_applied);
        promoQue = (LinearLayout) findViewById(R.id.promo_que);
        initialTxt= (TextView) findViewById(R.id.initial_txt);
        discountTxt= (TextView) findViewById(R.id.discount_txt);
        finalTxt = (TextView)findViewById(R.id.final_txt) ;

        code= (EditText) findViewById(R.id.voucher);
        btnApply= (Button) findViewById(R.id.ok_voucher);

        // These intent flags decide, in onClick, which set of extras the gateway activity
        // receives.
        isRenewVoucher = getIntent().getBooleanExtra("renewVoucher",false);
        justRenew = getIntent().getBooleanExtra("justRenew",false);
        email = getIntent().getStringExtra("user");
        // The stored EMAIL_ID setting replaces the intent's "user" extra, so the request always
        // sends the stored value.
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);

        isExisting = getIntent().getBooleanExtra("isExisting",false);


        String mobile =  SelectQueries.getSetting(this,Settings.CONTACT);

        // Keeps what follows the first dash, e.g. "44-12345" gives "12345". Without a dash,
        // indexOf returns -1 and -1 + 1 = 0, so the whole number is kept.
        if(!TextUtils.isEmpty(mobile)){
            phone = mobile.substring(mobile.indexOf("-") + "-".length());
            Log.d(TAG, "mobile :" + mobile+"  "+phone );
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);


        // Telephony fields are read only if the permission is already held; nothing here asks for
        // it.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // A failure here is only logged, leaving imei as the empty string.
                imei = TelephonyInfo.getInstance(this).getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
            }

            networkOperator = tManager.getSimOperator();

            serialNo = ContextCommons.getSerialNumber(context);
            // The SIM operator string begins with a three-digit country code, so "12345" splits
            // into mcc "123" and mnc "45"; an empty or null operator leaves both empty.
            if (networkOperator != null && !"".equals(networkOperator)) {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }
        }



        CheckBox promoCheck = (CheckBox) findViewById(R.id.promo_check);
        promoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The nested if has no braces, so the toggle does nothing at all while the
                // progress layout is visible.
                if(layoutProgress.getVisibility() == View.GONE)
                if (isChecked) {
                    layoutVoucher.setVisibility(View.VISIBLE);
                    // Amount rows are shown again only after displayDiscount has filled
                    // initialTxt; unchecking hides them along with the voucher entry.
                    if (initialTxt.getText().toString()!=null && !initialTxt.getText().toString().equals("")){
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
        });
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String promocode = code.getText().toString();
                // Codes of three or more characters are sent, e.g. "ABC"; "AB" gets the field
                // error instead. The empty check is already covered by the length test.
                if (!"".equals(promocode) && (promocode.length() > 2)) {

                    // The keyboard is hidden before the request so the progress dialog and result
                    // are not covered.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    promoCode = promocode;
                    Analytics.buttonEvent(GmobiPaymentChoice.class.getName(),GmobiPaymentChoice.class.getName()+"_code_apply");
                    // Reruns the same options request, now carrying promoCode and the query_id
                    // from the earlier response; the buttons are rebuilt from the new reply.
                    new PaymentChoice(GmobiPaymentChoice.this).execute();
                } else {
                    code.setError("Enter valid promocode");
                }
            }
        });
        // Returns from the applied-code summary to the code entry state so a different code can be
        // typed.
        findViewById(R.id.edit_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutApplied.setVisibility(View.GONE);
                promoQue.setVisibility(View.VISIBLE);
                layoutVoucher.setVisibility(View.VISIBLE);
            }
        });

        // First request with no promo code, filling the option buttons.
        new PaymentChoice(this).execute();

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the language from Commons.getLang applies to every resource and
        // layout this activity loads.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context,GmobiPaymentChoice.class.getSimpleName());

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When opened for a plain renewal, Up goes back to the dashboard, clearing
                // activities above it, rather than returning to the previous screen; in both cases
                // the activity finishes.
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    Intent in = new Intent(this, DirectCustomDashboardActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    finish();
                }
                else finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(requestCode == MY_GET_ACCOUNTS ){
            // Only a single granted result continues to setTelephony. A denial shows a dialog
            // whose OK opens this app's system settings page so the permission can be granted
            // there.
            if(grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTelephony();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(getResources().getString(R.string.phone_per));
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

                alertDialog.show();

            }
        }


    }



    /**
     * Collects user settings and device details, then runs TrialVoucherTask with them. On success
     * it opens AdminActivity in a fresh task and finishes this one; on failure it shows the task's
     * message as a toast.
     */
    public void  setTelephony(){

        String imei = "";
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        try {
            imei =  TelephonyInfo.getInstance(this).getImsiSIM1();
        }catch (Exception e){
            e.printStackTrace();
        }


        // These locals shadow the fields of the same names, except mcc and mnc, which are written
        // to the fields.
        String serialNo = ContextCommons.getSerialNumber(context);
        String deviceName = "" + Build.MODEL;
        String userName = SelectQueries.getSetting(this, Settings.FIRST_NAME);
        String cityCountry = SelectQueries.getSetting(this, Settings.CONTACT);
        String mobile =  SelectQueries.getSetting(this,Settings.ALTERNATE_CONTACT);
        String Truemobile =  SelectQueries.getSetting(this,Settings.CITY_COUNTRY);
        String email =  SelectQueries.getSetting(this,Settings.EMAIL_ID);
        boolean isExisting = getIntent().getBooleanExtra("isExisting",false);
        String comemail = SelectQueries.getSetting(this,Settings.COMMUNICATION_EMAIL);
        String networkOperator  = tManager.getSimOperator();
        if (networkOperator != null && !"".equals(networkOperator)) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);

        }

        String countyISO = tManager.getSimCountryIso();


        // The field email is refreshed here because the account match below compares against it.
        this.email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        Account[] accounts = AccountManager.get(this).getAccounts();
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if(EMAIL_PATTERN.matcher(account.name).matches())
                emailSet.add(account.name);
        }

        if( emailSet.contains( this.email)) {
            emailVerify = true;
        }

        // The values are added in a fixed order and only by position, so inserting or reordering
        // entries changes what TrialVoucherTask gets at each index. emailVerify goes in as "true"
        // or "false".
        final ArrayList list = new ArrayList();
        list.add(userName);
        list.add(cityCountry);
        list.add(mobile);
        list.add(Truemobile);
        list.add(email);
        list.add(imei);
        list.add(serialNo);
        list.add(deviceName);
        list.add(mcc);
        list.add(mnc);
        list.add("0");
        list.add(countyISO);
        list.add(emailVerify + "");
        list.add(comemail);

        // The anonymous subclass supplies only the dialog handling and the navigation on
        // completion; the list and isExisting are handed to the task's constructor.
        new TrialVoucherTask(this , list ,isExisting) {

            @Override
            protected void onPreExecute() {
                GmobiPaymentChoice.this.dialog = new ProgressDialog(mContext);
                GmobiPaymentChoice.this.dialog.setMessage("Please wait....");
                GmobiPaymentChoice.this.dialog.setCancelable(false);
                GmobiPaymentChoice.this.dialog.show();

            }

            @Override
            protected void onPostExecute(Boolean isSuccess, String msg) {
                GmobiPaymentChoice.this.dialog.dismiss();

                if(isSuccess){
                    Intent in = new Intent(GmobiPaymentChoice.this, AdminActivity.class);
                    in.putExtra("ADMIN", "register");
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    GmobiPaymentChoice.this.startActivity(in);
                    GmobiPaymentChoice.this.finish();

                }else{
                    Toast.makeText(GmobiPaymentChoice.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();


    }

    /**
     * Shows the applied-code summary and the three amount rows, and stores the final amount in the
     * amount field.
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
     * Finds the option object tagged on the tapped button by PaymentChoice and routes by its
     * "method" value, not by which button was pressed.
     */
    public void onClick(View view) {

        Intent intent = new Intent();

        JSONObject objInstamojo = (JSONObject) btn_instamojo.getTag();
        JSONObject objHaveKey = (JSONObject) btn_mifonekey.getTag();
        JSONObject objPaypal = (JSONObject) btn_paypal.getTag();
        JSONObject objPaytm = (JSONObject) btn_paytm.getTag();
        JSONObject jsonObject = null;

        switch (view.getId()) {
            case R.id.have:
                btnText = btn_mifonekey.getText().toString();
                jsonObject = objHaveKey;
                break;
            case R.id.insta_mojo:
                btnText = btn_instamojo.getText().toString();
                jsonObject = objInstamojo;
                break;
            case R.id.paypal:
                btnText = btn_paypal.getText().toString();
                jsonObject = objPaypal;
                break;
            case R.id.paytm:
                btnText = btn_paytm.getText().toString();
                jsonObject = objPaytm;
                break;
        }

        // The analytics label is currency, amount and button text joined by underscores, e.g.
        // "USD_5_Pay". If the button has no tag, the lookup throws, the catch logs it, and the
        // plain button text is sent.
        try {
            Object currency = jsonObject.opt("currency");
            Object amount = jsonObject.opt("amount");

            btnText = currency + "_"+ amount +"_" + btnText;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Analytics.buttonEvent(GmobiPaymentChoice.class.getSimpleName(),btnText);
        // A button never filled by the server has no tag, so tapping it only records analytics.
        if (jsonObject == null)
            return;

        try {
            String gateway = (String) jsonObject.getString("method");

            // INSTA, CCAVENUE, PAYTM and PAYPAL each select their own activity; only CCAVENUE also
            // gets the billing email.
            if ("INSTA".equals(gateway)) {
                intent = new Intent(this, InstaMojoActivity.class);
            } else if ("CCAVENUE".equals(gateway)) {
                intent = new Intent(this, PaymentOptionsActivity.class);
                intent.putExtra("billing_email",SelectQueries.getSetting(this, Settings.EMAIL_ID));

            } else if ("PAYTM".equals(gateway)) {
                intent = new Intent(this, PaytmPaymentActivity.class);
            } else if ("PAYPAL".equals(gateway)) {
                intent = new Intent(this, PayPalPaymentActivity.class);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Promo extras go along only when the most recent response reported promo_status success.
        // Null values are turned into empty strings first.
        if(responseJSON != null && "success".equalsIgnoreCase(responseJSON.optString("promo_status"))) {
            if(promoCode == null)
                promoCode = "";
            if (query_id == null)
                query_id = "";
            intent.putExtra("promo_code", promoCode);
            intent.putExtra("query_id", query_id);
        }
            if (intent != null) {
                // justRenew takes precedence over renewVoucher. Only when neither is set does the
                // new-registration path receive the contact, city and family extras.
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    intent.putExtra("justRenew", true);
                    intent.putExtra("isExisting", true);

                } else if(getIntent().getBooleanExtra("renewVoucher",false)) {
                    intent.putExtra("renewVoucher",true);
                    intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting",true));
                }else {
                    intent.putExtra("fullName","User");
                    intent.putExtra("mobile",SelectQueries.getSetting(this, Settings.CONTACT));
                    intent.putExtra("truMobile", SelectQueries.getSetting(this,Settings.ALTERNATE_CONTACT));
                    intent.putExtra("city",SelectQueries.getSetting(this, Settings.CITY_COUNTRY));
                    intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting",false));
                    intent.putExtra("isFamily",getIntent().getBooleanExtra("isFamily",false));
                }


                intent.putExtra("user", SelectQueries.getSetting(this, Settings.EMAIL_ID));
                // The whole option object is forwarded as a JSON string so the gateway screen gets
                // the same amount and currency the button showed.
                intent.putExtra("jsonObject", jsonObject.toString());

                // The network check happens only at launch; without a connection the user gets a
                // toast and stays here.
                if (!ContextCommons.isNetworkAvailable(GmobiPaymentChoice.this)) {
                    Toast.makeText(GmobiPaymentChoice.this, "Internet unavailable!", Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
            }
        }

        /**
         * Inner task that fetches the payment options and promo result off the main thread, then
         * fills the buttons on the main thread. It reads and writes the activity's fields
         * directly.
         */
        class PaymentChoice extends AsyncTask<Void, Void, Boolean> {
            private final String TAG = ActivityPaymentChoice.class.getSimpleName();
            String payment_msg, msg;
            private JSONArray paymentChoiceArray;
            String initial_amt, discount, final_amount;
            private Context context;

            PaymentChoice(Context c) {
                this.context = c;
                // Default message shown if the request throws; a non-200 reply replaces it with
                // the text from Commons.getWSErrors.
                msg = "Error applying promo code.";
                initial_amt = "";
                discount = "";
                final_amount = "";
            }

            @Override
            protected void onPreExecute() {
                // This assigns the activity's dialog field, which onPostExecute later dismisses.
                dialog = new ProgressDialog(context);
                dialog.setMessage("Please wait....");
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {

                // Cleared first so onClick cannot act on a promo status from an earlier request
                // while this one is in flight or if it fails.
                responseJSON = null;

                Boolean isSuccess = false;

                String Url = Constants.serverUrl() + "/payment/get-payment-options";
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(Url);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Content-Type", "application/json");


                    // On the first run promoCode is null, and org.json's put drops a key whose
                    // value is null, so promo_code is absent until a code is applied. The "mnc"
                    // key carries the full SIM operator string.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("email", email);
                    jsonObject.put("contact_no", phone);
                    jsonObject.put("mnc", networkOperator);
                    jsonObject.put("imei", imei);
                    jsonObject.put("serial_no", serialNo);
                    jsonObject.put("promo_code", promoCode);
                    jsonObject.put("query_id", query_id);
                    jsonObject.put("package_name", getApplicationInfo().packageName);
                    jsonObject.put("app_version_code", 12270);

                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.writeBytes(jsonObject.toString());
                    os.flush();
                    os.close();

                    int response = conn.getResponseCode();

                    StringBuffer sb = new StringBuffer();
                    // Only HTTP 200 is read. Lines are joined without their line breaks before
                    // parsing, and a parse error falls into the catch, leaving isSuccess false.
                    if (response == 200) {


                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        responseJSON = new JSONObject(sb.toString());
                        isSuccess = true;
                    } else {
                        msg = Commons.getWSErrors(context, response);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(TAG, String.valueOf(ex));
                    Log.e("MYAPP", "exception: " + ex.getMessage());
                    Log.e("MYAPP", "exception: " + ex.toString());
                } finally {
                    // The connection is released whether the request succeeded, returned an error
                    // code or threw.
                    if (conn != null)
                        conn.disconnect();
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                dialog.dismiss();
                if (isSuccess) {
                    try {

                        // Fields are read only when status is "success"; otherwise
                        // paymentChoiceArray stays null and the buttons keep their previous text
                        // and tags.
                        if ("success".equalsIgnoreCase(responseJSON.optString("status"))) {
                            payment_msg = responseJSON.optString("msg");
                            // Saved so the next request, such as one applying a promo code, sends
                            // it back.
                            query_id = responseJSON.optString("query_id");
                            paymentChoiceArray = responseJSON.getJSONArray("payment_options");
                            final String promoMsg = responseJSON.optString("promo_msg");
                            final String promoStatus = responseJSON.optString("promo_status");
                            // The promo dialog appears only when the server sends a message. Its
                            // OK button decides whether the entered code is kept.
                            if (!"".equalsIgnoreCase(promoMsg)) {
                                AlertDialog alertDialog = new AlertDialog.Builder(GmobiPaymentChoice.this).create();
                                alertDialog.setMessage(promoMsg);
                                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A non-success promo status clears both promoCode and the
                                        // input field, so later requests and the promo extras in
                                        // onClick no longer carry the rejected code.
                                        if (!"success".equalsIgnoreCase(promoStatus)) {
                                            Analytics.analyticsData(PaymentChoice.this.context,"gmobi_code_apply_error");
                                            promoCode = "";
                                            GmobiPaymentChoice.this.code.setText("");
                                        } else {
							    			Analytics.analyticsData(PaymentChoice.this.context,"gmobi_code_apply_success");
                                        }
                                    }
                                });
                                alertDialog.show();
                            }
                        }

                        if (paymentChoiceArray != null) {
                            // Options map to buttons by position: index 0 to btn_paytm, 1 to
                            // btn_paypal, 2 to btn_mifonekey and 3 to btn_instamojo. Entries past
                            // index 3 are ignored. A missing voucher_text throws and stops filling
                            // the remaining buttons.
                            for (int i = 0; i < paymentChoiceArray.length(); i++) {
                                JSONObject object = paymentChoiceArray.getJSONObject(i);
                                String btnTxt = object.getString("voucher_text");
                                if (i == 0) {
                                    btn_paytm.setText(Html.fromHtml(btnTxt));
                                    btn_paytm.setTag(object);
                                    // Highlighted options get the positive style and white text,
                                    // and are enabled only when "active" is 1. Non-highlighted
                                    // options get the neutral style and keep their current enabled
                                    // state.
                                    if (object.optInt("highlight") == 1) {
                                        btn_paytm.setBackgroundResource(R.drawable.positive_btn);
                                        btn_paytm.setTextColor(Color.parseColor("#ffffff"));
                                        btn_paytm.setGravity(17);
                                        if(object.optInt("active")== 1)
                                            btn_paytm.setEnabled(true);
                                        else
                                            btn_paytm.setEnabled(false);
                                    } else
                                        btn_paytm.setBackgroundResource(R.drawable.new_btn_neutral);
                                } else if (i == 1) {
                                    // Second option, styled by the same highlight and active rules
                                    // as the first, without the gravity change.
                                    btn_paypal.setText(Html.fromHtml(btnTxt));
                                    btn_paypal.setTag(object);
                                    if (object.optInt("highlight") == 1) {
                                        btn_paypal.setBackgroundResource(R.drawable.positive_btn);
                                        btn_paypal.setTextColor(Color.parseColor("#ffffff"));
                                        if(object.optInt("active")== 1)
                                            btn_paypal.setEnabled(true);
                                        else
                                            btn_paypal.setEnabled(false);
                                    } else
                                        btn_paypal.setBackgroundResource(R.drawable.new_btn_neutral);
                                } else if (i == 2) {
                                    // Third option; its tag feeds the R.id.have case in onClick.
                                    btn_mifonekey.setText(Html.fromHtml(btnTxt));
                                    btn_mifonekey.setTag(object);
                                    if (object.optInt("highlight") == 1) {
                                        btn_mifonekey.setBackgroundResource(R.drawable.positive_btn);
                                        btn_mifonekey.setTextColor(Color.parseColor("#ffffff"));
                                        if(object.optInt("active")== 1)
                                            btn_mifonekey.setEnabled(true);
                                        else
                                            btn_mifonekey.setEnabled(false);
                                    } else
                                        btn_mifonekey.setBackgroundResource(R.drawable.new_btn_neutral);
                                } else if (i == 3) {
                                    // Fourth and last option this loop fills.
                                    btn_instamojo.setText(Html.fromHtml(btnTxt));
                                    btn_instamojo.setTag(object);
                                    if (object.optInt("highlight") == 1) {
                                        btn_instamojo.setBackgroundResource(R.drawable.positive_btn);
                                        btn_instamojo.setTextColor(Color.parseColor("#ffffff"));
                                        if(object.optInt("active")== 1)
                                            btn_instamojo.setEnabled(true);
                                        else
                                            btn_instamojo.setEnabled(false);
                                    } else
                                        btn_instamojo.setBackgroundResource(R.drawable.new_btn_neutral);

                                }
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached on a non-200 reply or an exception. It shows either the mapped
                    // server error or the default promo-code message.
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
