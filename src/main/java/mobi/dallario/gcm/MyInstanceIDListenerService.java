/*
 * Reacts to a new Firebase instance-id token by passing it to Facebook app events for push and
 * storing it as the TOKEN setting. When the device has an id that is neither empty nor "dummy", it
 * also starts RegistrationIntentService so the change reaches the server. Any exception is logged
 * and swallowed.
 */
package mobi.dallario.gcm;

import android.content.Intent;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {


    @Override
    public void onTokenRefresh() {
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("refreshedToken", refreshedToken);
            try {
                // This failure is caught on its own so that the token is still saved and
                // registration still runs.
                AppEventsLogger.setPushNotificationsRegistrationId(refreshedToken);
            } catch (Exception e) {
                Log.e("test", "Failed to complete token refresh", e);
            }
            // Save Token in DB;
            @SuppressWarnings("unused")
            long back = InsertQueries.setSetting(this, Settings.TOKEN, refreshedToken);
            String deviceId = SelectQueries.getSetting(MyInstanceIDListenerService.this, Settings.DEVICE_ID);
            if (!"".equals(deviceId) && !"dummy".equals(deviceId)) {
                Intent i = new Intent(this, RegistrationIntentService.class);
                startService(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
