/*
 * Menu screen that opens one of four feature settings screens. selectItem reads the id of the
 * clicked view, logs a button event and starts the matching activity. onCreate opens a writable
 * database through DBAdapter.DatabaseHelper, and onDestroy closes it. The action bar gets the same
 * white back arrow and primary colour as the other screens.
 */
package mobi.dallario;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import mobi.dallario.db.DBAdapter;

public class Feature_setting_list extends AppCompatActivity {

    private ProgressDialog dialog;
    private Context context;

    SQLiteDatabase sqLiteDatabase;
    DBAdapter.DatabaseHelper db;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_setting_list);

        context = getBaseContext();
        // The application context is used, so the helper does not keep a reference to this
        // activity.
        db = new DBAdapter.DatabaseHelper(getApplicationContext());
        // Opening the database here creates it or upgrades it if needed, and can throw if storage
        // is unavailable.
        sqLiteDatabase = db.getWritableDatabase();


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Drawable icon = getResources().getDrawable(R.drawable.back_arrow);
            icon.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(icon);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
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
        Analytics.analyticsData(context, Feature_setting_list.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where onCreate failed before the helper was assigned.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dismisses and cancels the progress dialog if one exists; if none was created, it does
     * nothing.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
    }

    /**
     * Public and taking a single View, the form Android needs for click handlers named in layout
     * XML. Ids not listed here fall through to default and do nothing.
     */
    public void selectItem(View v) {

        switch (v.getId()) {
            case R.id.group_list:
                Analytics.buttonEvent(DirectCustomDashboardActivity.class.getSimpleName(), "Group");
                this.startActivity(new Intent(Feature_setting_list.this, GroupActivity.class));

                break;
            case R.id.autoX_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "autoX");
                this.startActivity(new Intent(Feature_setting_list.this, AutoXSettingsActivity.class));

                break;
            case R.id.soS_group:
                Analytics.buttonEvent(SettingsListActivity.class.getSimpleName(), "SoS");
                this.startActivity(new Intent(Feature_setting_list.this, DistressIntrActivity.class));
                break;
            case R.id.featue_on_off_group:
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Features on/off");
                this.startActivity(new Intent(Feature_setting_list.this, FeatureSettingsActivity.class));
                break;
            default:
                break;
        }
    }
}
