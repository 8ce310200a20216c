/*
 * Shows seven on/off switches, each tied to one user-enable setting, and keeps them in step with
 * the stored settings. onCreate reads each setting through SelectQueries and checks its switch
 * when the stored value is "true" or empty, so a setting that was never saved appears as on.
 * onResume then attaches a listener to each switch that writes "true" or "false" back through
 * InsertQueries on every toggle. Because the listeners are attached only after onCreate has set
 * the starting states, those first setChecked calls do not write anything. The action bar's home
 * arrow closes the screen.
 */
package mobi.dallario;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class FeatureSettingsActivity extends AppCompatActivity {

    /**
     * Base context captured in onCreate and passed to the analytics call in onResume; it stays
     * null until onCreate has run.
     */
    Context context;

    /**
     * One switch per setting, looked up in onCreate; onResume depends on these being set, which
     * the activity lifecycle ensures by calling onCreate first.
     */
    private Switch thifiesSwitch, mivacSwitch,
            xfitSwitch, mibkupSwitch, smxSwitch, mialertSwith,sosSwitch;
    /**
     * Raw stored strings read in onCreate; they are used only to choose each switch's starting
     * state and are never refreshed.
     */
    private String thifie, mivac, xfit, mibkup, smx, mialert, sos;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_setting);

        context = getBaseContext();

        // The action bar is styled only from HONEYCOMB upward; on older devices it keeps its
        // default look.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Drawable icon = getResources().getDrawable(R.drawable.back_arrow);
            // SRC_ATOP keeps the arrow's shape but paints it white so it shows against the
            // primary-colour bar set below.
            icon.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(icon);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            Commons.setActionBar(getSupportActionBar());
        }

        // Each id must exist in activity_feature_setting; if one is missing, findViewById returns
        // null and the setChecked calls below throw.
        thifiesSwitch = (Switch) findViewById(R.id.thiefieToggle);
        mivacSwitch = (Switch) findViewById(R.id.mivacToggle);
        xfitSwitch = (Switch) findViewById(R.id.xFitToggle);
        mibkupSwitch = (Switch) findViewById(R.id.miBkupToggle);
        smxSwitch = (Switch) findViewById(R.id.smxToggle);
        mialertSwith = (Switch) findViewById(R.id.mialertToggle);
        sosSwitch = (Switch) findViewById(R.id.sosToggle);
        //check value

        thifie = SelectQueries.getSetting(FeatureSettingsActivity.this, Settings.THIEFIE_USER_ENABLE);
        mivac = SelectQueries.getSetting(FeatureSettingsActivity.this, Settings.MIVAC_USER_ENABLE);
        xfit = SelectQueries.getSetting(FeatureSettingsActivity.this, Settings.XFIT_USER_ENABLE);
        mibkup = SelectQueries.getSetting(FeatureSettingsActivity.this, Settings.MIBKUP_USER_ENABLE);
        smx = SelectQueries.getSetting(FeatureSettingsActivity.this, Settings.SMX_USER_ENABLE);
        mialert = SelectQueries.getSetting(FeatureSettingsActivity.this, Settings.MIALERTS_USER_ENABLE);
        sos = SelectQueries.getSetting(FeatureSettingsActivity.this, Settings.SOS_USER_ENABLE);

        // An empty value counts as enabled: "" or "true" checks the switch, while "false" or null
        // leaves it unchecked. Calling equals on the literal means a null setting does not throw.
        if (("true".equals(thifie)) || ("".equals(thifie))){
            thifiesSwitch.setChecked(true);
        } else {
            thifiesSwitch.setChecked(false);
        }

        if (("true".equals(mivac)) || ("".equals(mivac))){
            mivacSwitch.setChecked(true);
        } else {
            mivacSwitch.setChecked(false);
        }

        if (("true".equals(xfit)) || ("".equals(xfit))){
            xfitSwitch.setChecked(true);
        } else {
            xfitSwitch.setChecked(false);
        }

        if (("true".equals(mibkup)) || ("".equals(mibkup))){
            mibkupSwitch.setChecked(true);
        } else {
            mibkupSwitch.setChecked(false);
        }

        if (("true".equals(smx)) || ("".equals(smx))){
            smxSwitch.setChecked(true);
        } else {
            smxSwitch.setChecked(false);
        }

        if (("true".equals(mialert)) || ("".equals(mialert))){
            mialertSwith.setChecked(true);
        } else {
            mialertSwith.setChecked(false);
        }

        if (("true".equals(sos)) || ("".equals(sos))){
            sosSwitch.setChecked(true);
        } else {
            sosSwitch.setChecked(false);
        }

    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the language from Commons.getLang so resources load in the
        // chosen language; this runs before onCreate, so the layout is inflated with it.
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is logged on every resume, not only on first creation.
        Analytics.analyticsData(context, FeatureSettingsActivity.class.getSimpleName());

        // Each toggle is saved at once, with no save button. A later resume sets a new listener,
        // which replaces the old one rather than adding a second.
        thifiesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes the same "true"/"false" strings that onCreate compares against, so the
                // saved state reads back correctly.
                if (isChecked){
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.THIEFIE_USER_ENABLE, "true");
                } else {
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.THIEFIE_USER_ENABLE, "false");
                }
            }
        });

        mivacSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.MIVAC_USER_ENABLE, "true");
                } else {
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.MIVAC_USER_ENABLE, "false");
                }
            }
        });

        xfitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.XFIT_USER_ENABLE, "true");
                } else {
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.XFIT_USER_ENABLE, "false");
                }
            }
        });

        mibkupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.MIBKUP_USER_ENABLE, "true");
                } else {
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.MIBKUP_USER_ENABLE, "false");
                }
            }
        });

        smxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.SMX_USER_ENABLE, "true");
                } else {
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.SMX_USER_ENABLE, "false");
                }
            }
        });

        mialertSwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.MIALERTS_USER_ENABLE, "true");
                } else {
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.MIALERTS_USER_ENABLE, "false");
                }
            }
        });

        sosSwitch .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.SOS_USER_ENABLE, "true");
                } else {
                    InsertQueries.setSetting(FeatureSettingsActivity.this, Settings.SOS_USER_ENABLE, "false");
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow closes the activity, and returning true marks the tap as handled; other
        // items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
