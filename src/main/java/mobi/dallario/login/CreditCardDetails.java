/*
 * Collects payment card details on a form, checks them, and passes them on together with the
 * billing and merchant extras this screen received. onCreate binds the form fields and pre-fills
 * the name from the incoming "billing_name" extra. onNext calls validate, which copies the checked
 * values into fields only when every check passes. It then starts the next activity with both the
 * forwarded extras and the card values.
 */
package mobi.dallario.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;

public class CreditCardDetails extends AppCompatActivity {
    /**
     * The four card fields each hold one group of the card number; validate joins them in order
     * into a single string.
     */
    EditText card1, card2, card3, card4, month, year, name, cvv;
    Button btn_next;
    private String buttonText;

    /**
     * These are written only by a validate call that passes, and onNext reads them only after
     * validate has returned true.
     */
    String cardNumber, mnth, yer, nameStr, cvvStr;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l_buy);
        // The base context is kept for the analytics call in onResume.
        context = getBaseContext();


        card1 = findViewById(R.id.credit1);
        card2 = findViewById(R.id.credit2);
        card3 = findViewById(R.id.credit3);
        card4 = findViewById(R.id.credit4);

        month = findViewById(R.id.month);
        year = findViewById(R.id.year);

        name = findViewById(R.id.name);
        cvv = findViewById(R.id.cvv);

        btn_next = findViewById(R.id.next);

        // The name field starts with the billing name passed in; if the user edits it, the edited
        // value replaces "billing_name" in the outgoing intent.
        name.setText(getIntent().getStringExtra("billing_name"));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the new base context with the language from Commons.getLang before the activity
        // uses it.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, CreditCardDetails.class.getSimpleName());
    }

    /**
     * Checks fields from top to bottom and marks only the first failure, because every later
     * condition also needs err to be false. For example, an empty name and a three-character first
     * group mark only the name field.
     */
    private boolean validate() {
        String credit1, credit2, credit3, credit4, month_str, year_str, name_str, cvv_str;

        credit1 = card1.getText().toString();
        credit2 = card2.getText().toString();
        credit3 = card3.getText().toString();
        credit4 = card4.getText().toString();
        month_str = month.getText().toString();
        year_str = year.getText().toString();
        name_str = name.getText().toString();
        cvv_str = cvv.getText().toString();

        boolean err = false;
        if (TextUtils.isEmpty(name_str)) {
            name.setError(getString(R.string.error_field_required));
            err = true;
        }
        if (TextUtils.isEmpty(credit1) && !err) {
            card1.setError(getString(R.string.error_field_required));
            err = true;
        }else if(credit1.length() != 4 && !err){
            card1.setError(getString(R.string.error_credit_field));
            err = true;
        }
        if (TextUtils.isEmpty(credit2) && !err) {
            card2.setError(getString(R.string.error_field_required));
            err = true;
        }else if(credit2.length() != 4 && !err){
            card2.setError(getString(R.string.error_credit_field));
            err = true;
        }
        if (TextUtils.isEmpty(credit3) && !err) {
            card3.setError(getString(R.string.error_field_required));
            err = true;
        }else if(credit3.length() != 4 && !err){
            card3.setError(getString(R.string.error_credit_field));
            err = true;
        }
        if (TextUtils.isEmpty(credit4) && !err) {
            card4.setError(getString(R.string.error_field_required));
            err = true;
        }else if(credit4.length() != 4 && !err){
            card4.setError(getString(R.string.error_credit_field));
            err = true;
        }
        if (TextUtils.isEmpty(month_str) && !err) {
            month.setError(getString(R.string.error_field_required));
            err = true;
        }else if(!err && Integer.parseInt(month_str) > 12){
            month.setError(getString(R.string.error_month_field));
            err = true;
        }
        // The year is only checked for being non-empty.
        if (TextUtils.isEmpty(year_str) && !err) {
            year.setError(getString(R.string.error_field_required));
            err = true;
        }
        if (TextUtils.isEmpty(cvv_str) && !err) {
            cvv.setError(getString(R.string.error_field_required));
            err = true;
        }else if(cvv.length() != 3 &&  !err){
            cvv.setError(getString(R.string.error_cvv_field));
            err = true;
        }
        // Fields are written only when all checks pass, so a failed attempt leaves the values from
        // any earlier successful attempt in place.
        if(!err){
            cardNumber = credit1 + credit2 + credit3 + credit4;
            mnth = month_str;
            yer = year_str;
            nameStr = name_str;
            cvvStr = cvv_str;
        }
     return !err;
    }

    public void onNext(View view) {
        // The label is read at click time, so the event records the text the button shows at that
        // moment.
        buttonText = btn_next.getText().toString();
        Analytics.buttonEvent(CreditCardDetails.class.getSimpleName() , buttonText);
        if (validate()) {
            Intent intent = new Intent(this, CCAvenueWebViewActivity.class);
            intent.putExtra("payment_option", getIntent().getStringExtra("payment_option"));
            intent.putExtra("card_type", getIntent().getStringExtra("card_type"));
            intent.putExtra("card_name", getIntent().getStringExtra("card_name"));
            intent.putExtra("billing_name", getIntent().getStringExtra("billing_name"));
            intent.putExtra("billing_tel", getIntent().getStringExtra("billing_tel"));
            intent.putExtra("billing_country", getIntent().getStringExtra("billing_country"));
            intent.putExtra("billing_email", getIntent().getStringExtra("billing_email"));
            intent.putExtra("amount", getIntent().getStringExtra("amount"));
            intent.putExtra("currency", getIntent().getStringExtra("currency"));
            // "customer_identifier" takes its value from the incoming "billing_email" extra.
            intent.putExtra("customer_identifier", getIntent().getStringExtra("billing_email"));
            intent.putExtra("access_code", getIntent().getStringExtra("access_code"));
            intent.putExtra("merchant_id", getIntent().getStringExtra("merchant_id"));
            intent.putExtra("cvv_number", cvvStr);
            // Replaces the "billing_name" put earlier with the name from the form, because a later
            // putExtra with the same key wins.
            intent.putExtra("billing_name", nameStr);
            intent.putExtra("card_number", cardNumber);
            intent.putExtra("expiry_month", mnth);
            intent.putExtra("expiry_year", yer);
            intent.putExtra("truMobile",getIntent().getStringExtra("truMobile"));
            startActivity(intent);

        }
    }
}
