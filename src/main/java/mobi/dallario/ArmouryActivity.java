package mobi.dallario;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * The actions this device answers to by SMS from a trusted phone ("dallario <secret code>
 * <command>", as incoming.IncomingSmsReceiver reads them), with this device's secret code, and a
 * warning when SMS commands are switched off in the feature settings.
 */
public class ArmouryActivity extends AppCompatActivity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armoury);
        context = getBaseContext();
        Commons.setActionBar(getSupportActionBar());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, ArmouryActivity.class.getSimpleName());
        String passcode = SelectQueries.getSetting(this, Settings.PASSPHRASE);
        if ("".equals(passcode)) {
            passcode = getString(R.string.armoury_no_code);
        }
        ((TextView) findViewById(R.id.armoury_format)).setText(getString(R.string.armoury_format, passcode));
        // SMS commands count as on unless switched off ("false"), as IncomingSmsReceiver reads it.
        boolean off = "false".equals(SelectQueries.getSetting(this, Settings.SMX_USER_ENABLE));
        findViewById(R.id.armoury_off).setVisibility(off ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
