package mobi.dallario.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.EmailValidator;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * My details (profile): name, email, mobile, alternate mobile and city, kept in the settings the
 * payment and registration screens read. After registration (NavigationKey "fromThanku", with the
 * extras password, RefrelCode, renewal) it also shows the DALLARIO passphrase and goes on to the
 * dashboard; from the settings menu (Account) it returns there.
 */
public class ActivityMyDetails extends AppCompatActivity {
    private EditText name, email, mobile, altMobile, city;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_details);
        context = getBaseContext();
        name = field(R.id.details_name, Settings.FIRST_NAME);
        email = field(R.id.details_email, Settings.EMAIL_ID);
        mobile = field(R.id.details_mobile, Settings.CONTACT);
        altMobile = field(R.id.details_alt_mobile, Settings.ALTERNATE_CONTACT);
        city = field(R.id.details_city, Settings.CITY_COUNTRY);
        String password = getIntent().getStringExtra("password");
        if (password != null && !"".equals(password)) {
            ((TextView) findViewById(R.id.details_password)).setText(getString(R.string.acc_your_passphrase, password));
        }
    }

    private EditText field(int id, Settings key) {
        EditText e = findViewById(id);
        e.setText(SelectQueries.getSetting(this, key));
        return e;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, ActivityMyDetails.class.getSimpleName());
    }

    public void onSave(View v) {
        String mail = email.getText().toString().trim();
        if ("".equals(name.getText().toString().trim())) {
            name.setError(getString(R.string.acc_enter_name));
            return;
        }
        if (!new EmailValidator().validate(mail)) {
            email.setError(getString(R.string.acc_invalid_email));
            return;
        }
        InsertQueries.setSetting(this, Settings.FIRST_NAME, name.getText().toString().trim());
        InsertQueries.setSetting(this, Settings.EMAIL_ID, mail);
        InsertQueries.setSetting(this, Settings.CONTACT, mobile.getText().toString().trim());
        InsertQueries.setSetting(this, Settings.ALTERNATE_CONTACT, altMobile.getText().toString().trim());
        InsertQueries.setSetting(this, Settings.CITY_COUNTRY, city.getText().toString().trim());
        Analytics.buttonEvent(ActivityMyDetails.class.getSimpleName(), "save");
        Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("RefrelCode", getIntent().getStringExtra("RefrelCode"));
        intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
        startActivity(intent);
        finish();
    }
}
