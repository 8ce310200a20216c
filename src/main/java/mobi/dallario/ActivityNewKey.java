package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mobi.dallario.login.ActivityRenew;

/**
 * Renewal entry of the older payment chooser (login.ActivityPaymentChoice, justRenew) to a new
 * activation key: opens ActivityRenew with the same extras, as a renewal of this device.
 */
public class ActivityNewKey extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getIntent()).setClass(this, ActivityRenew.class).putExtra("renewal", true));
        finish();
    }
}
