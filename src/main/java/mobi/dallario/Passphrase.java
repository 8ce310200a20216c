package mobi.dallario;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * The secret code of the smX SMS commands ("dallario <code> <command>", so one word) and the
 * emergency contact that SoS alerts go to.
 */
public class Passphrase extends AppCompatActivity {
    private EditText code, contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_passphrase_screen);
        setTitle(R.string.cmd_passphrase_title);
        code = findViewById(R.id.passphrase_code);
        contact = findViewById(R.id.passphrase_contact);
        code.setText(SelectQueries.getSetting(this, Settings.PASSPHRASE));
        contact.setText(SelectQueries.getSetting(this, Settings.EMERGENCY_CONTACT1));
        findViewById(R.id.passphrase_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String secret = code.getText().toString().trim();
        String number = contact.getText().toString().replaceAll("[\\s-]", "");
        if (!secret.matches("\\S+")) {
            code.setError(getString(R.string.cmd_passphrase_invalid));
        } else if (!number.matches("\\+?\\d{5,15}")) {
            contact.setError(getString(R.string.cmd_contact_invalid));
        } else {
            InsertQueries.setSetting(this, Settings.PASSPHRASE, secret);
            InsertQueries.setSetting(this, Settings.EMERGENCY_CONTACT1, number);
            Toast.makeText(this, R.string.cmd_saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(this, Passphrase.class.getSimpleName());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }
}
