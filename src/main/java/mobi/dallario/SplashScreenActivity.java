package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mobi.dallario.appintro.IntroductionActivity;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * Launcher. A device that is not registered yet (dummy or no device id) sees the intro, a
 * registered one the dashboard; the app also comes back here after logout. A page a OneSignal
 * push left (MyNotificationExtender) opens once on top.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
        if (Commons.isIdDummy(SelectQueries.getSetting(this, Settings.DEVICE_ID))) {
            intent = new Intent(this, IntroductionActivity.class);
        }
        startActivity(intent);
        String url = SelectQueries.getSetting(this, Settings.ONESIGNAL_URL);
        if (!"".equals(url)) {
            InsertQueries.setSetting(this, Settings.ONESIGNAL_URL, "");
            startActivity(new Intent(this, Webview_activity.class).putExtra("url", url));
        }
        finish();
    }
}
