/*
 * Shows a permission prompt whose button leads to the device admin screen, AdminActivity, opened
 * in a fresh task. On API 23 and above, the first click goes to the overlay-permission settings
 * screen if that permission is missing. onActivityResult then continues to the admin step. When
 * the activity is started with "fromDashboard" set to "dashbrd", the button reads close and only
 * finishes the screen.
 */
package mobi.dallario.login;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mobi.dallario.AdminActivity;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.Logger;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;

public class DeviceAdminPermissionActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "DeviceAdminPermissionActivity";
    Button btn_next;
    TextView textView_next;
    public String checkFlag;
    Context context;
    private String buttonText;
    private UsageStatsManager mUsageStatsManager;
    /**
     * Set after the first click on API 23+, so any later click goes straight to the admin step.
     */
    boolean isDrawAppPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_permission_new);
        Logger.d(TAG,"inside DeviceAdminPermissionActivity");
        context = getBaseContext();
        btn_next = findViewById(R.id.btn_next_popup);
        btn_next.setOnClickListener(this);

        // This is null when the extra is absent; the "dashbrd".equals calls handle null without a
        // separate check.
        checkFlag = getIntent().getStringExtra("fromDashboard");
        if (checkFlag != null) {
            try {
                if ("dashbrd".equals(checkFlag)) {
                    btn_next.setText(R.string.close);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next_popup:
                buttonText = btn_next.getText().toString();
                Analytics.buttonEvent(DeviceAdminPermissionActivity.class.getSimpleName() , buttonText);
                if ("dashbrd".equals(checkFlag)) {
                    finish();
                } else {
                    drawAppPermission();
                }
                break;
            default:
                break;
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context,DeviceAdminPermissionActivity.class.getSimpleName());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Commons.writeLog("DeviceAdminPermissionActivity, requestCode="+requestCode+", resultCode="+resultCode);
        // 1234 is the request code that drawAppPermission uses for the overlay settings screen.
        // The admin step follows whatever resultCode comes back, so it runs whether or not the
        // permission was granted.
        if (requestCode == 1234) {
            deviceAdminPopup();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void drawAppPermission() {
        // On API 23+ the first click only deals with the overlay permission. If it is already
        // granted, the admin step opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isDrawAppPermission) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
            } else {
                deviceAdminPopup();
            }
            isDrawAppPermission = true;
        } else {
            deviceAdminPopup();
        }
    }
    public void deviceAdminPopup() {
        Intent intent = new Intent(this ,AdminActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so the back button cannot
        // return to this screen or the screens below it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ADMIN","login");
        startActivity(intent);
        // finish also closes this activity in case the task-clearing start does not do so first.
        finish();
    }
}
