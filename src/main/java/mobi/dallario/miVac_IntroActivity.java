/*
 * Shows an intro screen with a switch that turns a feature on or off and a button that opens
 * AntivirusActivity. The switch state is stored as the MIVAC_SETTING string "true" or "false",
 * with "" treated as never chosen. onCreate may default it to "true" when Feature reports "MV"
 * available, and onResume re-reads it to sync the switch and the button's visibility. The change
 * listener attached in onCreate writes the setting, so any later setChecked that flips the switch
 * also saves it.
 */
package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import mobi.dallario.antivirus.AntivirusActivity;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class miVac_IntroActivity extends AppCompatActivity {

    /**
     * Base context captured in onCreate and handed to Analytics on each resume.
     */
    private Context context;
    Switch miVac;
    String buttonText;
    Button protect;
    String TAG="miVac_IntroActivity";
    private String name = "miVac_IntroActivity";
    /**
     * Last value read in onResume: "" means not yet chosen, "false" means off, and any other text
     * counts as on.
     */
    String firstTimeSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_vac__intro);
        context=getBaseContext();
        miVac = (Switch) findViewById(R.id.disable);
        protect = (Button) findViewById(R.id.protect);

        // Runs before the listener is attached below, so this setChecked(true) does not trigger
        // it, which is why "true" is written directly here.
        if (Feature.isFeatureAvailable("MV", this) && "".equals(SelectQueries.getSetting(this, Settings.MIVAC_SETTING))) {
            miVac.setChecked(true);
            protect.setVisibility(View.VISIBLE);
            InsertQueries.setSetting(this, Settings.MIVAC_SETTING, "true");
        }
        /*Switch Button*/
        miVac.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // CompoundButton notifies only on an actual change, so each call here flips the
                // button's visibility and stores the new state.
                if (isChecked){
                    protect.setVisibility(View.VISIBLE);
                    InsertQueries.setSetting(miVac_IntroActivity.this, Settings.MIVAC_SETTING, "true");
                }
                else {
                    protect.setVisibility(View.GONE);
                    InsertQueries.setSetting(miVac_IntroActivity.this, Settings.MIVAC_SETTING, "false");
                }

            }
        });

        Drawable drawable = getResources().getDrawable(R.drawable.back_arrow);
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Commons.setActionBar(getSupportActionBar());

        TextView devText = (TextView) findViewById(R.id.mivac_dscr);
        devText.setText(Html.fromHtml(getString(R.string.mivac_intro)));

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        // Logs that the user came to this activity
        Analytics.analyticsData(context, miVac_IntroActivity.class.getSimpleName());

        firstTimeSetting = SelectQueries.getSetting(this, Settings.MIVAC_SETTING);
        Log.d(TAG, "firstTimeSetting = " + firstTimeSetting);
        // Both "" and "false" map to off; because the listener is already attached,
        // setChecked(false) on a checked switch also stores "false".
        if ("".equals(firstTimeSetting) || "false".equals(firstTimeSetting)) {
            protect.setVisibility(View.GONE);
            miVac.setChecked(false);
        } else {
            protect.setVisibility(View.VISIBLE);
            miVac.setChecked(true);
        }

        boolean isMiVacAvailable = Feature.isFeatureAvailable("MV", this);
        // For a still-empty setting with MV available, setChecked(true) fires the listener, which
        // shows the button and writes "true", so the default holds on the next resume.
        if ("".equals(firstTimeSetting) && isMiVacAvailable) {
            if (!miVac.isChecked()) {
                protect.setVisibility(View.VISIBLE);
                miVac.setChecked(true);
            }
        }
        super.onResume();
    }

    public void nxt(View v) {
        switch (v.getId()) {

            case R.id.protect:
                // Logs the button's text, then finish() keeps this intro from staying beneath
                // AntivirusActivity.
                buttonText = protect.getText().toString();
                Analytics.buttonEvent(miVac_IntroActivity.class.getSimpleName(), buttonText);
                Intent I = new Intent(this, AntivirusActivity.class);
                startActivity(I);
                finish();
                break;
            default:
                break;

        }

    }
    @Override
    public void onBackPressed(){
        // Closes only this screen without starting another activity.
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);

    }

}
