/*
 * Walks the user through runtime permissions and a battery optimization exemption prompt, then
 * opens the details screen, or on renewal with a stored name and email, the dashboard. A click on
 * the Next button calls checkAndRequestPermissions. If nothing is missing, a delayed runnable
 * opens the battery prompt and sets isdialogBatteryOptimizerOpen, so the next click moves on
 * instead. If something is missing, the system request starts and onRequestPermissionsResult
 * carries the flow on; showDialogOK re-asks, and explain offers the app settings page. The
 * passphrase and referral code read in onCreate travel as extras to the next screen.
 */
package mobi.dallario.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class PermissionActivity extends Activity {

    /**
     * Request code handed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; results with any other code fall through the switch and are
     * ignored.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Delay in milliseconds before the click's follow-up runnable runs, 2000 = 2 seconds.
     */
    private static int SPLASH_TIME_OUT = 2000;
    Button button_next;
    Context context;
    TextView txt_next;
    Intent intent;
    private String buttonText;
    private boolean renewal;
    private String TAG="tag";
    /**
     * Switches every trigger from "show the battery prompt" to "start the next screen". It is set
     * right after checkBatteryOpt returns, and checkBatteryOpt catches its own exceptions, so in
     * practice one call is enough to flip it.
     */
    boolean isdialogBatteryOptimizerOpen=false;
    /**
     * Filled from stored settings in onCreate and sent as the "password" extra on every start of
     * ActivityMyDetails.
     */
    private String passphrase="";
    private String string_ref_code="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissiom_new);
        // attachBaseContext runs before onCreate, so this is the context already passed through
        // MyContextWrapper; it is used for strings and analytics, while dialogs are built on the
        // activity itself.
        context = getBaseContext();
        button_next = findViewById(R.id.btn_next);
        intent = getIntent();
        // Decides on the second pass whether the stored profile is checked and whether the
        // dashboard can be reached; after the battery prompt it also makes the click skip the
        // permission check.
        renewal = getIntent().getBooleanExtra("renewal", false);
        // Null when the extra is absent; it is forwarded unchanged to ActivityMyDetails.
        string_ref_code = getIntent().getStringExtra("RefrelCode");
        passphrase= SelectQueries.getSetting(PermissionActivity.this, Settings.PASSPHRASE);

        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is read at click time, so the analytics event carries whatever text
                // the button shows then.
                buttonText = button_next.getText().toString();
                Analytics.buttonEvent(PermissionActivity.class.getSimpleName(), buttonText);

                // Second click, after the battery prompt, outside renewal: go straight to the
                // details screen without checking permissions again.
                if(isdialogBatteryOptimizerOpen && !renewal){
                    Intent intent=new Intent(PermissionActivity.this, ActivityMyDetails.class);
                    intent.putExtra("password",passphrase);
                    intent.putExtra("RefrelCode", string_ref_code);
                    intent.putExtra("NavigationKey","fromThanku");
                    startActivity(intent);
                    finish();
                }
                else {

                    // After the battery prompt, renewal skips the check. If anything is missing,
                    // this only starts the system request and returns false. The flow then
                    // continues in onRequestPermissionsResult.
                    if (isdialogBatteryOptimizerOpen || checkAndRequestPermissions()) {

                        // The Handler is bound to the main thread's looper here, and each click
                        // posts its own runnable, so two quick clicks schedule two runs 2 seconds
                        // apart from their clicks.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // First pass: only the battery prompt is shown and the method
                                // returns before finish(), so the activity stays open for the next
                                // click.
                                if(!isdialogBatteryOptimizerOpen){

                                    try {
                                        checkBatteryOpt();
                                        // Reached only when checkBatteryOpt returns normally; the
                                        // next trigger then navigates instead of prompting again.
                                        isdialogBatteryOptimizerOpen=true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return;
                                }else{
                                    // Renewal users may already have a profile, so the stored name
                                    // and email decide the target screen.
                                    if (renewal) {

                                        String mFnameStr = SelectQueries.getSetting(PermissionActivity.this, Settings.FIRST_NAME);

                                        String mEmail = SelectQueries.getSetting(PermissionActivity.this, Settings.EMAIL_ID);

                                        // The profile counts as incomplete when the name or email
                                        // is null or empty, or the email is made only of digits;
                                        // for example an email of "9876543210" matches "[0-9]+"
                                        // and sends the user to ActivityMyDetails.
                                        if(mFnameStr == null || mEmail == null || "".equalsIgnoreCase(mFnameStr) || "".equalsIgnoreCase(mEmail) || mEmail.matches("[0-9]+")){
                                            Intent intent = new Intent(PermissionActivity.this, ActivityMyDetails.class);
                                            intent.putExtra("RefrelCode", string_ref_code);
                                            intent.putExtra("password",passphrase);
                                            intent.putExtra("NavigationKey","fromThanku");
                                            // Forwards the flag from the launching intent so the
                                            // details screen knows this is a renewal.
                                            intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
                                            Log.d("renewal", Boolean.toString(renewal));
                                            startActivity(intent);
                                            finish();
                                        }
                                        else {

                                            Intent intent = new Intent(PermissionActivity.this, DirectCustomDashboardActivity.class);
                                            // CLEAR_TOP removes any activities above an existing
                                            // dashboard instance in the task, so the user lands on
                                            // it instead of stacking a new copy above older
                                            // screens.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();


                                        }

                                    } else {
                                        // Non-renewal second pass; the finish() after the if/else
                                        // closes this screen once the details screen is started.
                                        Intent intent = new Intent(PermissionActivity.this, ActivityMyDetails.class);
                                        intent.putExtra("password",passphrase);
                                        intent.putExtra("RefrelCode", string_ref_code);
                                        intent.putExtra("NavigationKey","fromThanku");
                                        startActivity(intent);

                                    }

                                }
                                // Runs on every path of this runnable, except the one that only
                                // opened the battery prompt.
                                finish();

                            }
                        }, SPLASH_TIME_OUT);


                    }
                }

            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the battery prompt or the settings page,
        // so one visit can log several screen views.
        Analytics.analyticsData(context, PermissionActivity.class.getSimpleName());
    }

    /**
     * Returns true only when ContextCommons.checkPermissions reports nothing missing. Otherwise it
     * starts the system dialog and returns false at once, and the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = ContextCommons.checkPermissions(PermissionActivity.this);
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded);
            return false;
        }
        return true;
    }

    /**
     * Converts the list to the array that ActivityCompat expects; an empty list sends no request
     * and so produces no callback.
     */
    void requestPermissions(List<String> listPermissionsNeeded) {
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }



    /*
    Handling Permission callback here
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Entry point for the asynchronous answer to requestPermissions; it decides between the
        // battery/details sequence, the rationale dialog and the settings dialog.
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Every one of the seven permissions starts as granted, so those left out of this
                // request (already granted earlier) pass the check below. The results then
                // overwrite the entries that were asked. Example: only CAMERA is requested and
                // denied, so CAMERA maps to PERMISSION_DENIED, the other six stay granted and the
                // check fails.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with all permissions
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                if (grantResults.length > 0) {
                    // Results are paired with permissions by index. When grantResults is empty,
                    // which the platform sends for an interrupted request, this whole block is
                    // skipped and the screen stays as it was.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check for all permissions
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // all permissions granted

                        if (!isdialogBatteryOptimizerOpen) {

                            // The same two-step pattern as the click handler: the first
                            // all-granted answer shows the battery prompt, and a later one with
                            // the flag already set goes to ActivityMyDetails.
                            try {

                                checkBatteryOpt();
                                isdialogBatteryOptimizerOpen = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }else{


                            Log.d(TAG, "sms & location services permission granted");


                            Intent intent = new Intent(PermissionActivity.this, ActivityMyDetails.class);
                            intent.putExtra("password", passphrase);
                            intent.putExtra("NavigationKey", "fromThanku");
                            startActivity(intent);
                            finish();


                        }



                        //else at least one of the permissions is not granted
                    } else {
                        // At least one of the seven is denied; which dialog follows depends on
                        // whether the system still allows a rationale for any of them.
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        // shouldShowRequestPermissionRationale will return true
                        //show the dialog or snackbar saying its necessary and try again otherwise proceed with setup.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.CAMERA) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.GET_ACCOUNTS)
                                || ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            // Rationale dialog: OK asks again, while Cancel carries on without the
                            // permissions through the same battery-then-details steps.
                            showDialogOK(context.getResources().getString(R.string.service_permissions_are_required),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // The new answer comes back through this same
                                                    // method, so this dialog can appear again after each
                                                    // denial for which a rationale still applies.
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:

                                                        // Cancel proceeds as if the permissions were
                                                        // granted: the first time it opens the battery
                                                        // prompt, and once the flag is set it starts
                                                        // ActivityMyDetails.
                                                        if (!isdialogBatteryOptimizerOpen) {

                                                            try {

                                                                checkBatteryOpt();
                                                                isdialogBatteryOptimizerOpen = true;
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                        }else{


                                                            Intent intent = new Intent(PermissionActivity.this, ActivityMyDetails.class);
                                                            intent.putExtra("password", passphrase);
                                                            intent.putExtra("NavigationKey", "fromThanku");
                                                            startActivity(intent);
                                                            finish();


                                                        }

                                                    break;
                                            }
                                        }
                                    });
                        }
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        else {
                            // None of the seven allows a rationale, for example after the user
                            // chose not to be asked again, so the only way forward is the app's
                            // settings page or cancelling.
                            explain(context.getResources().getString(R.string.you_need_to_give_some_mandatory_permissions_to_continue));
                        }
                    }
                }
            }
        }

    }

    /**
     * One listener serves both buttons; it tells them apart by the "which" argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(PermissionActivity.this)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(R.string.ok), okListener)
                .setNegativeButton(context.getResources().getString(R.string.cancel), okListener)
                .create()
                .show();
    }

    // Offers to open the app's settings screen so the permissions can be granted manually
    private void explain(String msg) {

        // Built with the support library's AlertDialog, while showDialogOK uses the platform one.
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(PermissionActivity.this);
        dialog.setMessage(msg)
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Opening settings leaves this activity in place, and coming back triggers
                        // no check by itself: only the next click on the button runs
                        // checkAndRequestPermissions again.
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI carrying this app's package name selects this app's own
                        // details page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                    // Same as Cancel in the rationale dialog: battery prompt first, and once the
                    // flag is set, the details screen.
                    if (!isdialogBatteryOptimizerOpen) {

                        try {

                            checkBatteryOpt();
                            isdialogBatteryOptimizerOpen = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }else{


                        Intent intent=new Intent(PermissionActivity.this, ActivityMyDetails.class);
                        intent.putExtra("password",passphrase);
                        intent.putExtra("NavigationKey","fromThanku");
                        startActivity(intent);
                        finish();
                    }

            }
        });
        dialog.show();
    }


    /**
     * Shows the system dialog that asks to exempt this app from battery optimizations. TargetApi
     * only silences the lint warning, and the runtime check keeps the M-only PowerManager call
     * from running on older versions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkBatteryOpt() {


        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // The prompt opens only when the app is not yet exempt; if it already is, nothing
                // is shown, but the caller still sets the flag, so the next trigger navigates.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    // The system dialog is started without waiting for it and the user's choice is
                    // never read; this method returns at once.
                    startActivity(intent);
                }
            }

        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the callers' flag assignment after this
            // call still runs.
            e.printStackTrace();
        }

    }
}
