package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Renewal entry of the older payment chooser (login.ActivityPaymentChoice, justRenew) to
 * joining a group: opens ActivityGroup with the same extras.
 */
public class ActivityNewGroup extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getIntent()).setClass(this, ActivityGroup.class));
        finish();
    }
}
