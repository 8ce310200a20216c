/*
 * Runs antivirus scans through AVLScanner and reports their results. Button clicks, guarded
 * against fast double clicks, start a fast, deep or SD scan or stop one. Events from the service
 * come back through ScanListener to a Handler and into onScanMessage, which drives the wave
 * progress and collects each nonzero result. When a scan ends, or the user leaves while scanning,
 * createFile writes the report as JSON to a text file and queues it as an ANTIVIRUSSCAN outgoing
 * message. The screen also edits the scan schedule and sends the user to the start or dashboard
 * screen depending on the stored email.
 */
package mobi.dallario.antivirus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import me.itangqi.waveloadingview.WaveLoadingView;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.EmailValidator;
import mobi.dallario.Feature;
import mobi.dallario.R;
import mobi.dallario.antivirus.utils.AVLLog;
import mobi.dallario.antivirus.utils.AVLR;
import mobi.dallario.antivirus.utils.ClickUtils;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityStartV2;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntivirusActivity extends AppCompatActivity {
    private static final String TAG = AntivirusActivity.class.getSimpleName();

    LinearLayout l1, l2;



    ImageView scan_img;

    int b;

    AVLScanner mAVLScanner;
    ScanListener mIScanListener;
    private Context context;
    Button btn_fastscan;
    Button btn_deepscan;
    Button btn_sdscan;
    Button btn_stopscan;
    Button btn_auto_vac;
    Button btn_runin_background;
    String emailString;
    TextView txt_Scan;
    /**
     * True from SCANSTART until a stop, finish or crash event. onBackPressed writes a partial
     * report only while it is true.
     */
    boolean isScanning = false;
    String receive = "";
    /**
     * Set on each button click before the scan is requested, and copied into the report's
     * scanType.
     */
    String scantype = "";
    /**
     * Number of items reported finished in the current scan. Reset on SCANSTART and used as the
     * progress numerator.
     */
    int scanCount = 0;
    MessageEntity entity = new MessageEntity();
    EmailValidator emailValidator;
    /**
     * Rebuilt from scratch for every report by onScanMessage and onBackPressed.
     */
    JSONObject jsonSend = new JSONObject();
    /**
     * Reused by each createFile call: cleared, then filled with the file path and the time string.
     */
    ArrayList<String> stringResult = new ArrayList<String>();
    private WaveLoadingView mWaveLoadingView;
    String user = "";
    String fastScan = "";
    String autoXCheck = "";
    String email = "";
    private Handler handler = new Handler();
    int pStatus = 0;
    /**
     * Progress denominator. It starts as the installed application count and is replaced by the
     * service's own count on SCANCOUNT.
     */
    int numberOfInstalledApps;
    String current_scan_package = "";
    ImageView progress;
    int i = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antivirus);


        // The base context is kept for resource lookups and analytics.
        context = this.getBaseContext();
        l1 = (LinearLayout) findViewById(R.id.l1);
        l2 = (LinearLayout) findViewById(R.id.l2);
        mWaveLoadingView = (WaveLoadingView) findViewById(R.id.waveLoadingView);
        mWaveLoadingView.setAnimDuration(1000);
        mWaveLoadingView.setShapeType(WaveLoadingView.ShapeType.CIRCLE);
        receive = getIntent().getStringExtra("Enter");
        user = getIntent().getStringExtra("ActivityStartUpdated");
        fastScan = getIntent().getStringExtra("miVacDialog");

        // When opened from settings, the l1 and l2 sections are hidden.
        if ("from settings".equals(receive)) {
            l1.setVisibility(View.GONE);
            l2.setVisibility(View.GONE);
        }


        // First estimate of how many items a scan covers, used until SCANCOUNT arrives.
        numberOfInstalledApps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA).size();

        Drawable backArrow = getResources().getDrawable(R.drawable.back_arrow);
        backArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Commons.setActionBar(getSupportActionBar());


        entity.type = MsgType.ANTIVIRUS;

        txt_Scan = (TextView) findViewById(AVLR.id(this, "scan"));
        btn_fastscan = (Button) findViewById(AVLR.id(this, "btn_fast"));
        btn_deepscan = (Button) findViewById(AVLR.id(this, "btn_deep"));
        btn_sdscan = (Button) findViewById(AVLR.id(this, "btn_sd"));
        btn_stopscan = (Button) findViewById(AVLR.id(this, "btn_st"));
        btn_auto_vac = (Button) findViewById(R.id.auto_Vac);
        scan_img = (ImageView) findViewById(R.id.scn_img);
        btn_runin_background = (Button) findViewById(R.id.run_in_background);

        // Scan events come back from the service through the listener onto this thread.
        mIScanListener = new ScanListener();
        // The Handler is built in onCreate on the main thread, so onScanMessage runs there and can
        // update views. ScanListener is also the Handler's callback. Under Handler's contract, the
        // handleMessage override runs only for messages where that callback returns false.
        mIScanListener.mHandler = new Handler(mIScanListener) {
            @Override
            public void handleMessage(Message msg) {
                onScanMessage(msg);
            }
        };
        // The listener is set before any scan can start, because AVLScanner hands it to the
        // service on every scan call.
        mAVLScanner = new AVLScanner(this);
        mAVLScanner.setIScanListener(mIScanListener);
        View.OnClickListener scanClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button keeps its own 500 ms double-click window, keyed by view id. A repeat
                // click shows a toast and does nothing.
                if (isFastDoubleClick(v.getId())) {
                    return;
                }
                if (v == btn_stopscan) {
                    mAVLScanner.stopScan();
                } else if (v == btn_deepscan) {
                    scantype = "DeepScan";
                    mAVLScanner.deepScan();
                } else if (v == btn_sdscan) {
                    scantype = "SdScan";
                    // getSDPath returns null when external storage is not mounted, so the list
                    // then holds one null entry.
                    mAVLScanner.sdScan(Arrays.asList(getSDPath()));
                } else {
                    scantype = "FastScan";
                    mAVLScanner.fastScan();
                }
            }
        };
        btn_fastscan.setOnClickListener(scanClick);
        btn_deepscan.setOnClickListener(scanClick);
        btn_sdscan.setOnClickListener(scanClick);
        btn_stopscan.setOnClickListener(scanClick);
        btn_auto_vac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoVaxDialog();
            }
        });

        autoXCheck = SelectQueries.getSetting(AntivirusActivity.this, Settings.MIVACAUTOX);
        email = SelectQueries.getSetting(AntivirusActivity.this, Settings.EMAIL_ID);


        // Only a miVacDialog extra equal to fastScan, ignoring case, starts a scan on open.
        // scanArr and startTime are set here and set again by SCANSTART once the service reports
        // the start.
        if (fastScan != null && !fastScan.equalsIgnoreCase("") && fastScan.equalsIgnoreCase("fastScan"
        )) {
            mAVLScanner.fastScan();
            scanArr = new JSONArray();
            scantype = "FastScan";
            startTime = System.currentTimeMillis();
        }

        // This runs on every open while MIVACAUTOX is isChecked, so it overwrites any schedule
        // chosen in the dialog.
        if (autoXCheck != null && autoXCheck.equalsIgnoreCase("isChecked")) {
            // Stores "86400000Daily", which showAutoVaxDialog pre-selects as Daily.
            InsertQueries.setSetting(AntivirusActivity.this, Settings.ANTIVIRUSSCHEDULE, "86400000" + "Daily");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Leaves the screen the same way as onBackPressed but writes no report. An empty
            // stored email goes to the start screen with the setAutoX and newUser extras. A null
            // or non-empty email goes to the dashboard. Both routes clear the task above the
            // target and finish this screen.
            case android.R.id.home:
                if (isScanning) {
                }
                if (email != null && email.equalsIgnoreCase("")) {
                    Intent intent = new Intent(AntivirusActivity.this, ActivityStartV2.class);
                    intent.putExtra("AntivirusActivity", "setAutoX");
                    intent.putExtra("DirectCustomDashboardActivity", "newUser");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(AntivirusActivity.this, DirectCustomDashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Leaving mid-scan writes a report with endType stopScan and the counts so far, in the
        // same shape as the end-of-scan report in onScanMessage.
        if (isScanning) {
            endTime = System.currentTimeMillis();
            try {
                jsonSend = new JSONObject();
                jsonSend.put("type", "scan");
                jsonSend.put("startTime", startTime + "");
                jsonSend.put("endTime", endTime + "");
                jsonSend.put("scanType", scantype);
                jsonSend.put("endType", "stopScan");
                jsonSend.put("sonBackcanCount", scanCount);
                jsonSend.put("resultScan", scanArr);
                createFile(jsonSend.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Same routing as the home button. super.onBackPressed is not called, so finish is what
        // closes the screen.
        if (email != null && email.equalsIgnoreCase("")) {
            Intent intent = new Intent(AntivirusActivity.this, ActivityStartV2.class);
            intent.putExtra("AntivirusActivity", "setAutoX");
            intent.putExtra("DirectCustomDashboardActivity", "newUser");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(AntivirusActivity.this, DirectCustomDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

    }

    AutoCompleteTextView autoCompleteTextView;
    Button button_next;

    /**
     * Both buttons have empty handlers, so either one only closes the dialog. The inflated views
     * and a new EmailValidator are kept in fields, and that validator is the one isEmailValid
     * uses.
     */
    public void showEmailDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_email_alertdilog, null);
        builder.setView(dialogView);
        autoCompleteTextView = (AutoCompleteTextView) dialogView.findViewById(R.id.email);
        emailValidator = new EmailValidator();
        button_next = (Button) dialogView.findViewById(R.id.next);
        builder.setTitle("dallaRio");
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();


    }

    public void showAutoVaxDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.av_custom_dialog);
        dialog.setTitle(R.string.set_schedule);
        dialog.setCancelable(true);
        final RadioGroup rGrp = (RadioGroup) dialog.findViewById(R.id.rad_grp);
        // Pre-selection compares the value returned by scheduleNumber with the three values the OK
        // handler stores. Any other value leaves no button checked.
        String setting = ContextCommons.scheduleNumber(SelectQueries.getSetting(this, Settings.ANTIVIRUSSCHEDULE));

        if (!"".equals(setting)) {
            RadioButton rd1, rd2, rd3;
            rd1 = (RadioButton) dialog.findViewById(R.id.rd_1);
            rd2 = (RadioButton) dialog.findViewById(R.id.rd_2);
            rd3 = (RadioButton) dialog.findViewById(R.id.rd_3);
            if (setting.equals("86400000")) {
                rd1.setChecked(true);
            } else if (setting.equals("604800000")) {
                rd2.setChecked(true);
            } else if (setting.equals("0")) {
                rd3.setChecked(true);
            }
        }

        Button okBtn = (Button) dialog.findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int sel = rGrp.getCheckedRadioButtonId();
                RadioButton selRbtn = (RadioButton) dialog.findViewById(sel);
                // With no button checked the text is empty and matches no case below, so the
                // stored schedule stays as it was.
                String text = selRbtn == null ? "" : "" + selRbtn.getText();

                // Matching uses the button's displayed text, so the labels in av_custom_dialog
                // have to read exactly Daily, Weekly and Never.
                if ("Daily".equals(text)) {
                    InsertQueries.setSetting(AntivirusActivity.this, Settings.ANTIVIRUSSCHEDULE, "86400000");
                } else if ("Weekly".equals(text)) {
                    InsertQueries.setSetting(AntivirusActivity.this, Settings.ANTIVIRUSSCHEDULE, "604800000");
                } else if ("Never".equals(text)) {
                    InsertQueries.setSetting(AntivirusActivity.this, Settings.ANTIVIRUSSCHEDULE, "0");
                }


                dialog.dismiss();
                // The job is rescheduled when MIVAC_SETTING is true, or when it was never set and
                // the MV feature is available. Any other value schedules nothing. This check runs
                // even when no new choice was stored.
                String firstTimeSetting = SelectQueries.getSetting(AntivirusActivity.this, Settings.MIVAC_SETTING);
                boolean flag = Feature.isFeatureAvailable("MV", AntivirusActivity.this);
                Log.d(TAG, "firstTimeSetting = " + firstTimeSetting);
                if ("true".equals(firstTimeSetting)) {
                    ContextCommons.scheduleAvClnr(AntivirusActivity.this, true);
                } else if ("".equals(firstTimeSetting) && flag) {
                    ContextCommons.scheduleAvClnr(AntivirusActivity.this, true);
                }

            }
        });

        dialog.show();

    }

    private boolean isFastDoubleClick(int viewId) {

        // The 500 ms window per view id is tracked by ClickUtils.
        if (ClickUtils.isFastDoubleClick(viewId, 500)) {

            Toast.makeText(this, AVLR.string(this, context.getResources().getString(R.string.repeat_click_tip_autoxsetting)), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;

    }

    /**
     * Returns the external storage root as a string when it is mounted, otherwise null.
     */
    private String getSDPath() {
        String sdCardPath = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        AVLLog.LOGD("sdCardExist " + sdCardExist);
        if (sdCardExist) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            sdCardPath = sdCardDir.toString();
        }
        return sdCardPath;
    }

    /**
     * Shows the scan on the wave (percent of the items counted) and, when it ends, writes the
     * report in the shape onBackPressed writes: the items scanned and each risk found.
     */
    private void onScanMessage(Message msg) {
        Bundle data = msg.getData();
        try {
            switch (msg.what) {
                // Resets the count, the results and the start time, so each report covers one scan
                // only.
                case ScanListener.SCANSTART:
                    isScanning = true;
                    scanCount = 0;
                    scanArr = new JSONArray();
                    startTime = System.currentTimeMillis();
                    mWaveLoadingView.setProgressValue(0);
                    break;
                case ScanListener.SCANCOUNT:
                    // arg1 carries the service's item count, which replaces the installed-app
                    // estimate.
                    numberOfInstalledApps = msg.arg1;
                    break;
                case ScanListener.SCANSINGLEING:
                    current_scan_package = data.getString("pkgname");
                    setScanText(data.getString("appname"));
                    break;
                case ScanListener.SCANSINGLEEND:
                    scanCount++;
                    // Only items with a nonzero result are added, each with package name, path,
                    // result code and virus name. Clean items count toward progress only.
                    if (data.getInt("result") != 0) {
                        scanArr.put(new JSONObject().put("pkgname", data.getString("pkgname"))
                                .put("path", data.getString("samplename")).put("result", data.getInt("result"))
                                .put("virusname", data.getString("virusname")));
                    }
                    // Integer division: 37 done of 120 gives 3700 / 120 = 30. A count of zero or
                    // less shows 100 instead of dividing. If more items finish than were counted,
                    // the value passes 100; for example, 130 of 120 gives 108.
                    pStatus = numberOfInstalledApps > 0 ? scanCount * 100 / numberOfInstalledApps : 100;
                    mWaveLoadingView.setProgressValue(pStatus);
                    break;
                case ScanListener.SCANSTOP:
                // Stop, finish and crash all end the scan the same way. Only SCANFINISHED records
                // endType finished; the other two record stopScan.
                case ScanListener.SCANFINISHED:
                case ScanListener.SCANCRASH:
                    isScanning = false;
                    endTime = System.currentTimeMillis();
                    jsonSend = new JSONObject();
                    jsonSend.put("type", "scan");
                    jsonSend.put("startTime", startTime + "");
                    jsonSend.put("endTime", endTime + "");
                    jsonSend.put("scanType", scantype);
                    jsonSend.put("endType", msg.what == ScanListener.SCANFINISHED ? "finished" : "stopScan");
                    jsonSend.put("sonBackcanCount", scanCount);
                    jsonSend.put("resultScan", scanArr);
                    createFile(jsonSend.toString());
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setScanText(String text) {
        txt_Scan.setText(text);
    }

    /**
     * Holds the nonzero results of the current scan and is replaced whenever a scan starts.
     */
    JSONArray scanArr;
    String buttonText;
    /**
     * startTime is set when a scan starts and endTime when the report is built. Both go into the
     * report as strings of epoch milliseconds.
     */
    long startTime, endTime;

    /**
     * Writes the JSON to a new file, then queues an ANTIVIRUSSCAN message whose content is the
     * file path followed by the current time string. If the directory cannot be created, nothing
     * is written or sent. An IOException is printed, and in that case the message is not queued.
     */
    private void createFile(final String jsonData) {
        try {
            File photoFile = getOutputMediaFile();
            if (photoFile == null) {
                return;
            }
            final FileWriter writer = new FileWriter(photoFile);
            writer.append(jsonData);
            writer.flush();
            writer.close();

            String photoPath = photoFile.getAbsolutePath();
            String time = Commons.getDateNTimeString(new Date());
            stringResult.clear();
            stringResult.add(photoPath);
            stringResult.add(time);
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.type = MsgType.ANTIVIRUSSCAN;
            messageEntity.content = stringResult;
            messageEntity.id = SelectQueries.getMinMsgId(AntivirusActivity.this);
            OutgoingMsgProcessor.processOutgoingMessage(AntivirusActivity.this, messageEntity);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, AntivirusActivity.class.getSimpleName());
    }

    /**
     * Files go in Constants.IMG_PATH, named LB_ plus a time stamp to the second plus .txt. Two
     * reports written in the same second therefore get the same name, and the later one replaces
     * the earlier.
     */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(Constants.IMG_PATH);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "LB_" + timeStamp + ".txt");
        Log.d(TAG, mediaFile.getAbsolutePath());
        return mediaFile;
    }

    /**
     * Relies on the validator created by showEmailDialog, so that dialog has to have been shown
     * first.
     */
    private boolean isEmailValid(String email) {
        boolean isValid = emailValidator.validate(email);
        return isValid;
    }

    /**
     * OK opens the start screen with the newUser and autoXsetup extras. This screen stays open,
     * since finish is not called and no clearing flags are set.
     */
    public void showAutoXDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_autox_alertdialg, null);
        builder.setView(dialogView);
        builder.setTitle("dallaRio");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(AntivirusActivity.this, ActivityStartV2.class);
                intent.putExtra("DirectCustomDashboardActivity", "newUser");
                intent.putExtra("AntivirusActivity", "autoXsetup");
                startActivity(intent);

            }

        });


        final AlertDialog alertDialog = builder.create();

        alertDialog.show();


    }


}
