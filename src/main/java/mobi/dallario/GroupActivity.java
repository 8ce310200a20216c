/*
 * Group screen with three actions: join a group, invite another user, or view the group. The
 * device id stored in the settings is read once in onCreate. Join and invite go ahead only when
 * Commons.isIdDummy rejects that id; otherwise the user is sent to ActivityStartV2 instead. Invite
 * shows a confirmation dialog and then sends a plain-text share whose message comes from the
 * GROUP_SHARE_DETAILS setting.
 */
package mobi.dallario;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.brinonex.extra.IOSTaoBaoDialog;

import mobi.dallario.db.DBAdapter;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityStartV2;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends AppCompatActivity {

    private Context context;
    SQLiteDatabase sqLiteDatabase;
    DBAdapter.DatabaseHelper db;
    private ProgressDialog dialog;
    private String deviceId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_new);
        context = getBaseContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
            upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            Commons.setActionBar(getSupportActionBar());
        }
        // Read only here, so a device id stored while this screen is open is not seen until the
        // activity is recreated.
        deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language so this screen's strings load in that
        // locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }


    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context,GroupActivity.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to whatever screen is below this one in the back stack.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dispatches on the clicked view's id. Each action first logs a button event under the
     * dashboard activity's name.
     */
    public void selectItem(View v) {
        switch (v.getId()) {
            case R.id.join_group:
                Analytics.buttonEvent(DirectCustomDashboardActivity.class.getSimpleName(), "Join Group");
                // Only a device id that isn't a dummy may join. The "justRenew" extra is passed to
                // ActivityGroup as true.
                if (!Commons.isIdDummy(deviceId)) {

                    Intent intent = new Intent(GroupActivity.this,ActivityGroup.class);
                    intent.putExtra("justRenew",true);
                    startActivity(intent);


                } else {

                    // A dummy id means the user must go through ActivityStartV2 first; the extra
                    // tells it which dashboard the request came from.
                    Intent intent = new Intent(this, ActivityStartV2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("DirectCustomDashboardActivity", "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;

            case R.id.share_group:
                Analytics.buttonEvent(DirectCustomDashboardActivity.class.getSimpleName(), "invite Group");
                if (!Commons.isIdDummy(deviceId)) {
                    Analytics.buttonEvent(IOSTaoBaoDialog.class.getSimpleName(), "Add");
                    // The dialog confirms the invite. Its positive button builds the share, and
                    // its negative button only closes the dialog.
                    final AlertDialog alertDialog = new AlertDialog.Builder(GroupActivity.this).create();
                    alertDialog.setTitle(R.string.alert);
                    alertDialog.setMessage(context.getResources().getString(R.string.invite_another_user_to_join));
                    alertDialog.setIcon(R.drawable.dallario_white_small);
                    alertDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            context.getResources().getString(R.string.nextCaps),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The setting is expected to hold a JSON object. A parse
                                    // failure is logged and leaves jobject null.
                                    String str_share_details = SelectQueries.getSetting(GroupActivity.this, Settings.GROUP_SHARE_DETAILS);

                                    JSONObject jobject = null;
                                    try {
                                        jobject = new JSONObject(str_share_details);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Falls back to "Share dallaRio" when the stored value fails to
                                    // parse or has no "text_share" field.
                                    String msg = jobject != null ? jobject.optString("text_share", "Share dallaRio") : "Share dallaRio";

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "dallaRio");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                    // The chooser lets the user pick which app sends the invite
                                    // text.
                                    startActivity(Intent.createChooser(sendIntent, "Share dallaRio via"));

                                }
                            });

                    alertDialog.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            context.getResources().getString(R.string.back),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.show();

                } else {
                    Intent intent = new Intent(this, ActivityStartV2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("DirectCustomDashboardActivity", "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            // Viewing the group needs no device id check.
            case R.id.view_group:
                Analytics.buttonEvent(DirectCustomDashboardActivity.class.getSimpleName(), "View Group");
                Intent intent = new Intent(this, ViewGroupActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
