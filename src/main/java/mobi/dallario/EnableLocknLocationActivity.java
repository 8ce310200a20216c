/*
 * Shows a dialog at creation that back and outside touches can't close, and finishes the activity
 * when OK is pressed. The label of the checked radio button decides the outcome. A delay choice
 * stores the current time plus that delay, in milliseconds, under LOCATION_DIALOG_SCHEDULE. The
 * activate choice stores "Now" and opens the system set-new-password screen.
 */
package mobi.dallario;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Calendar;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.enums.Settings;

public class EnableLocknLocationActivity extends Activity {

    Context context;
    /**
     * Kept so onDestroy can dismiss the dialog if the activity goes away while it is still
     * showing.
     */
    private Dialog lockDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_lockn_location);

        context = getBaseContext();
        final Dialog dialog=new Dialog(this);
        lockDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lock_location_custom_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        final RadioGroup rGrp = (RadioGroup)dialog.findViewById(R.id.rad_grp);
        final Button ok = ((Button)dialog.findViewById(R.id.ok));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delays are int products added to this long. The largest, one week, is 3600000 *
                // 24 * 7 = 604,800,000, below the int limit of 2,147,483,647, so none overflows.
                long currentTime = Calendar.getInstance().getTimeInMillis();
                int seletedId=rGrp.getCheckedRadioButtonId();
                RadioButton selectedButton = (RadioButton) dialog.findViewById(seletedId);
                // With nothing checked, the id is -1, findViewById returns null and selected
                // becomes ""; like any label matching none of the strings below, this stores
                // nothing and just closes.
                String selected=selectedButton == null ? "" : selectedButton.getText()+"";
                // Matching is on exact label text, so the dialog layout's labels must read exactly
                // these strings.
                if ("Remind me after 1 hr".equals(selected))
                    InsertQueries.setSetting(EnableLocknLocationActivity.this, Settings.LOCATION_DIALOG_SCHEDULE,
                            String.valueOf(currentTime + 3600000));
                else if ("Remind me after 2 hrs".equals(selected))
                    InsertQueries.setSetting(EnableLocknLocationActivity.this, Settings.LOCATION_DIALOG_SCHEDULE,
                            String.valueOf(currentTime + 3600000 * 2));
                else if ("Remind me after 1 day".equals(selected))
                    InsertQueries.setSetting(EnableLocknLocationActivity.this, Settings.LOCATION_DIALOG_SCHEDULE,
                            String.valueOf(currentTime + 3600 * 24 * 1000));
                else if ("Remind me after 1 week".equals(selected))
                    InsertQueries.setSetting(EnableLocknLocationActivity.this, Settings.LOCATION_DIALOG_SCHEDULE,
                            String.valueOf(currentTime + 3600000 * 24 * 7));
                else if ("Activate Now".equals(selected)) {
                    InsertQueries.setSetting(EnableLocknLocationActivity.this, Settings.LOCATION_DIALOG_SCHEDULE, "Now");
                    Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    startActivity(intent);
                    finish();
                }
                dialog.dismiss();
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context,EnableLocknLocationActivity.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-showing dialog so its window does not outlive the activity.
        if (lockDialog != null && lockDialog.isShowing()) {
            lockDialog.dismiss();
        }
        super.onDestroy();
    }
}
