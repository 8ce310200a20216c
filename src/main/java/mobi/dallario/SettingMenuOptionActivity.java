/*
 * Shows a settings menu whose entries open further settings screens. attachBaseContext wraps the
 * base context with the language code from Commons.getLang before onCreate runs. onCreate tints
 * and installs the action-bar back arrow, onResume logs a screen view to Analytics, and selectItem
 * routes a clicked view by its id to the matching activity.
 */
package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import mobi.dallario.login.ActivityForgot;

public class SettingMenuOptionActivity extends AppCompatActivity {
    private Context context;
    private String name = "SettingMenuOptionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list_menu);
        context = getBaseContext();
        // Styling runs only on API 11 and above. SRC_ATOP with white keeps the back arrow's shape
        // but paints it white, and the bar gets the primary colour before Commons.setActionBar
        // receives it.
        if (Build.VERSION.SDK_INT >= 11) {
            Drawable backImage = getResources().getDrawable(R.drawable.back_arrow);
            backImage.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backImage);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ColorDrawable colour = new ColorDrawable(getResources().getColor(R.color.colorPrimary));
            getSupportActionBar().setBackgroundDrawable(colour);
            Commons.setActionBar(getSupportActionBar());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context handed to super is the wrapped one, so everything this activity later reads
        // through its context goes through the language wrapper.
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, SettingMenuOptionActivity.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Receives the tapped view, and ids not listed fall through and do nothing. Each case only
     * starts a screen and leaves this one on the back stack, so back returns here.
     */
    public void selectItem(View view) {
        switch (view.getId()) {
            case R.id.distress_group:
                startActivity(new Intent(this, DistressDetailActivity.class));
                break;
            case R.id.sms_group:
                startActivity(new Intent(this, Passphrase.class));
                break;
            case R.id.autoX_settings_group:
                startActivity(new Intent(this, AutoXSettingsActivity.class));
                break;
            case R.id.feature_settings_group:
                startActivity(new Intent(this, FeatureSettingsActivity.class));
                break;
            case R.id.reset_group:
                startActivity(new Intent(this, ActivityForgot.class));
                break;
        }
    }
}
