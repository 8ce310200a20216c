/*
 * Lets the user choose how to get access: a paid checkout (PayPal, Paytm, Instamojo or the option
 * behind R.id.buy), a group code, an existing key, or a free trial. onCreate reads status settings
 * to decide which checkout buttons are shown. onClick maps each button to a target activity,
 * picking one of two targets by the justRenew extra, then copies registration or renewal extras
 * onto the launch intent. The trial button needs READ_PHONE_STATE: it calls setTelephony at once
 * if the permission is held, or asks for it, and onRequestPermissionsResult resumes the same path
 * when it is granted. setTelephony gathers profile settings and device data into a parameter list
 * for TrialVoucherTask and moves to AdminActivity on success.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.StartCheckoutEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dallario.ActivityGroup;
import mobi.dallario.ActivityNewGroup;
import mobi.dallario.ActivityNewKey;
import mobi.dallario.ActivityPayment;
import mobi.dallario.AdminActivity;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.InstaMojoActionbarActivity;
import mobi.dallario.InstaMojoActivity;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.PayPalBeautifyActivity;
import mobi.dallario.PayPalPaymentActivity;
import mobi.dallario.PaytmPaymentActivity;
import mobi.dallario.R;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class ActivityPaymentChoice extends AppCompatActivity {
    /**
     * Request code for the READ_PHONE_STATE request made in onClick; onRequestPermissionsResult
     * acts only on results that carry this code.
     */
    private static final int MY_GET_ACCOUNTS = 1;
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Holds the label of the last pressed button, which is sent to Analytics.buttonEvent.
     */
    private String buttonText;
    private Button button_back, button_group, button_have, button_paypal, button_instamojo, button_paytm;
    private Button button_buy, button_try;
    Context context;
    ProgressDialog dialog;
    String email;
    /**
     * Starts false and is only ever set to true, so once an account match is found it stays true
     * for the life of this activity.
     */
    boolean emailVerify;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_l_payment);
        // Taken after attachBaseContext, so this is the wrapped context; Analytics and
        // getSerialNumber receive it rather than the activity.
        context = this.getBaseContext();
        button_group = (Button) findViewById(R.id.group);
        button_have = (Button) findViewById(R.id.have);
        button_paypal = (Button) findViewById(R.id.paypal);
        button_paytm = (Button) findViewById(R.id.paytm);
        button_instamojo = (Button) findViewById(R.id.insta_mojo);
        button_buy = (Button) findViewById(R.id.buy);
        button_try = (Button) findViewById(R.id.try_now);
        button_back = (Button) findViewById(R.id.back);


        // On a renewal visit, the group button label is replaced with a fixed English text instead
        // of a string resource.
        if (getIntent().getBooleanExtra("justRenew", false)) {
            ((Button) findViewById(R.id.group)).setText("Have a miGroup Code");
        }

        // Each checkout button is made visible only when its setting is exactly "1". A missing
        // setting or any other value leaves the layout's own visibility in place.
        if ("1".equals(SelectQueries.getSetting(this, Settings.PAYPAL_STATUS))) {
            findViewById(R.id.paypal).setVisibility(View.VISIBLE);
        }
        if ("1".equals(SelectQueries.getSetting(this, Settings.PAYTM_STATUS))) {
            findViewById(R.id.paytm).setVisibility(View.VISIBLE);
        }
        if ("1".equals(SelectQueries.getSetting(this, Settings.INSTAMOJO_STATUS))) {
            findViewById(R.id.insta_mojo).setVisibility(View.VISIBLE);
        }

        // Unlike the three buttons above, buy is also hidden explicitly when its setting is not
        // "1", so it stays hidden whatever the layout says.
        if ("1".equals(SelectQueries.getSetting(this, Settings.CCAVENUE_STATUS))) {
            findViewById(R.id.buy).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.buy).setVisibility(View.GONE);
        }


    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in this activity, such as R.string.phone_per, goes through the
        // context returned by MyContextWrapper.wrap for the language from Commons.getLang.
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, ActivityPaymentChoice.class.getSimpleName());
    }

    /**
     * On a renewal visit, Up restarts DirectCustomDashboardActivity with CLEAR_TOP and NEW_TASK
     * and closes this screen. Otherwise it only closes this screen. Both paths still fall through
     * to the superclass result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getIntent().getBooleanExtra("justRenew", false)) {
                Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == MY_GET_ACCOUNTS) {

            // Only a single granted result continues to the trial. A denied or empty result shows
            // a dialog whose OK button opens this app's system settings page, where the user can
            // grant the permission by hand.
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTelephony();
            } else {

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(getResources().getString(R.string.phone_per));
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
     * Runs on the UI thread and must only be called once READ_PHONE_STATE is held. It reads
     * settings and SIM data, fixes emailVerify, and starts TrialVoucherTask, which shows a
     * blocking progress dialog while it runs.
     */
    public void setTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // IMSI of the first SIM, empty if it can't be read
        String ssn = "";
        // Any failure while reading the IMSI is printed and ignored, so the trial request still
        // goes out with an empty value in that slot.
        try
        {
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
            ssn = telephonyInfo.getImsiSIM1();


        }catch (Exception e){e.printStackTrace();}


        String snumber = ContextCommons.getSerialNumber(context);
        // Concatenating with "" turns a null Build.MODEL into the text "null" instead of a null
        // list entry.
        String model = "" + Build.MODEL;
        String fname = SelectQueries.getSetting(this, Settings.FIRST_NAME);
        String contact = SelectQueries.getSetting(this, Settings.CONTACT);
        String alternate = SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT);
        String city = SelectQueries.getSetting(this, Settings.CITY_COUNTRY);
        String email_id = SelectQueries.getSetting(this, Settings.EMAIL_ID);

        // A Boolean read from the launching intent, defaulting to false, and handed to the task
        // along with the parameters.
        Boolean isExisting = getIntent().getBooleanExtra("isExisting", false);

        String communicationEmail = SelectQueries.getSetting(this, Settings.COMMUNICATION_EMAIL);
        //mcc and mnc from the SIM operator code
        final String networkOperator = telephonyManager.getSimOperator();
        String mcc = "", mnc = "";
        // The operator code is split after its third character. For example "12345" gives mcc
        // "123" and mnc "45". A null or empty code leaves both as empty strings.
        if (networkOperator != null && !"".equals(networkOperator)) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);

        }
        String networkCountry = telephonyManager.getSimCountryIso();

        email = SelectQueries.getSetting(ActivityPaymentChoice.this, Settings.EMAIL_ID);

        // Only accounts whose names match EMAIL_PATTERN are collected. emailVerify becomes true
        // when the saved EMAIL_ID is one of them. A null saved email simply finds no match.
        Account[] accounts = AccountManager.get(ActivityPaymentChoice.this).getAccounts();

        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        if (emailSet.contains(email)) {
            emailVerify = true;
        }

        // Fourteen positional entries with no keys, so this order must be kept when adding or
        // removing values. The literal "0" fills a fixed slot, and emailVerify is sent as the text
        // "true" or "false".
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(fname);
        parameters.add(contact);
        parameters.add(alternate);
        parameters.add(city);
        parameters.add(email_id);
        parameters.add(ssn);
        parameters.add(snumber);
        parameters.add(model);
        parameters.add(mcc);
        parameters.add(mnc + "");
        parameters.add("0");
        parameters.add(networkCountry);
        parameters.add(emailVerify + "");
        parameters.add(communicationEmail);


        new TrialVoucherTask(ActivityPaymentChoice.this, parameters, isExisting) {
            @Override
            protected void onPreExecute() {
                // The dialog is stored in the activity field so onPostExecute can dismiss it. It
                // is not cancelable, so the user cannot leave it until the task reports back.
                ActivityPaymentChoice.this.dialog = new ProgressDialog(mContext);
                ActivityPaymentChoice.this.dialog.setMessage("Please wait....");
                ActivityPaymentChoice.this.dialog.setCancelable(false);
                ActivityPaymentChoice.this.dialog.show();
            }

            @Override
            protected void onPostExecute(Boolean result, String message) {
                ActivityPaymentChoice.this.dialog.dismiss();
                // On success, AdminActivity starts with NEW_TASK and CLEAR_TASK, which removes
                // this screen and everything under it from the back stack. On failure the task's
                // message is shown as a short toast and the user stays here.
                if (result) {
                    Intent intent = new Intent(ActivityPaymentChoice.this, AdminActivity.class);
                    intent.putExtra("ADMIN", "register");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(ActivityPaymentChoice.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Sets intent for every button except try_now and back. The shared block at the end launches
     * intent only when it is non-null. Buy, Instamojo, PayPal and Paytm also log a checkout event
     * with a fixed price of 14.82 in USD.
     */
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {

            case R.id.buy:
                buttonText = button_buy.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoice.class.getSimpleName(), buttonText);
                // On a renewal visit, buy goes to ActivityPayment. Otherwise it goes to
                // PaymentOptionsActivity.
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    intent = new Intent(this, ActivityPayment.class);
                } else {
                    intent = new Intent(this, PaymentOptionsActivity.class);
                }
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putTotalPrice(BigDecimal.valueOf(14.82))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemCount(1));
                break;
            case R.id.group:
                buttonText = button_group.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoice.class.getSimpleName(), buttonText);
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    intent = new Intent(this, ActivityNewGroup.class);
                } else {
                    intent = new Intent(this, ActivityGroup.class);
                }
                break;


            // For Instamojo, PayPal and Paytm, the checkout event is logged with an item count of
            // 2, where buy logs 1 and the trial logs 3.
            case R.id.insta_mojo:
                buttonText = button_instamojo.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoice.class.getSimpleName(), buttonText);
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    intent = new Intent(this, InstaMojoActionbarActivity.class);
                } else {
                    intent = new Intent(this, InstaMojoActivity.class);
                }
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putTotalPrice(BigDecimal.valueOf(14.82))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemCount(2));
                break;

            // An existing key goes to ActivityNewKey on a renewal visit, and to ActivityRenew
            // otherwise.
            case R.id.have:
                buttonText = button_have.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoice.class.getSimpleName(), buttonText);
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    intent = new Intent(this, ActivityNewKey.class);
                } else {
                    intent = new Intent(this, ActivityRenew.class);
                }
                break;
            case R.id.paypal:
                buttonText = button_paypal.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoice.class.getSimpleName(), buttonText);
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    intent = new Intent(this, PayPalBeautifyActivity.class);
                } else {
                    intent = new Intent(this, PayPalPaymentActivity.class);
                }
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putTotalPrice(BigDecimal.valueOf(14.82))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemCount(2));
                break;
            case R.id.paytm:
                buttonText = button_paytm.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoice.class.getSimpleName(), buttonText);
                if (getIntent().getBooleanExtra("justRenew", false)) {
                    intent = new Intent(this, PaytmPaymentActivity.class);
                } else {
                    intent = new Intent(this, PaytmPaymentActivity.class);
                }
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putTotalPrice(BigDecimal.valueOf(14.82))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemCount(2));
                break;

            // No intent is built here: the trial either starts right away or waits for the
            // permission result. Its zero-price checkout event is logged whether or not the
            // permission is granted.
            case R.id.try_now:
                buttonText = button_try.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoice.class.getSimpleName(), buttonText);
                if (ContextCompat.checkSelfPermission(ActivityPaymentChoice.this,
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityPaymentChoice.this, new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_GET_ACCOUNTS);
                } else {
                    setTelephony();
                }
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putTotalPrice(BigDecimal.valueOf(0))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemCount(3));
                break;

            case R.id.back:
                buttonText = button_back.getText().toString();
                Analytics.buttonEvent(ActivityPaymentChoice.class.getSimpleName(), buttonText);
                // Back sets no intent, so after finish the launch block below is skipped.
                this.finish();
        }
        if (intent != null) {
            // justRenew takes precedence over renewVoucher. A renewal always passes isExisting as
            // true, a voucher renewal forwards the incoming value with a default of true, and a
            // first registration forwards it with a default of false.
            if (this.getIntent().getBooleanExtra("justRenew", false)) {
                intent.putExtra("justRenew", true);
                intent.putExtra("isExisting", true);
            } else if (this.getIntent().getBooleanExtra("renewVoucher", false)) {
                intent.putExtra("renewVoucher", true);
                intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", true));
            } else {
                // Only the registration path carries contact details, read from settings at the
                // moment of the click. fullName is always the fixed text "User".
                intent.putExtra("fullName", "User");
                intent.putExtra("mobile", SelectQueries.getSetting(this, Settings.CONTACT));
                intent.putExtra("truMobile", SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT));
                intent.putExtra("city", SelectQueries.getSetting(this, Settings.CITY_COUNTRY));
                intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", false));
                intent.putExtra("isFamily", getIntent().getBooleanExtra("isFamily", false));
            }
            // Every launched target receives the saved EMAIL_ID as "user", whichever branch filled
            // in the other extras.
            intent.putExtra("user", SelectQueries.getSetting(this, Settings.EMAIL_ID));

            startActivity(intent);
        }
    }

}
