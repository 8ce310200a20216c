/*
 * Shows the main settings list and routes each tapped entry to its screen, recording an Analytics
 * button event first. onCreate opens a writable database through DBAdapter.DatabaseHelper that
 * stays open for the activity's life and is closed in onDestroy. The logout dialog uses that same
 * handle to clear stored data and then restarts the app at the splash screen. attachBaseContext
 * applies the stored language, and onResume logs the screen view.
 */
package mobi.dallario;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mobi.dallario.db.DBAdapter;
import mobi.dallario.login.ActivityMyDetails;

public class SettingsListActivity extends AppCompatActivity {
    /**
     * The helper and the database are opened in onCreate. The logout yes handler passes
     * sqLiteDatabase to db.onClear, so both must stay open until onDestroy.
     */
    DBAdapter.DatabaseHelper db;
    SQLiteDatabase sqLiteDatabase;
    boolean dialogOpen = false;
    AlertDialog logoutDialog;
    private Context context;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list_new);
        context = getBaseContext();
        db = new DBAdapter.DatabaseHelper(getApplicationContext());
        sqLiteDatabase = db.getWritableDatabase();
        // On API 11 and above, the back arrow is tinted white with SRC_ATOP, which keeps the
        // drawable's shape and replaces its colour, and the bar gets the primary colour.
        if (Build.VERSION.SDK_INT >= 11) {
            Drawable backImage = getResources().getDrawable(R.drawable.back_arrow);
            backImage.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backImage);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ColorDrawable colour = new ColorDrawable(getResources().getColor(R.color.colorPrimary));
            getSupportActionBar().setBackgroundDrawable(colour);
            Commons.setActionBar(getSupportActionBar());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, SettingsListActivity.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Closing before super.onDestroy releases the database opened in onCreate, so nothing may
        // use sqLiteDatabase after this point.
        sqLiteDatabase.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
    }

    /**
     * Receives the tapped entry. Every case logs an Analytics button event under this screen's
     * name before acting, and unknown ids do nothing.
     */
    public void selectItem(View view) {
        switch (view.getId()) {
            case R.id.account_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "Account");
                Intent account = new Intent(this, ActivityMyDetails.class);
                // CLEAR_TOP with NEW_TASK, followed by finish(), leaves the account screen in
                // place of this list rather than on top of it, so back does not return here.
                account.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(account);
                finish();
                break;
            case R.id.view_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "View Group");
                Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_LONG).show();
                break;
            case R.id.autoX_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "autoX");
                startActivity(new Intent(this, AutoXSettingsActivity.class));
                break;
            case R.id.miAlert_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "miAlerts");
                startActivity(new Intent(this, NotificationListActivity.class));
                break;
            case R.id.soS_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "SoS");
                startActivity(new Intent(this, DistressIntrActivity.class));
                break;
            case R.id.feature_setting_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "Feature Setting group");
                startActivity(new Intent(this, Feature_setting_list.class));
                break;
            case R.id.speed_test_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "Speed test");
                startActivity(new Intent(this, SpeedTestActivity.class));
                break;
            case R.id.kyc_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "Identity photo");
                startActivity(new Intent(this, KYCActivity.class));
                break;
            case R.id.logout:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "Logout");
                showLogoutDialog();
                break;
            case R.id.uninstall_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "Uninstall");
                // The uninstall page is the Constants.serverUrl value with "/uninstall" appended,
                // and it is passed to Webview_activity as the "url" extra.
                String termsUrl = Constants.serverUrl() + "/uninstall";
                if (!"".equals(termsUrl)) {

                    Intent intent = new Intent(SettingsListActivity.this, Webview_activity.class);
                    intent.putExtra("url", Constants.serverUrl() + "/uninstall");
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Each call builds a new dialog from logout_custom_alert_dilog and stores it in logoutDialog,
     * which the two button handlers then dismiss or leave behind.
     */
    public void showLogoutDialog() {
       final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.logout_custom_alert_dilog, null);
        dialogBuilder.setView(dialogView);
        logoutDialog = dialogBuilder.create();
        // The window is 800 by 800 pixels, and the white drawable replaces the default window
        // background.
        logoutDialog.getWindow().setLayout(800, 800);
        logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        TextView txt_no = (TextView) dialogView.findViewById(R.id.txt_no);
        TextView txt_yes = (TextView) dialogView.findViewById(R.id.txt_yes);
        // No only closes the dialog and leaves stored data untouched.
        txt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOpen = true;
                logoutDialog.dismiss();
                dialogBuilder.setCancelable(true);
            }
        });
        // Yes clears the database through db.onClear and then starts the splash screen with
        // NEW_TASK and CLEAR_TASK, so every existing activity in the task is removed and back
        // cannot reach signed-in screens. finish closes this one as well.
        txt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOpen = true;
                db.onClear(sqLiteDatabase);
                Intent intent_signout = new Intent(SettingsListActivity.this, SplashScreenActivity.class);
                intent_signout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent_signout);
                finish();
            }
        });
        logoutDialog.show();
    }
}
