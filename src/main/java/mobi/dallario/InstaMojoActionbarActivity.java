package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Renewal entry of the older payment chooser (login.ActivityPaymentChoice, justRenew) to
 * the Instamojo payment: opens InstaMojoActivity with the same extras.
 */
public class InstaMojoActionbarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getIntent()).setClass(this, InstaMojoActivity.class));
        finish();
    }
}
