/*
 * Asks the user to activate this app's device administrator as soon as the activity is created,
 * then routes onward when the system screen returns. The "ADMIN" extra from the launching intent
 * picks the next screen. "login" and "newVoucher" open the dashboard, "register" opens the
 * thank-you screen, and any other value just finishes. The result code is not checked, so routing
 * happens whether or not activation was granted.
 */
package mobi.dallario;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.dallario.login.ActivityThankuUpdated;

public class AdminActivity extends Activity {
	private static final String TAG = "AdminActivity";
	Intent intent;
	DevicePolicyManager mDevicePolicyManager;
	/**
	 * Request code that onActivityResult matches to recognise the return from the admin activation
	 * screen.
	 */
	private static final int ADMIN_INTENT = 15;
	String adminSource = "";
	String string_ref_code = "";
	boolean isdialogBatteryOptimizerOpen = false;
	/**
	 * Static and shared by all instances; set in onCreate and used for analytics in onResume.
	 */
	static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin);
		Logger.d(TAG, "inside  AdminActivity");
		context = getBaseContext();
		intent = getIntent();
		adminSource = getIntent().getStringExtra("ADMIN");
		Logger.d(TAG, " getIntent() ADMIN" + adminSource);
		activateDeviceAdmin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.analyticsData(context,AdminActivity.class.getSimpleName());
	}

	private void activateDeviceAdmin() {
		Logger.d(TAG, "inside  activateDeviceAdmin");
		// MyAdminReceiver is the admin component the system is asked to enable, and the
		// explanation string is shown on the system prompt.
		ComponentName mDeviceAdmin = new ComponentName(this, MyAdminReceiver.class);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.for_ensuring_you_have_secure));
		startActivityForResult(intent, ADMIN_INTENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "inside onActivityResult" + requestCode);
		switch (requestCode) {
		case ADMIN_INTENT:
			if ("login".equals(adminSource)) {
				Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
				// Clearing the task keeps this activity and any earlier ones off the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}else if ("register".equals(adminSource)) {
				Intent intent = new Intent(this, ActivityThankuUpdated.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}else if ("newVoucher".equals(adminSource)) {
				Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}else {
				finish();
			}
			break;
		}
	}
}
