package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Renewal entry of the older payment chooser (login.ActivityPaymentChoice, justRenew) to
 * the PayPal payment: opens PayPalPaymentActivity with the same extras.
 */
public class PayPalBeautifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getIntent()).setClass(this, PayPalPaymentActivity.class));
        finish();
    }
}
