/*
 * Shows a help menu whose items are dispatched by selectItem on the tapped view's id. Depending on
 * the item, it starts the Zendesk help screen, the about, demo or intro screens, or the password
 * screen with an uninstall flag, or it drops device-admin rights and then opens the system
 * uninstall screen. Both the action bar home button and the back button start the dashboard with
 * NEW_TASK and CLEAR_TOP, and only the home button also finishes this activity. The language
 * wrapping and analytics follow the same pattern as the other help screens.
 */
package mobi.dallario;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;

import mobi.dallario.appintro.IntroductionActivity;
import mobi.dallario.login.ActivityForgot;

public class HelpListActivity extends AppCompatActivity {

    Context context;
    String imeiNumber ="";
    String subject="";
    String body="";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_list);

        context = getBaseContext();

        // Action bar styling runs only on API 11 and above; on older versions the default bar is
        // left as it is.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
            upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            Commons.setActionBar(getSupportActionBar());
        }

    
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // context is the base context captured in onCreate, so it is already set when this runs.
        Analytics.analyticsData(context,HelpListActivity.class.getSimpleName());

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        switch (mi.getItemId()) {

            case android.R.id.home:

                Intent in = new Intent(HelpListActivity.this, DirectCustomDashboardActivity.class);
                // CLEAR_TOP removes any activities above an existing dashboard instance, so that
                // instance comes to the front instead of a second copy being stacked.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                finish();
                // Returning true marks the event as consumed, so super is not consulted for the
                // home button.
                return true;

        }

        return super.onOptionsItemSelected(mi);

    }

    /**
     * Dispatches on the id of the view passed in. Any id not listed here does nothing.
     */
    public void selectItem(View view) {
        switch (view.getId())
        {
            case R.id.user_group:
                startActivity(new Intent(HelpListActivity.this,HelpActivity.class));
                break;
            case R.id.about_group:
                startActivity(new Intent(HelpListActivity.this,AboutUsActivity.class));
                break;
            case R.id.demo_group:
                startActivity(new Intent(HelpListActivity.this,DemoActivity.class));
                break;
            case R.id.uninstall_group:

                // The app must stop being an active device administrator before the system will
                // uninstall it, so removeActiveAdmin on the MyAdminReceiver component runs before
                // the uninstall intent is sent.
                ComponentName devAdminReceiver = new ComponentName(this, MyAdminReceiver.class);
                DevicePolicyManager  dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                dpm.removeActiveAdmin(devAdminReceiver);
                // The package: URI tells ACTION_UNINSTALL_PACKAGE which app to remove. NEW_TASK
                // starts the system uninstall screen in its own task.
                Uri packageUri = Uri.parse("package:"+getPackageName());
                Intent uninstallIntent =
                        new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(uninstallIntent);
                break;

            case R.id.password_group:
                Intent intent = new Intent(HelpListActivity.this,ActivityForgot.class);
                // Sends isUninstall=true to ActivityForgot so it can tell this entry apart from
                // other ways of opening it.
                intent.putExtra("isUninstall",true);
                startActivity(intent);
                break;

            case R.id.walk_thru:
                Intent walk_thru = new Intent(HelpListActivity.this,IntroductionActivity.class);
                startActivity(walk_thru);
                break;

        }
    }



    /**
     * Builds a fresh anonymous Zendesk identity with no user details on each call.
     */
    private Identity getZendeskIdentity() {

        return new AnonymousIdentity.Builder().build();

    }

    /**
     * super.onBackPressed is not called, so back does not finish this activity directly. Instead
     * it starts the dashboard, and CLEAR_TOP removes this screen only if a dashboard instance lies
     * below it in the task.
     */
    @Override
    public void onBackPressed()
    {
        Intent i = new Intent(HelpListActivity.this, DirectCustomDashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

}
