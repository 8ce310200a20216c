/*
 * Background service that may show WaitActivity on each start, then launches AppSettings and, for
 * the login, register and newVoucher flows, opens AdminActivity. The flow name comes from the
 * "ADMIN" extra and is kept in the key field between intents. After each run it records success in
 * default shared preferences and sends a local REGISTRATION_COMPLETE broadcast for receivers in
 * the app.
 */
package mobi.dallario.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import mobi.dallario.AdminActivity;
import mobi.dallario.AppSettings;
import mobi.dallario.WaitActivity;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    Context ctx;
    /**
     * Holds the last flow name read from an "ADMIN" extra. An intent with no extras reuses it, and
     * extras without "ADMIN" reset it to empty.
     */
    String key = "";
    String firstTimeAdmin;

    public RegistrationIntentService() {
        super(TAG);
    }

    WaitActivity wa;

    /**
     * Runs on the main thread before the intent is queued, so WaitActivity appears at once while
     * onHandleIntent runs later. When the intent has no extras, the previous key is used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Bundle extras = intent.getExtras();
            String flow = key;
            if (extras != null) {
                flow = extras.getString("ADMIN", "");
                Log.d(TAG, "key :" + flow);
            }
            // Only these three flows show the waiting screen. FLAG_ACTIVITY_NEW_TASK is needed
            // because a service has no activity task to start into.
            if ("login".equals(flow) || "register".equals(flow) || "newVoucher".equals(flow)) {
                Intent i = new Intent(this, WaitActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(i);
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        // Calling super queues the intent so that onHandleIntent later runs on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            key = intent.getExtras().getString("ADMIN", "");
        }
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
            try {
                // Success here means only that the work was started: execute returns at once, so
                // the flag is set before AppSettings finishes.
                sendRegistrationToServer();
                // Remember that the registration has been sent to the server.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            } catch (Exception e) {
                Log.d(TAG, "Failed to complete token refresh", e);
                // Mark as not sent so that the update is attempted again later.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
            }
            // Notify that registration has completed.
            Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
            // Sent whether or not the step succeeded, so receivers read SENT_TOKEN_TO_SERVER to
            // tell which.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist registration to third-party servers.
     */
    private void sendRegistrationToServer() {
        new AppSettings(RegistrationIntentService.this).execute((String) "");
        startNextActivity();
    }



    public void startNextActivity() {
        // Uses the same three flows as onStartCommand and passes the flow on as the "ADMIN" extra.
        // CLEAR_TOP removes any activities above an existing AdminActivity.
        if ("login".equals(key) || "register".equals(key) || "newVoucher".equals(key)) {
            firstTimeAdmin = SelectQueries.getSetting(this, Settings.IS_FIRSTTIME_ADMIN_ACT);
                Intent intent = null;
                intent = new Intent(this, AdminActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ADMIN", key);
                this.startActivity(intent);
        }
    }




}
