/*
 * Post-signup thank-you screen: it reads the stored passphrase and email and shows them in a
 * message. The wording depends on whether the stored email exactly matches an email-shaped account
 * name on the device. Each creation stores "true" for seven feature-enable settings, and onResume
 * then attaches switch listeners that write "true" or "false" as the user toggles. Buttons open
 * verification, the system screen-lock setup or the introduction flow, and back also leads to the
 * introduction flow through startNextActivity.
 */
package mobi.dallario.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.VerifyActivity;
import mobi.dallario.appintro.IntroductionActivity;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class ActivityThanku extends AppCompatActivity {
    private Button button_vmsg, button_settings, button_home;
    private Switch thifiesSwitch, mivacSwitch, xfitSwitch, mibkupSwitch, smxSwitch, mialertSwith, sosSwitch;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    /**
     * Set true only when the stored email string equals one collected account name exactly, case
     * included.
     */
    private boolean emailVerify = false;
    private String buttonText;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thanks_new);
        context = getBaseContext();

        TextView tv_check_email = (TextView) findViewById(R.id.welcome_email);
        TextView activity_thanks_desc = (TextView) findViewById(R.id.exp);
        button_vmsg = (Button) findViewById(R.id.vmsg);
        button_settings = (Button) findViewById(R.id.settings);
        button_home = (Button) findViewById(R.id.home);
        String password = SelectQueries.getSetting(this, Settings.PASSPHRASE);
        String emailid = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        AccountManager manager = AccountManager.get(this);
        // Every account the manager returns is scanned; names that fail the email pattern are
        // skipped.
        Account[] accounts = manager.getAccounts();

        // A set removes duplicate names shared by several accounts and gives a direct membership
        // test.
        Set<String> emailSet = new HashSet<String>();
        for(Account account : accounts){
            if(EMAIL_PATTERN.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                emailSet.add(possibleEmail);
            }
        }
        // A null stored email is never found in the set, so emailVerify stays false and the longer
        // wording is shown.
        if (emailSet.contains(emailid))
            emailVerify = true;

        // Verified emails skip the "& Verify your Email" hint; both texts embed the stored
        // passphrase.
        if(emailVerify)
            activity_thanks_desc.setText("Do check your Mailbox " + "\n Your Default DALLARIO Password is " + password + " (for miXtrls app login,Genie web login & smX passphrase)");
        else
            activity_thanks_desc.setText("Do check your Mailbox [ & Verify your Email] \n Your Default DALLARIO Password is " + password+ " (for miXtrls app login,Genie web login & smX passphrase)");

        tv_check_email.setText("We just sent you a WELCOME Mail on " + emailid);
        thifiesSwitch = (Switch) findViewById(R.id.thiefieToggle);
        mivacSwitch = (Switch) findViewById(R.id.mivacToggle);
        xfitSwitch = (Switch) findViewById(R.id.xFitToggle);
        mibkupSwitch = (Switch) findViewById(R.id.miBkupToggle);
        smxSwitch = (Switch) findViewById(R.id.smxToggle);
        mialertSwith = (Switch) findViewById(R.id.mialertToggle);
        sosSwitch = (Switch) findViewById(R.id.sosToggle);
        // These seven writes happen on every creation, before any listener exists, so stored
        // values start enabled whatever the switches display until one is toggled.
        InsertQueries.setSetting(ActivityThanku.this, Settings.THIEFIE_USER_ENABLE, "true");
        InsertQueries.setSetting(ActivityThanku.this, Settings.MIVAC_USER_ENABLE, "true");
        InsertQueries.setSetting(ActivityThanku.this, Settings.XFIT_USER_ENABLE, "true");
        InsertQueries.setSetting(ActivityThanku.this, Settings.MIBKUP_USER_ENABLE, "true");
        InsertQueries.setSetting(ActivityThanku.this, Settings.SMX_USER_ENABLE, "true");
        InsertQueries.setSetting(ActivityThanku.this, Settings.MIALERTS_USER_ENABLE, "true");
        InsertQueries.setSetting(ActivityThanku.this, Settings.SOS_USER_ENABLE, "true");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, ActivityThanku.class.getSimpleName());
        // Listeners are attached in onResume; setting a new listener replaces the old one, so
        // repeated resumes leave exactly one per switch.
        thifiesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each listener maps the checked state directly to the string "true" or "false"
                // for its own setting key.
                if (isChecked)
                    InsertQueries.setSetting(ActivityThanku.this, Settings.THIEFIE_USER_ENABLE, "true");
                else
                    InsertQueries.setSetting(ActivityThanku.this, Settings.THIEFIE_USER_ENABLE, "false");
            }
        });

        mivacSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    InsertQueries.setSetting(ActivityThanku.this, Settings.MIVAC_USER_ENABLE, "true");
                else
                    InsertQueries.setSetting(ActivityThanku.this, Settings.MIVAC_USER_ENABLE, "false");
            }
        });


        xfitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    InsertQueries.setSetting(ActivityThanku.this, Settings.XFIT_USER_ENABLE, "true");
                else
                    InsertQueries.setSetting(ActivityThanku.this, Settings.XFIT_USER_ENABLE, "false");
            }
        });

        mibkupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    InsertQueries.setSetting(ActivityThanku.this, Settings.MIBKUP_USER_ENABLE, "true");
                else
                    InsertQueries.setSetting(ActivityThanku.this, Settings.MIBKUP_USER_ENABLE, "false");
            }
        });

        smxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    InsertQueries.setSetting(ActivityThanku.this, Settings.SMX_USER_ENABLE, "true");
                else
                    InsertQueries.setSetting(ActivityThanku.this, Settings.SMX_USER_ENABLE, "false");
            }
        });

        mialertSwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    InsertQueries.setSetting(ActivityThanku.this, Settings.MIALERTS_USER_ENABLE, "true");
                else
                    InsertQueries.setSetting(ActivityThanku.this, Settings.MIALERTS_USER_ENABLE, "false");
            }
        });
        sosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    InsertQueries.setSetting(ActivityThanku.this, Settings.SOS_USER_ENABLE, "true");
                else
                    InsertQueries.setSetting(ActivityThanku.this, Settings.SOS_USER_ENABLE, "false");
            }
        });
    }

    public void onNext(View view) {
        // Dispatches on the clicked view's id; any other id does nothing.
        switch (view.getId()) {
            case R.id.vmsg:
                buttonText = button_vmsg.getText().toString();
                Analytics.buttonEvent(ActivityThanku.class.getSimpleName(), buttonText);
                Intent intent = new Intent(this, VerifyActivity.class);
                startActivity(intent);
                break;

            case R.id.settings:
                buttonText = button_settings.getText().toString();
                Analytics.buttonEvent(ActivityThanku.class.getSimpleName(), buttonText);
                // Raw action string for the platform's set-new-password screen, which opens the
                // system screen-lock setup.
                Intent intent1 = new Intent("android.app.action.SET_NEW_PASSWORD");
                startActivity(intent1);
                break;

            case R.id.home:
                buttonText = button_home.getText().toString();
                Analytics.buttonEvent(ActivityThanku.class.getSimpleName(), buttonText);
                startNextActivity();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it moves on to the introduction flow, like
        // the home button.
        startNextActivity();
    }

    private void startNextActivity() {
        Intent intent = new Intent(this, IntroductionActivity.class);
        // CLEAR_TASK with NEW_TASK makes the introduction screen the root of a fresh task, so back
        // from there cannot reach this or earlier signup screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
