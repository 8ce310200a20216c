package mobi.dallario;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import mobi.dallario.gcm.QuickstartPreferences;

/**
 * Shown by gcm.RegistrationIntentService while the push token goes to the server; closes when the
 * service reports the registration complete (it then opens the device-admin screen).
 */
public class WaitActivity extends Activity {
    private final BroadcastReceiver done = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        LocalBroadcastManager.getInstance(this).registerReceiver(done,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    /**
     * The service opens the device-admin screen right after the registration and usually reports
     * it before this screen has registered its receiver; once covered, this screen is done.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(done);
        super.onDestroy();
    }
}
