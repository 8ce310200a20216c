package mobi.dallario;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * autoX: run miVac, xFit and miBkup by themselves. A switch turned on stores "isChecked" (the
 * value the miVac, xFit and backup screens look for) and arms that feature's alarm at the
 * interval those screens set for autoX: miVac daily, xFit weekly, miBkup daily. Turned off, the
 * mark is cleared and the schedule chosen before stays.
 */
public class AutoXSettingsActivity extends AppCompatActivity {
    static final String CHECKED = "isChecked";
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autox_settings);
        context = getBaseContext();
        Commons.setActionBar(getSupportActionBar());
        bind(R.id.autox_mivac, Settings.MIVACAUTOX, Settings.ANTIVIRUSSCHEDULE, "86400000Daily");
        bind(R.id.autox_cleaner, Settings.CLEANERAUTOX, Settings.CLEANERSCHEDULE, "604800000Weekly");
        bind(R.id.autox_backup, Settings.BACKUPAUTOX, Settings.BACKUPSCHEDULE, "86400000Daily");
    }

    private void bind(int switchId, final Settings flag, final Settings schedule, final String interval) {
        Switch toggle = findViewById(switchId);
        toggle.setChecked(CHECKED.equalsIgnoreCase(SelectQueries.getSetting(this, flag)));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                Analytics.buttonEvent(AutoXSettingsActivity.class.getSimpleName(), flag + "=" + isChecked);
                InsertQueries.setSetting(AutoXSettingsActivity.this, flag, isChecked ? CHECKED : "");
                if (!isChecked) {
                    return;
                }
                InsertQueries.setSetting(AutoXSettingsActivity.this, schedule, interval);
                if (schedule == Settings.BACKUPSCHEDULE) {
                    ContextCommons.scheduleBackUp(AutoXSettingsActivity.this);
                } else {
                    ContextCommons.scheduleAvClnr(AutoXSettingsActivity.this, schedule == Settings.ANTIVIRUSSCHEDULE);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, AutoXSettingsActivity.class.getSimpleName());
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
