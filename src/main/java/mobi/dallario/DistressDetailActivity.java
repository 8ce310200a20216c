/*
 * Lets the user choose which triggers feed the distress (SoS) setting and manages a home-screen
 * shortcut to DistressActivity. All switches share one list, sosSettings, of single-digit codes: 1
 * home, 2 dashboard, 3 power, 5 charging, 6 invalid unlocks, plus a fixed 4. onCreate loads the
 * stored SOS_SETTINGS text into the list and the switches before it registers the sub-switch
 * listeners, so those first setChecked calls store nothing. After that, each toggle edits the list
 * and writes it back. The master switch goes off when only 4 is left. Turning the home code on or
 * off also creates or removes the shortcut.
 */
package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.db.queries.UpdateQueries;
import mobi.dallario.enums.Settings;

public class DistressDetailActivity extends AppCompatActivity {
    /**
     * Base context captured in onCreate and used for the ShortcutManager lookup, the
     * pinned-shortcut builder and analytics.
     */
    Context context;
    /**
     * Sub-switches for codes 1, 2, 3, 5 and 6; once registered, their listeners keep sosSettings
     * and the stored setting in step with their checked state.
     */
    Switch homeSwitch, dashboardSwitch,powerSwitch,charging_points,invalid_unlocks;
    /**
     * Master switch: on shows the panel of sub-switches, off clears them all and leaves just "4"
     * stored.
     */
    Switch sosSwitch;
    String firstTimeSetting;
    /**
     * Selected codes in the order they were added. Both onCreate branches add "4" and nothing
     * removes it, so a size of 1 means every other code is off.
     */
    ArrayList<String> sosSettings;
    Button sosbtn;
    /**
     * Label of the shortcut button, read on each click and sent with the analytics event.
     */
    String btnText;
    LinearLayout linearLayout;

    String TAG = "DistressDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distress_detail);
        context = getBaseContext();

        // Tints the back arrow white; SRC_ATOP keeps the arrow's shape and replaces its colour.
        Drawable drawable = getResources().getDrawable(R.drawable.back_arrow);
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Commons.setActionBar(getSupportActionBar());

        linearLayout = (LinearLayout) findViewById(R.id.linear);
        sosSwitch=(Switch)findViewById(R.id.disable);
        homeSwitch = (Switch) findViewById(R.id.home_icon);
        dashboardSwitch = (Switch) findViewById(R.id.dashboard_icon);
        powerSwitch = (Switch) findViewById(R.id.power_button);
        charging_points = (Switch) findViewById(R.id.charging_button);
        invalid_unlocks = (Switch) findViewById(R.id.invalid_button);
        sosbtn = (Button) findViewById(R.id.sos_shortcut);

        sosSettings = new ArrayList<String>();

