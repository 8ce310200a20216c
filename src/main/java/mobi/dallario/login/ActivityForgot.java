package mobi.dallario.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.EmailValidator;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * Forgot password: after the email registered on this phone is typed again, shows the DALLARIO
 * password and passphrase the server gave at registration. With the extra isUninstall (help menu)
 * it says this password is the one asked for before uninstalling.
 */
public class ActivityForgot extends AppCompatActivity {
    private EditText email;
    private TextView result;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        context = getBaseContext();
        Commons.setActionBar(getSupportActionBar());
        email = findViewById(R.id.forgot_email);
        result = findViewById(R.id.forgot_result);
        if (getIntent().getBooleanExtra("isUninstall", false)) {
            ((TextView) findViewById(R.id.forgot_header)).setText(R.string.acc_forgot_uninstall);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, ActivityForgot.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRecover(View v) {
        String typed = email.getText().toString().trim();
        if (!new EmailValidator().validate(typed)) {
            email.setError(getString(R.string.acc_invalid_email));
        } else if (!typed.equalsIgnoreCase(SelectQueries.getSetting(this, Settings.EMAIL_ID))) {
            email.setError(getString(R.string.acc_email_not_registered));
        } else {
            result.setText(getString(R.string.acc_your_password, SelectQueries.getSetting(this, Settings.PASSWORD),
                    SelectQueries.getSetting(this, Settings.PASSPHRASE)));
        }
    }
}
