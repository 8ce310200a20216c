/*
 * Screen for Google Drive backup settings: which of four data kinds to back up, which network to
 * use (Wi‑Fi, mobile data or both), and how often to run, plus which Google account to use.
 * onCreate reads each stored setting through SelectQueries, writes a default through InsertQueries
 * when a value is empty, and sets the switches and checkboxes before it attaches their listeners.
 * From then on each toggle writes its own setting as soon as it changes. A GoogleApiClient with
 * the Drive and Plus APIs runs the account flow: onConnectionFailed starts a resolution,
 * onActivityResult reconnects, and onConnected stores the account name in GOOGLE_EMAIL.
 */
package mobi.dallario;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class GoogleDriveActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = GoogleDriveActivity.class.getSimpleName();
    private TextView googleSizeUsed, accountSelected, backUpTime, googleDriveTime;
    /**
     * Request code for the connection resolution started in onConnectionFailed; onActivityResult
     * matches it as case 1.
     */
    private int REQUEST_CODE = 1;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Static, so every instance shares it; set in onConnected and cleared by the account button
     * before it switches accounts.
     */
    private static boolean isConnected = false;
    Context context;
    /**
     * Holds the BACKUPAUTOX setting; only the value "isChecked" (any case) changes behaviour, in
     * onCreate.
     */
    private String autoXCheck = "";

    private Switch contactSwitch, smsSwitch, whatsAppSwitch, photoSwitch;
    /**
     * Static flags shared by all instances, set from the stored network choice and by the two
     * checkboxes; saveWifiMobToDb folds them into one stored value.
     */
    private static boolean isMobileDataCheck = false, isWifiCheck = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_backup);
        // The base context is used below only to look up strings for the labels.
        context=getBaseContext();

        contactSwitch = (Switch) findViewById(R.id.contactToggle);
        smsSwitch = (Switch) findViewById(R.id.smsToggle);
        whatsAppSwitch = (Switch) findViewById(R.id.whatsAppToggle);
        photoSwitch = (Switch) findViewById(R.id.photoToggle);
        accountSelected = (TextView) findViewById(R.id.account_selected);
        googleDriveTime = (TextView) findViewById(R.id.google_drive_time);
        googleSizeUsed = (TextView) findViewById(R.id.google_size_used);
        backUpTime = (TextView) findViewById(R.id.back_up_time);
        autoXCheck = SelectQueries.getSetting(this,  Settings.BACKUPAUTOX);

        String backUpRuntime=SelectQueries.getSetting(this,  Settings.BACKUPRUNTIME);


        // When auto mode is on, the schedule is forced to daily. The stored text "86400000Daily"
        // keeps the daily interval as its leading number, so the schedule dialog still preselects
        // Daily.
        if (autoXCheck!=null&&autoXCheck.equalsIgnoreCase("isChecked")) {
            InsertQueries.setSetting(this, Settings.BACKUPSCHEDULE, "86400000Daily");
            backUpTime.setText(R.string.daily);
        }


        // An empty run time means no backup has finished yet. Otherwise the stored milliseconds
        // string is turned into a readable date and time.
        if(!"".equals(backUpRuntime)){
            googleDriveTime.setText(context.getResources().getString(R.string.google_drive_txt)+
                    Commons.millisecToDateAndTime(backUpRuntime));
            }
        else{
            googleDriveTime.setText(R.string.google_drive_no_backup_yet);
        }
        String backUpSize = SelectQueries.getSetting(this, Settings.BACKUP_SIZE);

        // This check uses the run time, not the size, so the size appears only once a backup time
        // has been stored.
        if(!"".equals(backUpRuntime)) {
            googleSizeUsed.setText(context.getResources().getString(R.string.size) + backUpSize);
        }
        else {
            googleSizeUsed.setText(context.getResources().getString(R.string.sizeno_backup_yet));
        }
            // Shows the account name that onConnected last saved, which may be empty before the
            // first connection.
            accountSelected.setText(SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL));
            final CheckBox wifiCheck = (CheckBox) findViewById(R.id.checkWifi);
            final CheckBox dataCheck = (CheckBox) findViewById(R.id.checkData);

            // The back arrow is tinted white with SRC_ATOP, so only its opaque pixels take the
            // colour; the bar gets the primary colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
                upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

                getSupportActionBar().setHomeAsUpIndicator(upArrow);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                Commons.setActionBar(getSupportActionBar());

            }
            // Known values are "wifi", "data", "both", the "none" written by saveWifiMobToDb, and
            // empty. The first three checks only set the static flags, and the chain below ticks
            // the boxes.
            String wftResp = SelectQueries.getSetting(this, Settings.IS_BACKUP_THROUGH);
            if (wftResp.equalsIgnoreCase("data")) {
                isMobileDataCheck = true;
            }
            if (wftResp.equalsIgnoreCase("wifi")) {
                isWifiCheck = true;
            }
            if ("both".equalsIgnoreCase(wftResp)) {
                isMobileDataCheck = true;
                isWifiCheck = true;
                dataCheck.setChecked(true);
                wifiCheck.setChecked(true);

            }
            // Empty means never set, so it defaults to Wi‑Fi only and stores that. A known value
            // is written back unchanged. "none" matches no branch, so both boxes stay unticked and
            // nothing is written.
            if ("".equalsIgnoreCase(wftResp)) {
                isWifiCheck = true;
                InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_BACKUP_THROUGH, "wifi");
                wifiCheck.setChecked(true);

            } else if ("wifi".equalsIgnoreCase(wftResp)) {
                wifiCheck.setChecked(true);
                InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_BACKUP_THROUGH, wftResp);


            } else if ("data".equalsIgnoreCase(wftResp)) {
                dataCheck.setChecked(true);
                InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_BACKUP_THROUGH, wftResp);

            } else if ("both".equalsIgnoreCase(wftResp)) {
                dataCheck.setChecked(true);
                wifiCheck.setChecked(true);
                InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_BACKUP_THROUGH, wftResp);

            }


            // Each value is "true", "false" or empty when it has never been stored.
            String backupStatusContact = SelectQueries.getSetting(this, Settings.IS_CONTACT_BACKUP);
            String backupStatusSMS = SelectQueries.getSetting(this, Settings.IS_SMS_BACKUP);
            String backupStatusWhatsApp = SelectQueries.getSetting(this, Settings.IS_WHATSAPP_BACKUP);
            String backupStatusPhoto = SelectQueries.getSetting(this, Settings.IS_PHOTO_BACKUP);

            // An empty value only stores a default (contacts "true", the other three "false") and
            // leaves the switch in its layout state. The stored default shows on the switch the
            // next time the screen opens.
            if ("".equals(backupStatusContact)) {
                InsertQueries.setSetting(this, Settings.IS_CONTACT_BACKUP, "true");
            } else if ("true".equals(backupStatusContact)) {
                contactSwitch.setChecked(true);
            } else {
                contactSwitch.setChecked(false);
            }
            if ("".equals(backupStatusSMS)) {
                InsertQueries.setSetting(this, Settings.IS_SMS_BACKUP, "false");
            } else if ("true".equals(backupStatusSMS)) {
                smsSwitch.setChecked(true);
            } else {
                smsSwitch.setChecked(false);
            }
            if ("".equals(backupStatusWhatsApp)) {
                InsertQueries.setSetting(this, Settings.IS_WHATSAPP_BACKUP, "false");
            } else if ("true".equals(backupStatusWhatsApp)) {
                whatsAppSwitch.setChecked(true);
            } else {
                whatsAppSwitch.setChecked(false);
            }
            if ("".equals(backupStatusPhoto)) {
                InsertQueries.setSetting(this, Settings.IS_PHOTO_BACKUP, "false");
            } else if ("true".equals(backupStatusPhoto)) {
                photoSwitch.setChecked(true);
            } else {
                photoSwitch.setChecked(false);
            }

            // The listeners are attached only after the initial setChecked calls, so restoring the
            // saved state does not write the settings again.
            contactSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_CONTACT_BACKUP, "true");
                    } else {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_CONTACT_BACKUP, "false");
                    }
                }
            });

            smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_SMS_BACKUP, "true");
                    } else {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_SMS_BACKUP, "false");
                    }
                }
            });
            whatsAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_WHATSAPP_BACKUP, "true");
                    } else {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_WHATSAPP_BACKUP, "false");
                    }
                }
            });
            photoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_PHOTO_BACKUP, "true");
                    } else {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.IS_PHOTO_BACKUP, "false");
                    }
                }
            });


            // Each checkbox updates only its own flag and then saves the combined value. Unticking
            // Wi‑Fi while data stays ticked, for example, stores "data".
            wifiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        isWifiCheck = true;

                    } else {
                        isWifiCheck = false;
                    }
                    saveWifiMobToDb();
                }
            });

            dataCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        isMobileDataCheck = true;
                    } else {
                        isMobileDataCheck = false;

                    }
                    saveWifiMobToDb();

                }
            });

        // The client asks for Drive with file scope for the backup, and for Plus so the account
        // name can be read. This activity receives both the success and the failure callbacks.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addApi(Plus.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // The connection is asynchronous. The outcome arrives in onConnected or in
        // onConnectionFailed, which may show an account picker or an error dialog.
        mGoogleApiClient.connect();
        }

    @Override
    public void onBackPressed() {
        // After the default back handling, opens the backup intro screen and finishes this one, so
        // Back always leads there.
        super.onBackPressed();
        Intent intent = new Intent(this, BackupIntroDirectActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language so this screen's resources load in that
        // locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context,GoogleDriveActivity.class.getSimpleName());

    }

    @Override
    protected void onDestroy() {
        // Disconnects before the superclass teardown so no callbacks arrive after the activity is
        // gone.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }


    /**
     * Maps the two flags to one stored value. Both ticked gives "both", Wi‑Fi only gives "wifi",
     * data only gives "data", and neither gives "none", which onCreate later leaves unticked.
     */
    private void saveWifiMobToDb(){
        String Status = "none";
        if (isMobileDataCheck && isWifiCheck) {
            Status = "both";
        } else if (isWifiCheck) {
            Status = "wifi";
        } else if (isMobileDataCheck) {
            Status = "data";
        }
        InsertQueries.setSetting(this, Settings.IS_BACKUP_THROUGH, Status);
    }

    /**
     * Handles clicks on the schedule option and on the account row, telling them apart by view id.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.googleBackupOption) {
            // custom dialog
            final Dialog dialog = new Dialog(this);

            dialog.setContentView(R.layout.mibackup_custom_dialog);
            dialog.setTitle("Set Schedule");
            dialog.setCancelable(true);
            final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rad_grp);
            // The schedule is stored as an interval in milliseconds. Daily is "86400000" (24 × 60
            // × 60 × 1000), weekly is "604800000" (7 × 86400000), and "0" means never; a text after
            // the number, as in autoX's "86400000Daily", is left out. Any other stored value leaves
            // no button preselected.
            String backUpSchedule = ContextCommons.scheduleNumber(SelectQueries.getSetting(this,  Settings.BACKUPSCHEDULE));
            // With no stored schedule, no radio button is preselected.
            if (!"".equals(backUpSchedule)) {
                RadioButton rdDaily = (RadioButton) dialog.findViewById(R.id.rd_1);
                RadioButton rdWeekly = (RadioButton) dialog.findViewById(R.id.rd_2);
                RadioButton rdNever = (RadioButton) dialog.findViewById(R.id.rd_3);
                if (backUpSchedule.equals("86400000")) {
                    rdDaily.setChecked(true);
                } else if (backUpSchedule.equals("604800000")) {
                    rdWeekly.setChecked(true);
                } else if (backUpSchedule.equals("0")) {
                    rdNever.setChecked(true);
                }
            }

            Button btnOK = (Button) dialog.findViewById(R.id.ok);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing chosen the group returns -1, the lookup finds no button, and
                    // item stays empty. In that case no setting is written, but the dialog still
                    // closes and the backup is still rescheduled.
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    RadioButton radioButton = (RadioButton) dialog.findViewById(selectedId);
                    String item = radioButton == null ? "" : "" + radioButton.getText();
                    // Matches on the button's displayed label, so the stored interval depends on
                    // the labels reading exactly "Daily", "Weekly" or "Never".
                    if ("Daily".equals(item)) {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.BACKUPSCHEDULE, "86400000");
                        backUpTime.setText(R.string.daily);
                    } else if ("Weekly".equals(item)) {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.BACKUPSCHEDULE, "604800000");
                        backUpTime.setText(R.string.weekly);
                    } else if ("Never".equals(item)) {
                        InsertQueries.setSetting(GoogleDriveActivity.this, Settings.BACKUPSCHEDULE, "0");
                        backUpTime.setText(R.string.never);
                    }
                    dialog.dismiss();
                    // Reschedules from whatever schedule is now stored, after the write above.
                    ContextCommons.scheduleBackUp(GoogleDriveActivity.this);
                }
            });
            dialog.show();
        }

        else if (v.getId() == R.id.account) {
            // While connected, clearing the default account and reconnecting makes the client ask
            // again which account to use; the flag is reset until onConnected runs. When not
            // connected, this is a plain connect attempt.
            if (isConnected && mGoogleApiClient.isConnected()) {
                isConnected = false;
                mGoogleApiClient.clearDefaultAccountAndReconnect();
            } else {

                mGoogleApiClient.connect();
            }

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {

        // Only request code 1, the one passed to startResolutionForResult, is handled; a cancelled
        // resolution does nothing.
        switch (requestCode) {
            case 1:
                if (responseCode == RESULT_OK) {
                    // Retries the connection after the user resolved the problem, for example by
                    // picking an account.
                    mGoogleApiClient.connect();
                    if (ActivityCompat.checkSelfPermission(GoogleDriveActivity.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ) {
                        return;
                    }
                    // Uses the static flag from an earlier onConnected. When the new connection
                    // completes, onConnected stores the name as well.
                    if (isConnected) {
                        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                        accountSelected.setText(accountName);
                        InsertQueries.setSetting(this, Settings.GOOGLE_EMAIL, accountName);


                    }

                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow goes to the backup intro screen and finishes this one, the
            // same as onBackPressed.
            case android.R.id.home:
                Intent setIntent = new Intent(this,BackupIntroDirectActivity.class);
                startActivity(setIntent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "GoogleApiClient connection failed: " + result.toString());

        // Without a resolution, shows the standard Play services error dialog for the error code.
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(this,result.getErrorCode(), 0).show();
            return;
        }

        try {
            // Starts the system screen that can fix the problem; its result comes back to
            // onActivityResult with REQUEST_CODE.
            result.startResolutionForResult(this, REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The flag is set before the permission check, so it records the connection even when the
        // account name cannot be read.
        isConnected = true;
        // Without GET_ACCOUNTS the name is not read, and the label and stored email keep their
        // earlier values.
        if (ActivityCompat.checkSelfPermission(GoogleDriveActivity.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
        accountSelected.setText(accountName);
        InsertQueries.setSetting(this, Settings.GOOGLE_EMAIL, accountName);

    }


    @Override
    public void onConnectionSuspended(int i) {

    }

}