        // Registered before the stored state is loaded, so a setChecked(false) on the master
        // switch from setAllDisable during loading runs it too. Unchecking the sub-switches fires
        // their listeners only once those are registered, and each of them stores its shrinking
        // list; the write of "4" below comes last, so "4" is what remains stored.
        sosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    linearLayout.setVisibility(View.VISIBLE);
                }
                else {
                    homeSwitch.setChecked(false);
                    dashboardSwitch.setChecked(false);
                    powerSwitch.setChecked(false);
                    charging_points.setChecked(false);
                    invalid_unlocks.setChecked(false);
                    InsertQueries.setSetting(DistressDetailActivity.this, Settings.SOS_SETTINGS, "4");
                    linearLayout.setVisibility(View.GONE);
                }
            }
        });

        // An empty stored value takes the first-run branch; otherwise the text is a list such as
        // "1, 2, 4", or "[1, 4]" after the shortcut button, scanned by substring.
        firstTimeSetting = SelectQueries.getSetting(this, Settings.SOS_SETTINGS);
        Log.d(TAG, "firstTimeSetting = " + firstTimeSetting);

        // First-run defaults: codes 1 to 4 go in the list and the first three switches go on. The
        // stored value is empty here, so both contains checks are false and the charging and
        // invalid-unlock switches start off. Nothing is written until a switch changes.
        if ("".equals(firstTimeSetting)) {
            sosSettings.add("1");
            sosSettings.add("2");
            sosSettings.add("3");
            sosSettings.add("4");
            homeSwitch.setChecked(true);
            dashboardSwitch.setChecked(true);
            powerSwitch.setChecked(true);
            if (firstTimeSetting.contains("5"))
                charging_points.setChecked(true);
            else
                charging_points.setChecked(false);
            if (firstTimeSetting.contains("6"))
                invalid_unlocks.setChecked(true);
            else
                invalid_unlocks.setChecked(false);

        } else {
            // indexOf finds a code anywhere in the text, so both the ", " joined form and the
            // bracketed toString form parse; this relies on every code being one digit. Example:
            // "1, 4" checks only the home switch and gives the list [1, 4].
            if (firstTimeSetting.indexOf("1") != -1) {
                sosSettings.add("1");
                homeSwitch.setChecked(true);
            }
            if (firstTimeSetting.indexOf("2") != -1) {
                sosSettings.add("2");
                dashboardSwitch.setChecked(true);
            }
            if (firstTimeSetting.indexOf("3") != -1) {
                sosSettings.add("3");
                powerSwitch.setChecked(true);
            }
            // Code 4 has no switch and is always added; it is the floor that setAllDisable counts
            // against.
            sosSettings.add("4");
            if (firstTimeSetting.indexOf("5") != -1) {
                sosSettings.add("5");
                charging_points.setChecked(true);
            }
            if (firstTimeSetting.indexOf("6") != -1) {
                sosSettings.add("6");
                invalid_unlocks.setChecked(true);
            }
            // Runs after codes 5 and 6 are added, so the master switch is turned off only when
            // every code but 4 is off.
            setAllDisable();
        }
        // The contains guard keeps "1" from being added twice, because the shortcut button can put
        // "1" in the list without checking this switch; ArrayList.remove drops only the first
        // match.
        homeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!sosSettings.contains("1"))
                        sosSettings.add("1");
                    createShortcut();
                } else {
                    sosSettings.remove("1");
                    // setAllDisable runs before the write, so if this was the last code the master
                    // listener stores "4", and then the join below stores the same "4". Example:
                    // [1, 4] becomes [4], size 1, and the master switch goes off.
                    setAllDisable();
                    removeShortcut();
                }
                // Stored form is the codes joined with ", ", for example "2, 3, 4".
                String settingsText = TextUtils.join(", ", sosSettings);
                InsertQueries.setSetting(DistressDetailActivity.this, Settings.SOS_SETTINGS, settingsText);
                Log.d(TAG, "sosSetting = " + settingsText);
            }
        });

        dashboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Adds without a contains check; CompoundButton calls this listener only when
                    // the checked state actually flips.
                    sosSettings.add("2");
                } else {
                    sosSettings.remove("2");
                    setAllDisable();
                }
                String settingsText = TextUtils.join(", ", sosSettings);
                InsertQueries.setSetting(DistressDetailActivity.this, Settings.SOS_SETTINGS, settingsText);
                Log.d(TAG, "sosSetting = " + settingsText);
            }
        });

        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sosSettings.add("3");
                } else {
                    sosSettings.remove("3");
                    setAllDisable();
                }
                String settingsText = TextUtils.join(", ", sosSettings);
                InsertQueries.setSetting(DistressDetailActivity.this, Settings.SOS_SETTINGS, settingsText);
                Log.d(TAG, "sosSetting = " + settingsText);
            }
        });

        // Same add, remove and write steps as the dashboard and power switches, for code 5.
        charging_points.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sosSettings.add("5");
                } else {
                    sosSettings.remove("5");
                    setAllDisable();
                }
                String settingsText = TextUtils.join(", ", sosSettings);
                InsertQueries.setSetting(DistressDetailActivity.this, Settings.SOS_SETTINGS, settingsText);
                Log.d(TAG, "sosSetting = " + settingsText);
            }
        });

        // Same pattern again, for code 6.
        invalid_unlocks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sosSettings.add("6");
                } else {
                    sosSettings.remove("6");
                    setAllDisable();
                }
                String settingsText = TextUtils.join(", ", sosSettings);
                InsertQueries.setSetting(DistressDetailActivity.this, Settings.SOS_SETTINGS, settingsText);
                Log.d(TAG, "sosSetting = " + settingsText);
            }
        });

        // Goes by the stored setting, not the switch. If the setting already contains "1", it
        // shows the already-exists message and sends the removal broadcast. Otherwise it adds "1",
        // stores the list and creates the shortcut. The home switch is never toggled here, so its
        // listener does not run.
        sosbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnText = sosbtn.getText().toString();
                Analytics.buttonEvent(DistressDetailActivity.class.getSimpleName(),btnText);
                String sosSetting = SelectQueries.getSetting(DistressDetailActivity.this, Settings.SOS_SETTINGS);
                if (sosSetting.contains("1")) {
                    Toast.makeText(getBaseContext(), R.string.shortcut_already_exist, Toast.LENGTH_SHORT).show();
                    removeShortcut();
                } else {
                    if (!sosSettings.contains("1"))
                        sosSettings.add("1");
                    // Stores ArrayList.toString, for example "[1, 2, 4]", instead of the ", "
                    // joined form the switches write; the substring scan in onCreate reads both.
                    String settingsText = sosSettings.toString();
                    UpdateQueries.updateSetting(DistressDetailActivity.this, Settings.SOS_SETTINGS, settingsText);
                    Toast.makeText(getBaseContext(), R.string.shortcut_created_on, Toast.LENGTH_SHORT).show();
                    createShortcut();
                }
            }
        });
    }
    /**
     * Turns the master switch off when only "4" is left; that fires the master listener, which
     * clears the sub-switches, stores "4" and hides the panel. If the switch is already off,
     * nothing fires.
     */
    public void setAllDisable() {
        if (sosSettings.size() ==  1)
            sosSwitch.setChecked(false);
    }

    /**
     * Launcher broadcast that asks the home screen to add an "SoS" icon opening DistressActivity;
     * createShortcut uses it below API 26.
     */
    public void addShortcut() {
        //Adding shortcut for SoS Activity
        //on Home screen
        Intent shortcutIntent = new Intent(getApplicationContext(), DistressActivity.class);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SoS");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                        R.drawable.sos_ic));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }
    private void createShortcut() {
        ShortcutManager shortcutManager = null;
        // ShortcutManager is fetched from API 25, but the pin request needs API 26, so on API 25
        // the broadcast path in the else branch is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager  = context.getSystemService(ShortcutManager.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (shortcutManager != null) {
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    Intent myIntent = new Intent(getApplicationContext(), DistressActivity.class);
                    myIntent.putExtra("android.intent.extra.shortcut.NAME", "SoS");
                    myIntent.setAction("android.intent.action.CREATE_SHORTCUT");
                    // The shortcut id is the app name string. requestPinShortcut gets a null
                    // callback, so there is no notice of whether the user accepted.
                    ShortcutInfo pinShortcutInfo =
                            new ShortcutInfo.Builder(context, getString(R.string.app_name))
                                    .setShortLabel("SoS")
                                    .setLongLabel("Open the Android Document")
                                    .setIcon(Icon.createWithResource(context, R.drawable.sos_ic))
                                    .setIntent(myIntent)
                                    .build();
                    shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                    getApplicationContext().sendBroadcast(myIntent);
                }
                else {
                    Toast.makeText(context, "Pinned shortcuts are not supported!", Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            addShortcut();
        }
    }

    /**
     * Launcher broadcast asking to remove a shortcut named "SoS" whose intent targets
     * DistressActivity.
     */
    public void removeShortcut() {
        //Removing shortcut for SoS Activity
        //on Home screen
        Intent shortcutIntent = new Intent();
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.setClass(getApplicationContext(), DistressActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        Intent removeIntent = new Intent();
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SoS");
        removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        DistressDetailActivity.this.sendBroadcast(removeIntent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen the same way back does; super is still called for every
        // item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the language from Commons.getLang, so resources load in that
        // language.
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context,DistressDetailActivity.class.getSimpleName());
        // Runs on every resume, so the contact text is refreshed after returning from Passphrase;
        // setOnClickListener replaces the previous listener instead of adding another.
        TextView trustTxt = (TextView)findViewById(R.id.trust);
        ImageView edit = (ImageView)findViewById(R.id.edit);
        trustTxt.setText(SelectQueries.getSetting(this, Settings.EMERGENCY_CONTACT1));
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DistressDetailActivity.this, Passphrase.class));
            }
        });
    }
}
