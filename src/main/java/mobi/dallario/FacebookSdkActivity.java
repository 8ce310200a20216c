/*
 * Shows the fb_sdk_activity layout in the language from Commons.getLang and logs a screen view
 * with Analytics on each resume.
 */
package mobi.dallario;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FacebookSdkActivity extends AppCompatActivity {

    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_sdk_activity);
        // Base context kept for the analytics call in onResume.
        context = getBaseContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context,FacebookSdkActivity.class.getSimpleName());
    }
}
