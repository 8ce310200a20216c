package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * Introduces the SoS. Going on opens the SoS settings, or first the emergency contact screen
 * (Passphrase) while no contact is set, since the SoS alert goes to that contact.
 */
public class DistressIntrActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_intro_screen);
        setTitle(R.string.cmd_sos_title);
        findViewById(R.id.sos_intro_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean noContact = "".equals(SelectQueries.getSetting(DistressIntrActivity.this, Settings.EMERGENCY_CONTACT1));
                startActivity(new Intent(DistressIntrActivity.this, noContact ? Passphrase.class : DistressDetailActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(this, DistressIntrActivity.class.getSimpleName());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }
}
