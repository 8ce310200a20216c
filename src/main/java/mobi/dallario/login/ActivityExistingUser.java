package mobi.dallario.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import mobi.dallario.ActivityGroup;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.internetTask.GetPaymentMethodsTask;

/**
 * The start screen found the email (extra "user") registered: this phone joins that account the
 * way the other registration paths do, with the account's voucher or activation code
 * (ActivityRenew), its family group code (ActivityGroup) or a new plan (the plan screen the server
 * names). Each registers this device for the existing user and goes on to the dashboard.
 */
public class ActivityExistingUser extends AppCompatActivity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_user);
        context = getBaseContext();
        ((TextView) findViewById(R.id.existing_welcome)).setText(
                getString(R.string.acc_welcome_back, getIntent().getStringExtra("user")));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, ActivityExistingUser.class.getSimpleName());
    }

    public void onChoice(View v) {
        Intent intent;
        if (v.getId() == R.id.existing_voucher) {
            intent = new Intent(this, ActivityRenew.class);
        } else if (v.getId() == R.id.existing_group) {
            intent = new Intent(this, ActivityGroup.class);
        } else {
            plans();
            return;
        }
        Analytics.buttonEvent(ActivityExistingUser.class.getSimpleName(), ((TextView) v).getText().toString());
        intent.putExtra("user", getIntent().getStringExtra("user"));
        intent.putExtra("isExisting", true);
        intent.putExtra("fullName", SelectQueries.getSetting(this, Settings.FIRST_NAME));
        intent.putExtra("mobile", SelectQueries.getSetting(this, Settings.CONTACT));
        intent.putExtra("truMobile", SelectQueries.getSetting(this, Settings.ALTERNATE_CONTACT));
        intent.putExtra("city", SelectQueries.getSetting(this, Settings.CITY_COUNTRY));
        startActivity(intent);
    }

    private void plans() {
        Analytics.buttonEvent(ActivityExistingUser.class.getSimpleName(), "plans");
        new GetPaymentMethodsTask(this) {
            @Override
            protected void afterExecution(boolean success, String msg, JSONObject json) {
                if (success && json != null) {
                    startPaymentActivity(ActivityExistingUser.this, getIntent(), json, false);
                } else {
                    Toast.makeText(ActivityExistingUser.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
