/*
 * Shows a dialog that can't be cancelled, asking the user to set a device password now or be
 * reminded later. The OK handler reads the label of the checked radio button. It then stores under
 * LOCATION_DIALOG_SCHEDULE either a future reminder time in epoch milliseconds or "Now", and for
 * "Activate Now" it also opens the system set-new-password screen. The activity finishes after OK,
 * and onDestroy dismisses the dialog if it is still showing.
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

public class LockEnabledActivity extends Activity {
    private Context context;
    private Dialog lockDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_enabled);
        context = getBaseContext();
        final Dialog dialog = new Dialog(this);
        lockDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lock_custom_dialog);
        dialog.setCanceledOnTouchOutside(false);
        // With both cancel options off, back presses and outside touches are ignored, so only OK
        // closes the dialog.
        dialog.setCancelable(false);

        final RadioGroup rGrp = (RadioGroup) dialog.findViewById(R.id.rad_grp);
        Button okBtn = (Button) dialog.findViewById(R.id.ok);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentMills = Calendar.getInstance().getTimeInMillis();
                int i = rGrp.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) dialog.findViewById(i);
                // With nothing checked, t is "" and no branch matches. The branches compare exact
                // English labels, so any other label text also stores nothing and the dialog
                // simply closes.
                String t = rb == null ? "" : "" + rb.getText();

                if ("Remind me after 1 hr".equals(t)) {
                    // Offsets in milliseconds: 3600000 is 1 hour, 7200000 is 2 hours, 86400000 is
                    // 1 day and 604800000 is 1 week. The time is stored as a decimal string; for
                    // example, currentMills 1000000 plus 1 hour stores "3601000".
                    InsertQueries.setSetting(LockEnabledActivity.this, Settings.LOCATION_DIALOG_SCHEDULE, "" + (currentMills + 3600000L));
                } else if ("Remind me after 2 hrs".equals(t)) {
                    InsertQueries.setSetting(LockEnabledActivity.this, Settings.LOCATION_DIALOG_SCHEDULE, "" + (currentMills + 7200000L));
                } else if ("Remind me after 1 day".equals(t)) {
                    InsertQueries.setSetting(LockEnabledActivity.this, Settings.LOCATION_DIALOG_SCHEDULE, "" + (currentMills + 86400000L));
                } else if ("Remind me after 1 week".equals(t)) {
                    InsertQueries.setSetting(LockEnabledActivity.this, Settings.LOCATION_DIALOG_SCHEDULE, "" + (currentMills + 604800000L));
                }else if ("Activate Now".equals(t)) {
                    // The literal "Now" is stored instead of a time.
                    InsertQueries.setSetting(LockEnabledActivity.this, Settings.LOCATION_DIALOG_SCHEDULE, "Now");
                    Intent stratSecurity = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    startActivity(stratSecurity);
                    finish();
                }
                // Reached for every choice, including none, so OK always closes the dialog and
                // ends the activity.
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
        Analytics.analyticsData(context, LockEnabledActivity.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        if (lockDialog != null && lockDialog.isShowing()) {
            lockDialog.dismiss();
        }
        super.onDestroy();
    }
}
