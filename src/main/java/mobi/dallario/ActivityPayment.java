package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mobi.dallario.login.PaymentOptionsActivity;

/**
 * Renewal entry of the older payment chooser (login.ActivityPaymentChoice, justRenew) to
 * the card payment (CCAvenue): opens PaymentOptionsActivity with the same extras.
 */
public class ActivityPayment extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getIntent()).setClass(this, PaymentOptionsActivity.class));
        finish();
    }
}
