/*
 * Backs up selected phone data to Google Drive and restores contacts and inbox SMS from it, using
 * chains of asynchronous Drive callbacks. After network, storage and Drive checks and a client
 * connection, continueNextTask runs one task per call: WhatsApp and DCIM folders file by file,
 * contacts and inbox SMS as zips, pruning of three server folders, and finally a JSON summary sent
 * as an outgoing message. The callbacks share state through isCurrentTask, the local and server
 * path queues and the per-source JSON maps. Restore downloads the first matching zips, opens the
 * vCard for import and writes SMS after taking the default SMS role.
 */
package mobi.dallario;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityStartV2;
import mobi.dallario.outgoing.OutgoingMsgProcessor;
import mobi.dallario.utility.BackupHelper;
import mobi.dallario.utility.UnzipInAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own GoogleApiClient connection listener, so onConnected can resume whichever
 * of backup or restore the user tapped before the client was connected, and onConnectionFailed can
 * start the resolution screen that returns through onActivityResult.
 */
public class BackupIntroActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "BackupIntroActivity";
    /**
     * Request code for the prompt that makes this app the default SMS app before restored messages
     * are written; onActivityResult calls insertSms once the role is granted and shows the prompt
     * again otherwise.
     */
    private static final int DEF_SMS_REQ = 1;
    /**
     * Request code for the prompt that hands the default SMS role back to the package saved in
     * defaultSmsApp after restored messages have been inserted.
     */
    private static final int PRE_SMS_REQ = 2;

    /**
     * Source flags: true means that source is still to be backed up in the current run.
     * continueNextTask clears each one as it starts that task, and onResume reloads them from
     * settings; until onResume first runs they all start true.
     */
    private boolean isContact = true;
    private boolean isSms = true;
    private boolean isWhatsApp = true;
    private boolean isPhotoBackup = true;
    /**
     * Prune flags for the WhatsApp Database, Contacts and Sms server folders. They are cleared as
     * each prune task starts and set back to true by onResume, so each run ends with the three
     * prune passes.
     */
    private boolean isWhatsAppDatabaseDelete = true;
    private boolean isContactDelete = true;
    private boolean isSmsDelete = true;
    /**
     * Record which button started a pending connection, so onConnected knows whether to call
     * startBackUp or onSave. They are not cleared after use, so a reconnect after a resolution
     * screen repeats the same action.
     */
    private boolean isBackupClick = false;
    private boolean isRestoreClick = false;
    AlertDialog.Builder alertDialog;
    Context context;
    /**
     * Restored SMS entries parsed from the downloaded JSON file, kept here between the default SMS
     * role prompt and insertSms, which reads them after the prompt returns.
     */
    JSONArray jArr;
    /**
     * Value of the "Enter" intent extra; "from settings" reduces the screen to the backup settings
     * button in onCreate.
     */
    String receive = "";
    /**
     * Per-source summaries read by generateJsonAndSend. The WhatsApp and photo maps count uploaded
     * files per working directory, and the WhatsApp map also holds the total folder size; the
     * contact and SMS maps hold the zip name and its entry count. Each stays null until its task
     * first runs in this instance.
     */
    private JSONObject whatsAppJson, contactJson, photoPathJson, smsJson;
    /**
     * Request code for the Play services resolution screen; a RESULT_OK return reconnects the
     * client.
     */
    private static final int REQUEST_CODE_RESOLUTION = 3;

    /**
     * Set by onConnected and cleared by onConnectionFailed; when true, a tap starts its action at
     * once instead of connecting first.
     */
    private boolean isConnected = false;
    /**
     * Which task the shared callbacks are serving: -1 before any run, 0 WhatsApp upload, 1
     * contacts zip, 2 SMS zip, 3 DCIM upload, 4 to 6 pruning of the WhatsApp Database, Contacts
     * and Sms folders. populateLocalDirectories, validateDirectory, QueryFolderForUploadCallback
     * and FileCreatedResultCallback branch on it.
     */
    private int isCurrentTask = -1;
    /**
     * Paths of the zips last built by generateSmsZipFile and generateContactZipFile; the upload
     * threads read them right after those methods return and delete the files once copied.
     */
    private String smsZipPath, contactZipPath;
    /**
     * Its visibility doubles as a busy flag: nxt refuses a new backup while it is VISIBLE, and
     * checkForDialog hides it when a run ends with a message.
     */
    private LinearLayout progressHolder;
    private Button restore, backup, backupset;
    /**
     * localPaths and serverPaths are index-aligned lists of local directories and their Drive
     * paths. The temp copies are queues consumed from the head, so element 0 is the folder
     * currently being created or uploaded.
     */
    ArrayList<String> localPaths;
    ArrayList<String> tempLocalPaths;
    ArrayList<String> serverPaths;
    ArrayList<String> tempServerPaths;
    private ScrollView scrollView;
    /**
     * Top Drive folder for every backup. Each server path is this prefix, then the stored first
     * name, "'s ", Build.MODEL, then the source subpath, written below as miBkup/FIRST's MODEL/...
     */
    private String rootFolderName = "miBkup/";
    private GoogleApiClient mGoogleApiClient;

    /**
     * Drive folders found for the contacts and SMS tasks, stored by QueryFolderForUploadCallback
     * so the worker threads in driveContactsCallback and driveSmsCallback can create the zip
     * inside them.
     */
    private DriveId contactDriveId, smsDriveId;

    /**
     * Public custom property stamped on every folder and on each contact or SMS zip this screen
     * creates. Drive queries match on it together with the title, so a folder or zip is found
     * again by its full path value without walking the folder tree.
     */
    CustomPropertyKey approvalPropertyKey = new CustomPropertyKey("DallarioKey",
            CustomPropertyKey.PUBLIC);
    private boolean isActivityDestroyed;
    /**
     * Running total for the current backup, reset by startBackUp and grown by the WhatsApp and
     * DCIM folder sizes and each uploaded zip; at the end it is saved as BACKUP_SIZE through
     * Commons.bytes2String.
     */
    private long folderSize = 0;

    private static final String customKey = "DallarioKey";


    /**
     * Finds the views, adapts the layout to the caller and styles the action bar; no Drive work
     * starts until a button is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_intro);
        // After attachBaseContext this base context is the language-wrapped one, so strings loaded
        // through it in later callbacks use the app's chosen language.
        context = getBaseContext();
        restore = (Button) findViewById(R.id.restore);
        backup = (Button) findViewById(R.id.backup);
        backupset = (Button) findViewById(R.id.backup_Sett);
        scrollView = (ScrollView) findViewById(R.id.scroll);

        receive = getIntent().getStringExtra("Enter");
        progressHolder = (LinearLayout) findViewById(R.id.progress_holder);

        // Opened from settings, only the backup settings button stays, stretched to fill the
        // layout.
        if ("from settings".equals(receive)) {
            scrollView.setVisibility(View.GONE);
            backup.setVisibility(View.GONE);
            restore.setVisibility(View.GONE);
            backupset.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // The back arrow is tinted white with SRC_ATOP so it shows on the primary-colored action
        // bar.
        Drawable arrow = getResources().getDrawable(R.drawable.back_arrow);
        arrow.setColorFilter(getResources().getColor(
                android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(arrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.colorPrimary)));

        Commons.setActionBar(getSupportActionBar());
        TextView descrip = (TextView) findViewById(R.id.backup_dscr);
        descrip.setText(Html.fromHtml(getString(R.string.backup_intro)));
        isActivityDestroyed = false;
    }

    /**
     * defaultSmsApp holds the package that had the SMS role before restore took it, so insertSms
     * and onActivityResult can hand the role back; btnText is the tapped button's label, reported
     * to Analytics.
     */
    String defaultSmsApp, btnText;

    /*Get all sub directories from given path
    * and map them to their server paths
    * */

    private void populateLocalDirectories(String parentFilePath, String FileNameToBeRemoveFromPath) {
        // Collects every subdirectory under the parent through BackupHelper and keeps what
        // BackupHelper.filterDirectory returns; the unfiltered copy only feeds that filter.
        localPaths = new ArrayList<>();
        BackupHelper.getSubDirectories(new File(parentFilePath), localPaths);
        tempLocalPaths = new ArrayList<>();
        tempLocalPaths.addAll(localPaths);

        localPaths = BackupHelper.filterDirectory(tempLocalPaths);

        String firstName;
        firstName = SelectQueries.getSetting(BackupIntroActivity.this,
                Settings.FIRST_NAME);
        String phoneModel = Build.MODEL;

        // An empty result, or a parent with no kept subdirectories, skips this source and starts
        // the next task.
        if (localPaths.size() > 0) {
            serverPaths = new ArrayList<>();
            for (String e : localPaths) {
                // Cuts each local path at the marker and prefixes the device folder, e.g.
                // <storage>/WhatsApp/Media/Images with marker /WhatsApp/ keeps
                // /WhatsApp/Media/Images and becomes miBkup/FIRST's MODEL/WhatsApp/Media/Images.
                e = rootFolderName + firstName + "'s " + phoneModel + e.substring(e.indexOf(FileNameToBeRemoveFromPath), e.length());
                serverPaths.add(e);
            }
            tempServerPaths = new ArrayList<>();
            tempServerPaths.addAll(serverPaths);
            // The local queue is rebuilt here so it stays aligned, entry for entry, with the
            // freshly built server queue.
            tempLocalPaths = new ArrayList<>();
            tempLocalPaths.addAll(localPaths);
            if (tempServerPaths.size() > 0) {

                // Fresh per-run map for WhatsApp: each local directory's working-directory key
                // starts at 0 and FileCreatedResultCallback adds one per uploaded file; the map
                // also records the size of the whole WhatsApp folder.
                if(isCurrentTask == 0){
                    whatsAppJson = new JSONObject();
                    String whatsAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/";
                    Log.d(TAG,"whatsAppPath = "+whatsAppPath);
                    try {
                        whatsAppJson.put("whatsAppFolderSize", Commons.folderSize(new File(whatsAppPath)));

                        Log.d(TAG,"whatsAppFolderSize = "+Commons.folderSize(new File(whatsAppPath)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    for (String locPath : localPaths) {
                        try {
                            whatsAppJson.put(BackupHelper.getFileWorkingDirectory(locPath,"WhatsApp"), 0);
                            Log.d(TAG,"locationPath = "+locPath);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if(isCurrentTask == 3){
                    // The DCIM map works the same way, keyed by each directory's working directory
                    // relative to DCIM, without a folder size entry.
                    photoPathJson = new JSONObject();
                    for(String locPath : localPaths){
                        try {
                            photoPathJson.put(BackupHelper.getFileWorkingDirectory(locPath,"DCIM"),0);

                            Log.d(TAG,"locationPath = "+locPath);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Starts creating the Drive folders for the first server path; once it exists,
                // validateDirectory drops it and walks the remaining paths one by one.
                createPath(BackupHelper.getMetaDataValue(tempServerPaths.get(0)));
            } else {
                continueNextTask();
            }
        } else {
            continueNextTask();
        }
    }

    /**
     * Offers to install the Drive app: Yes opens its store page through the market scheme and
     * falls back to the web store page when no app handles that scheme; No just dismisses.
     */
    private void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.googleDrive_missing)
                .setMessage(R.string.google_drive_app_is_not_installed)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.apps.docs")));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.docs")));
                                }
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();

    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * case that returns false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Click handler shared by the backup, restore and backup settings buttons. The network check
     * runs first for every tap, but only the backup branch reads its result; all three branches
     * require the Drive app, otherwise the install dialog appears.
     */
    public void nxt(View arg0) {
        boolean isGoogleInstalled = isPackageInstalled("com.google.android.apps.docs", getPackageManager());
        String backUpMedia = "";

        // The network preference defaults to "wifi" on first use and is saved, so later taps and
        // the summary JSON read the same value.
        backUpMedia = SelectQueries.getSetting(BackupIntroActivity.this,
                Settings.IS_BACKUP_THROUGH);
        if ("".equals(backUpMedia)) {
            InsertQueries.setSetting(BackupIntroActivity.this, Settings.IS_BACKUP_THROUGH, "wifi");
            backUpMedia = "wifi";
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean canBackup = false;
        // "both" allows Wi-Fi or mobile data, "wifi" only Wi-Fi, "data" only mobile; any other
        // stored value leaves canBackup false and the tap ends with a toast.
        if ("both".equals(backUpMedia)) {
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            boolean isMobileConn = false;
            if (mMobile != null) {
                if (mMobile.isConnected()) {
                    isMobileConn = true;
                }
            }
            if (wifi.isConnected()) {
                canBackup = true;
            } else if (isMobileConn) {
                canBackup = true;
            }
        } else if ("wifi".equals(backUpMedia)) {
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi.isConnected()) {
                canBackup = true;
            }
        } else if ("data".equals(backUpMedia)) {
            NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobile != null) {
                if (mMobile.isConnected()) {
                    canBackup = true;
                }
            }
        }

        if (isGoogleInstalled) {
            switch (arg0.getId()) {
                case R.id.backup:
                    btnText = backup.getText().toString();
                    Analytics.buttonEvent(BackupIntroActivity.class.getSimpleName(), btnText);

                    // A visible progress holder means a backup or restore is still running, so a
                    // second run is refused.
                    if (progressHolder.getVisibility() == View.VISIBLE) {
                        Toast.makeText(BackupIntroActivity.this, R.string.please_connect_to_wifi_or_data_and_change_backup, Toast.LENGTH_LONG).show();
                    } else if (isPhotoBackup && !BackupHelper.externalStorageAvailable()) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(BackupIntroActivity.this).create();
                        alertDialog.setMessage(context.getResources().getString(R.string.please_uncheck_photo_backUp));

                        alertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder alretDialogBuilder = new AlertDialog.Builder(this);
                        AlertDialog allertDialog = alretDialogBuilder.create();
                        allertDialog.setMessage(getString(R.string.stor_per));
                        allertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
                        });

                        allertDialog.show();
                    } else if (canBackup) {
                        if (isGoogleInstalled) {
                            // Already connected: the backup starts at once. Otherwise the choice
                            // is remembered and the client connects, and onConnected calls
                            // startBackUp.
                            if (isConnected) {
                                startBackUp();
                            } else {
                                isBackupClick = true;
                                isRestoreClick = false;
                                // The client is built once per activity and reused by later taps.
                                // When a Google account email is stored the client is bound to it;
                                // both variants add the Drive API with the file scope and this
                                // activity as listener.
                                if (mGoogleApiClient == null) {
                                    String emailId = SelectQueries.getSetting(BackupIntroActivity.this,
                                            Settings.GOOGLE_EMAIL);
                                    if ("".equals(emailId)) {
                                        mGoogleApiClient = new GoogleApiClient.Builder(this)
                                                .addApi(Drive.API)
                                                .addScope(Drive.SCOPE_FILE)
                                                .addConnectionCallbacks(this)
                                                .addOnConnectionFailedListener(this)
                                                .build();
                                    } else {
                                        mGoogleApiClient = new GoogleApiClient.Builder(this)
                                                .addApi(Drive.API)
                                                .addScope(Drive.SCOPE_FILE)
                                                .addConnectionCallbacks(this)
                                                .addOnConnectionFailedListener(this)
                                                .setAccountName(emailId)
                                                .build();
                                    }
                                }
                                mGoogleApiClient.connect();
                            }
                        } else {
                            showAlertDialog();
                        }
                    } else {
                        Toast.makeText(BackupIntroActivity.this, R.string.please_connect_to_wifi_or_data_and_change_backup, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Restore checks storage permission and the Drive connection but not the network
                // preference or the busy flag.
                case R.id.restore:
                    btnText = restore.getText().toString();
                    Analytics.buttonEvent(BackupIntroActivity.class.getSimpleName(), btnText);

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder allertDialogBuilder = new AlertDialog.Builder(this);
                        AlertDialog allertDialog = allertDialogBuilder.create();
                        allertDialog.setMessage(getString(R.string.stor_per));
                        allertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
                        });

                        allertDialog.show();
                    } else {
                        // When connected, onSave starts the Drive searches directly; otherwise
                        // onConnected calls it after the connection succeeds.
                        if (isConnected) {
                            onSave();
                        } else {
                            isBackupClick = false;
                            isRestoreClick = true;
                            if (mGoogleApiClient == null) {
                                String emailId = SelectQueries.getSetting(BackupIntroActivity.this,
                                        Settings.GOOGLE_EMAIL);
                                if ("".equals(emailId)) {
                                    mGoogleApiClient = new GoogleApiClient.Builder(this)
                                            .addApi(Drive.API)
                                            .addScope(Drive.SCOPE_FILE)
                                            .addConnectionCallbacks(this)
                                            .addOnConnectionFailedListener(this)
                                            .build();
                                } else {
                                    mGoogleApiClient = new GoogleApiClient.Builder(this)
                                            .addApi(Drive.API)
                                            .addScope(Drive.SCOPE_FILE)
                                            .addConnectionCallbacks(this)
                                            .addOnConnectionFailedListener(this)
                                            .setAccountName(emailId)
                                            .build();
                                }
                            }
                            mGoogleApiClient.connect();
                        }
                    }
                    break;

                case R.id.backup_Sett:
                    btnText = backupset.getText().toString();
                    Analytics.buttonEvent(BackupIntroActivity.class.getSimpleName(), btnText);
                    // Backup settings require a signed-in account: with no stored email the
                    // sign-up flow opens, flagged as a new user, otherwise the Drive settings
                    // screen opens.
                    String emailId = SelectQueries.getSetting(BackupIntroActivity.this, Settings.EMAIL_ID);
                    if (emailId.equals("")) {
                        Intent signUpIntent = new Intent(BackupIntroActivity.this,
                                ActivityStartV2.class);
                        signUpIntent.putExtra("DirectCustomDashboardActivity", "newUser");
                        startActivity(signUpIntent);
                    } else {
                        startActivity(new Intent(this, GoogleDriveActivity.class));
                    }

                    break;
            }
        } else {
            showAlertDialog();
        }

    }

    /*    Initiates back up*/

    private void startBackUp() {
        // With every source turned off nothing runs; otherwise the progress holder marks the run
        // busy and folderSize restarts at zero before the first task.
        if (!isSms && !isContact && !isWhatsApp && !isPhotoBackup) {
            Toast.makeText(BackupIntroActivity.this, R.string.nothing_to_backup_please_first_select_contacts, Toast.LENGTH_LONG).show();
        } else {
            progressHolder.setVisibility(View.VISIBLE);
            folderSize = 0;
            continueNextTask();
        }
    }

    /*Upload files to drive
    * @Param localPath of file
    * @Param folder where files will upload
    * */

    private void uploadFiles(String localPath, final DriveFolder localDriveFolder) {
        // Considers only non-empty regular files directly in this directory, sorted by
        // BackupHelper.sortFileByDate; subdirectories are separate entries in the path queues. The
        // Drive folder's children are then listed so ListChildrenCallback can skip files already
        // uploaded.
        File file = new File(localPath);
        if (file.isDirectory()) {
            File[] file_array = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isFile() && pathname.length() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            file_array = BackupHelper.sortFileByDate(file_array);
            localDriveFolder.listChildren(mGoogleApiClient).setResultCallback(new ListChildrenCallback(file_array, localDriveFolder));
        }
    }

    private void validateUploadFiles() {
        // Moves to the next directory pair: both queues drop their head together so local and
        // server entries stay aligned. When only the last pair remains the source is finished and
        // the next task starts.
        if (tempServerPaths.size() > 1) {
            tempServerPaths.remove(0);
            tempLocalPaths.remove(0);
            // The folder is looked up by the dash form of its path, e.g. miBkup/FIRST's
            // MODEL/WhatsApp/Media becomes miBkup-FIRST's MODEL-WhatsApp-Media, which has to equal
            // the custom property value stored when the folder was created.
            String serverPath = tempServerPaths.get(0).replaceAll("/", "-");
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(serverPath)))
                    .addFilter(Filters.eq(approvalPropertyKey, serverPath))
                    .build();
            Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
        } else {
            Log.d(TAG, "inside validateUploadFiles: task completed");
            continueNextTask();
        }
    }

    /*Start next task
    * Manage Whatsapp
    * Contact
    * SMS
    * Photo etc
    * */
    private void continueNextTask() {

        // Runs at most one task per call, in the order of the branches below. Each branch clears
        // its flag before starting asynchronous work, so the callback that later calls this method
        // again falls through to the next branch.
        String phoneModel = Build.MODEL;
        String firstName = SelectQueries.getSetting(
                BackupIntroActivity.this, Settings.FIRST_NAME);

        // WhatsApp folder: its size is added to the run total before populateLocalDirectories
        // builds the queues and starts folder creation.
        if(isWhatsApp){
            Log.d(TAG,"inside continueNextTask: begin whats app task");
            isWhatsApp = false;
            isCurrentTask = 0;
            String whatsAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/";
            folderSize += Commons.folderSize(new File(whatsAppPath));
            populateLocalDirectories(whatsAppPath,"/WhatsApp/");
        }
        else if (isContact) {
            isContact = false;
            Log.d(TAG, "inside continueNextTask: begin Contact task");
            isCurrentTask = 1;
            // Contacts and SMS each use one server path, so both queues hold a single entry and
            // validateDirectory goes straight to the upload query once the folder exists.
            tempServerPaths = new ArrayList<>();
            serverPaths = new ArrayList<>();
            tempServerPaths.add(rootFolderName + firstName + "'s " + phoneModel + "/Contacts");
            serverPaths.add(rootFolderName + firstName + "'s " + phoneModel + "/Contacts");
            createPath(BackupHelper.getMetaDataValue(tempServerPaths.get(0)));
        }
        else if (isSms) {
            Log.d(TAG, "inside continueNextTask: begin sms task");
            isSms = false;
            isCurrentTask = 2;
            tempServerPaths = new ArrayList<>();
            serverPaths = new ArrayList<>();
            tempServerPaths.add(rootFolderName + firstName + "'s " + phoneModel + "/Sms");
            serverPaths.add(rootFolderName + firstName + "'s " + phoneModel + "/Sms");
            createPath(BackupHelper.getMetaDataValue(tempServerPaths.get(0)));
        }
        else if (isPhotoBackup) {
            Log.d(TAG, "inside continueNextTask: begin photo task");
            isPhotoBackup = false;
            isCurrentTask = 3;
            // Photos come from the public DCIM directory; paths are cut at /DCIM/ as WhatsApp
            // paths are cut at /WhatsApp/.
            File DCIMFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            String folderLocalPath = DCIMFolder.getAbsolutePath();
            folderSize += Commons.folderSize(DCIMFolder);
            populateLocalDirectories(folderLocalPath, "/DCIM/");

            Log.d(TAG, "DCIM folder="+DCIMFolder);
        }
        
        else if (isWhatsAppDatabaseDelete) {
            /* Manage whatsApp Delete on Next backup
            Search on server for deleting whatsApp Files from server on next backuup*/
            Log.d(TAG,"inside validateUploadFiles: WhatsAppDelete completed");
            isWhatsAppDatabaseDelete = false;
            isCurrentTask = 4;

            // Prune tasks reuse QueryFolderForUploadCallback: isCurrentTask 4 to 6 makes it list
            // the folder for ListChildrenDeleteCallback instead of uploading. A folder that does
            // not exist simply moves on to the next task.
            String serverPath = (rootFolderName + firstName + "'s " + phoneModel + "/WhatsApp/Database");
            serverPath = serverPath.replaceAll("/", "-");

            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(serverPath)))
                    .addFilter(Filters.eq(approvalPropertyKey, serverPath))
                    .build();
            Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
        }else if(isContactDelete){
            /* Manage Contact Delete On Next Backup
            *  Search on server for deleting contact from server on backup
            * */
            Log.d(TAG,"inside validateUploadFiles: ContactDelete completed");
            // Same lookup for the Contacts folder, whose zips carry the undashed path as property
            // while the folder itself carries the dash form.
            isContactDelete = false;
            isCurrentTask = 5;
            String serverPath = (rootFolderName+firstName+"'s "+phoneModel+"/Contacts");
            serverPath = serverPath.replaceAll("/","-");

            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(serverPath)))
                    .addFilter(Filters.eq(approvalPropertyKey, serverPath))
                    .build();
            Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
        }else if(isSmsDelete){
            /* Manage SMS Delete On Next Backup
            *  Search on server for deleting sms from server on backup
            * */
            Log.d(TAG,"inside validateUploadFiles: Sms Delete completed");
            // Same lookup for the Sms folder; after this branch only the final summary step
            // remains.
            isSmsDelete = false;
            isCurrentTask = 6;
            String serverPath = (rootFolderName+firstName+"'s "+phoneModel+"/Sms");
            serverPath = serverPath.replaceAll("/","-");

            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(serverPath)))
                    .addFilter(Filters.eq(approvalPropertyKey, serverPath))
                    .build();
            Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
        }
        else {
            // Every flag is now false: the run is finished for this activity instance until
            // onResume re-arms the flags.
            Log.d(TAG,"inside continueNextTask: photos all task completed");
            // The formatted size is stored only when the run total exceeds 5.
            if (folderSize > 5)
                InsertQueries.setSetting(BackupIntroActivity.this, Settings.BACKUP_SIZE, (Commons.bytes2String(folderSize)));

            // The summary is written and queued as a message, then the run time is saved in
            // milliseconds as BACKUPRUNTIME.
            generateJsonAndSend();
            Calendar cal = Calendar.getInstance();
            InsertQueries.setSetting(this, Settings.BACKUPRUNTIME, ""+cal.getTimeInMillis());

            // After 2 s, onResume reloads the source flags from settings and re-arms the prune
            // flags, so the next tap on backup runs the same selection. This is skipped once
            // onDestroy has run.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isActivityDestroyed) {
                        onResume();
                        checkForDialog(context.getResources().getString(R.string.backup_completed_successfully));
                    }
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only in onCreate. After destroy, the completion message and flag reload in
        // continueNextTask are skipped for the rest of this instance.
        isActivityDestroyed = true;
        super.onDestroy();
    }

    /*Generate the json of backuped objects*/

    private void generateJsonAndSend(){

        // Builds the summary from whichever per-source maps exist, plus the Google account, the
        // network preference and the backup time in whole seconds, e.g. 12345678 ms gives "12345".
        JSONObject obj = new JSONObject();
        try {
            if(whatsAppJson!=null){
                obj.put("whatsAppJson",whatsAppJson);
                Log.d(TAG,"whatsAppJson = "+whatsAppJson);
            }
            if(contactJson!=null){
                obj.put("contactJson",contactJson);
                Log.d(TAG,"contactJson = "+contactJson);
            }
            if(smsJson!=null){
                obj.put("smsJson",smsJson);
                Log.d(TAG,"smsJson = "+smsJson);
            }
            if(photoPathJson!=null){
                obj.put("photoPathJson",photoPathJson);
                Log.d(TAG,"photoPathJson = "+photoPathJson);
            }
            String GoogleEmailId = SelectQueries.getSetting(BackupIntroActivity.this, Settings.GOOGLE_EMAIL);

            obj.put("GoogleEmailId",GoogleEmailId);

            obj.put("IsBackupThrough",SelectQueries.getSetting(BackupIntroActivity.this, Settings.IS_BACKUP_THROUGH));

            obj.put("BackupTime", "" + (System.currentTimeMillis() / 1000));

        } catch (JSONException e) {
            // A JSON failure is only logged, so whatever was already put into the object is still
            // written out below.
            e.printStackTrace();
        }

        // The summary goes to a timestamped text file; its absolute path and a formatted date-time
        // string form the content of a BACKUP_SUMMARY message, whose id comes from
        // SelectQueries.getMinMsgId, handed to OutgoingMsgProcessor.
        try {
            File localPath = getOutputMediaFile();

            FileWriter file = new FileWriter(localPath);
            file.append(obj.toString());
            file.flush();
            file.close();
            String usrPrflPath = localPath.getAbsolutePath();
            String dateNTimeString = Commons.getDateNTimeString(new Date());

            ArrayList<String> data = new ArrayList<>();
            data.clear();
            data.add(usrPrflPath);
            data.add(dateNTimeString);
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.type = MsgType.BACKUP_SUMMARY;
            messageEntity.content = data;
            messageEntity.id = SelectQueries.getMinMsgId(this);
            OutgoingMsgProcessor.processOutgoingMessage(this,messageEntity);
        }catch (IOException e){
            e.printStackTrace();
        }
    }
    /* Get Storage path to save Json file */
    private File getOutputMediaFile() {
        // Creates the IMG_PATH directory when missing and returns null if that fails; otherwise
        // returns a file not yet created on disk.
        File mediaStorageDir = new File(Constants.IMG_PATH);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The name is LB_ plus a yyyyMMdd_HHmmss local-time stamp and .txt, so two calls within
        // the same second yield the same name and the later write replaces the earlier file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "LB_" + timeStamp + ".txt");
        Log.d(TAG, mediaFile.getAbsolutePath());
        return mediaFile;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen language before the activity uses it, so
        // resources and the stored context field resolve in that language.
        String lang = Commons.getLang(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));

    }

    @Override
    protected void onResume() {
        // Reloads the four source flags from settings: "true" enables, any other non-empty value
        // disables, and an empty setting is saved as "false" while the field keeps its current
        // value. continueNextTask also calls this method 2 s after a run, so the next tap repeats
        // the same selection.
        try {
            super.onResume();
            Analytics.analyticsData(context, BackupIntroActivity.class.getSimpleName());
            String contactResult =  SelectQueries.getSetting(BackupIntroActivity.this, Settings.IS_CONTACT_BACKUP);
            String smsResult = SelectQueries.getSetting(BackupIntroActivity.this, Settings.IS_SMS_BACKUP);
            String whatsAppResult = SelectQueries.getSetting(BackupIntroActivity.this, Settings.IS_WHATSAPP_BACKUP);
            String photoResult = SelectQueries.getSetting(BackupIntroActivity.this, Settings.IS_PHOTO_BACKUP);
            Log.d(TAG, "con res=" + contactResult + " sms res= " + smsResult + " whatsApp res= " + whatsAppResult);

            if("".equals(contactResult)) {
                InsertQueries.setSetting(BackupIntroActivity.this, Settings.IS_CONTACT_BACKUP,"false");
            }else if("true".equals(contactResult)){
                isContact = true;
            }else {
                isContact = false;
            }

            if("".equals(smsResult)) {
                InsertQueries.setSetting(BackupIntroActivity.this, Settings.IS_SMS_BACKUP,"false");
            }else if("true".equals(smsResult)){
                isSms = true;
            }else {
                isSms = false;
            }

            if("".equals(whatsAppResult)) {
                InsertQueries.setSetting(BackupIntroActivity.this, Settings.IS_WHATSAPP_BACKUP,"false");
            }else if("true".equals(whatsAppResult)){
                isWhatsApp = true;
            }else {
                isWhatsApp = false;
            }

            if("".equals(photoResult)) {
                InsertQueries.setSetting(BackupIntroActivity.this, Settings.IS_PHOTO_BACKUP,"false");
            }else if("true".equals(photoResult)){
                isPhotoBackup = true;
            }else {
                isPhotoBackup = false;
            }

            // Re-armed here so every backup run started after this point also prunes the three
            // server folders.
            isWhatsAppDatabaseDelete = true;
            isContactDelete = true;
            isSmsDelete = true;
        }catch (Exception e){
            e.printStackTrace();
        }
        if (progressHolder.getVisibility() == View.GONE){
            SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Whenever the window loses focus, ACTION_CLOSE_SYSTEM_DIALOGS is broadcast, which asks
        // the system to close its dialogs such as the notification shade.
        super.onWindowFocusChanged(hasFocus);
        Log.e("Focus debug", "Focus changed !");

        if(!hasFocus) {
            Log.e("Focus debug", "Lost focus !");
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only broadcasts the close-system-dialogs intent and does not call super, so the
        // activity stays open; leaving goes through the home button handled in
        // onOptionsItemSelected.
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(closeDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the activity; Drive callbacks already in flight are not
        // cancelled, and the delayed completion step checks isActivityDestroyed.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /*Create path
    * Looks up the first folder of the path on drive, creating missing ones
    * */

    private void createPath( String[] driveFolders) {
        // Looks up the first level by title (the name BackupHelper.getNameFromPath takes from the
        // value) and by the custom property holding the whole value; the query is not limited to
        // any parent folder. The callback starts with no parent, so a missing first level is
        // created in the Drive root.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(driveFolders[0])))
                .addFilter(Filters.eq(approvalPropertyKey, driveFolders[0]))
                .build();
        Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderResultCallback(driveFolders, null));
    }

    private void validateDirectory() {
        // More than one entry left means the current path's folders are done and the next path
        // must be created; the head is dropped before createPath runs.
        if (tempServerPaths.size() > 1) { // entire directory structure yet to create
            tempServerPaths.remove(0);
            createPath(BackupHelper.getMetaDataValue(tempServerPaths.get(0)));
        } else {
            // All paths exist. For WhatsApp and DCIM the server queue is refilled from
            // serverPaths, since folder creation consumed it, while tempLocalPaths still holds
            // every local path in the same order; uploading then starts with the first folder.
            if(isCurrentTask == 0 || isCurrentTask == 3){
                tempServerPaths = new ArrayList<>();
                tempServerPaths.addAll(serverPaths);
                String serverPath = tempServerPaths.get(0);
                serverPath = serverPath.replaceAll("/", "-");

                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(serverPath)))
                        .addFilter(Filters.eq(approvalPropertyKey, serverPath))
                        .build();
                Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
            }
            else if(isCurrentTask == 1){
                // Contacts and SMS have one folder each; QueryFolderForUploadCallback creates the
                // zip inside it.
                String serverPath = serverPaths.get(0);
                serverPath = serverPath.replaceAll("/","-");
                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(serverPath)))
                        .addFilter(Filters.eq(approvalPropertyKey, serverPath))
                        .build();
                Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
            }
            else if(isCurrentTask == 2){
                String serverPath = serverPaths.get(0);
                serverPath = serverPath.replaceAll("/", "-");

                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(serverPath)))
                        .addFilter(Filters.eq(approvalPropertyKey, serverPath))
                        .build();
                Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
            }
        }
    }

    /* Generate contact backUp file .zip file
    *  Get file path
    * */

    private int generateContactZipFile(){

        // Writes one vCard per row of the phone-number table into a millisecond-stamped .vcf in
        // Constants.fldr, zips it into contactZipPath and deletes the .vcf. The return value is
        // the number of phone rows, or 0 when there are none, in which case no zip is made.
        String contactPath = (Constants.fldr +"/"+System.currentTimeMillis()+".vcf");
        Log.d(TAG,"contactPath = "+contactPath);
        File contactFile = new File(contactPath);
        FileOutputStream fos = null;
        int totalContacts = 0;

        try {
            if (!contactFile.exists()) {
                contactFile.createNewFile();
            }
            fos = new FileOutputStream(contactFile, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each row of this table is one phone number, so the loop runs once per number and reads
        // the contact's lookup key from it.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        int contactCounter = 0;
        if (cursor.moveToFirst()) {
            for (contactCounter = 0; contactCounter < cursor.getCount(); contactCounter++) {

                // The lookup key is appended to the vCard URI to address that contact's vCard; a
                // failure on one row is logged and the loop moves on to the next row.
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                AssetFileDescriptor fd = null;
                FileInputStream fis = null;
                try {
                    fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                    FileDescriptor fileDescriptor = fd.getFileDescriptor();
                    fis = new FileInputStream(fileDescriptor);
                    // The vCard asset is read until the end of the stream, since its declared
                    // length is often unknown.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    Commons.copy(fis, bos);
                    String vcard = new String(bos.toByteArray());
                    fos.write(vcard.getBytes());
                    Log.d("Vcard", vcard);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null) fis.close();
                        if (fd != null) fd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                cursor.moveToNext();
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The zip name takes a new millisecond stamp after the vCard loop, so it differs from
            // the .vcf name and the .vcf can be deleted after zipping.
            contactZipPath = (Constants.fldr +"/"+System.currentTimeMillis()+".zip");
            Log.d(TAG, "contactZipPath = " + contactZipPath);
            Commons.zip(contactPath, contactZipPath);

            if (contactFile.exists()) {
                contactFile.delete();
            }

            totalContacts = cursor.getCount();
            cursor.close();
            return totalContacts;
        }
        else {
            cursor.close();
            return totalContacts;
        }
    }

    /* Generate inbox messagenbackUp file .zip file
       Get file path
    * */

    private int generateSmsZipFile(){
        // Exports the SMS inbox as a JSON array into a millisecond-stamped .json, zips it into
        // smsZipPath and deletes the .json. It returns the number of inbox rows, or 0 for an empty
        // inbox, in which case no zip is made.
        String smsPath = (Constants.fldr +"/"+System.currentTimeMillis()+".json");
        Log.d(TAG,"smsPath = "+smsPath);

        File smsFile = new File(smsPath);
        FileOutputStream fos = null;

        try {
            if (!smsFile.exists()) {
                smsFile.createNewFile();
            }
            fos = new FileOutputStream(smsFile, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cursor cur = getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        JSONArray jsonArray = new JSONArray();

        if (cur.moveToFirst()) {
            do {
                JSONObject jsonObject = new JSONObject();
                String msgData = "";
                // Only the address, person, date, date_sent and body columns are kept, and each
                // only when non-null; a row with a null body adds no entry.
                for(int idx=0; idx<cur.getColumnCount(); idx++)
                {
                    msgData = " " + cur.getColumnName(idx) + ":" + cur.getString(idx);

                    try {
                        if(cur.getColumnName(idx).equalsIgnoreCase("address") && cur.getString(idx)!=null ){
                            jsonObject.put("address",cur.getString(idx));
                        }
                        else if(cur.getColumnName(idx).equalsIgnoreCase("person") && cur.getString(idx)!=null){
                            jsonObject.put("person",cur.getString(idx));
                        }
                        else if(cur.getColumnName(idx).equalsIgnoreCase("date") && cur.getString(idx)!=null){
                            jsonObject.put("date",cur.getString(idx));
                        }
                        else if(cur.getColumnName(idx).equalsIgnoreCase("date_sent") && cur.getString(idx)!=null){
                            jsonObject.put("date_sent",cur.getString(idx));
                        }
                        else if(cur.getColumnName(idx).equalsIgnoreCase("body") && cur.getString(idx)!=null){
                            jsonObject.put("body",cur.getString(idx));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The object is added as soon as it holds a body and a fresh one is started,
                    // so kept columns the cursor lists after body land in that fresh object, which
                    // is added only if it also gets a body.
                    if(!("error".equals(jsonObject.optString("body","error")))) {
                        jsonArray.put(jsonObject);
                        jsonObject = new JSONObject();
                    }
                }
                Log.d(TAG, "Msg data=" + msgData);
            } while (cur.moveToNext());

            try {
                fos.write(jsonArray.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }finally {

                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // As with contacts, a new millisecond stamp keeps the zip name apart from the .json
            // name.
            smsZipPath = (Constants.fldr +"/"+System.currentTimeMillis()+".zip");
            Log.d(TAG,"smsZipPath = "+smsZipPath);
            Commons.zip(smsPath, smsZipPath);

            if (smsFile.exists()) {
                smsFile.delete();
            }
            int count = cur.getCount();
            cur.close();
            return count;
        }else {
            cur.close();
            return 0;
        }
    }

    public void onSave() {
        // Restore searches Drive for files whose custom property equals this device's Contacts
        // path, which the uploaded contact zip carries, and opens the first match read-only. The
        // SMS search below runs at the same time and independently.
        progressHolder.setVisibility(View.VISIBLE);
        String phoneModel = Build.MODEL;
        String firstName = SelectQueries.getSetting(BackupIntroActivity.this, Settings.FIRST_NAME);
        Query query = new Query.Builder()
                .addFilter(Filters.eq(approvalPropertyKey, rootFolderName + firstName + "'s " + phoneModel + "/Contacts"))
                .build();

        Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                if (metadataBufferResult.getStatus().isSuccess()) {
                    Log.d(TAG, "dallario folder found while saving");
                    MetadataBuffer metaBuffer = metadataBufferResult.getMetadataBuffer();
                    if (metaBuffer != null && metaBuffer.getCount() > 0) {
                        DriveId driveId = metaBuffer.get(0).getDriveId();
                        driveId.asDriveFile()
                                .open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
                                .setResultCallback(saveContactResultCallback);

                    } else {
                        // No contact backup: after 2 s the progress holder is hidden and a
                        // not-found message shown.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkForDialog(context.getResources().getString(R.string.sorry_no_restore_files_found));
                            }
                        }, 2000);
                    }
                } else {
                    // A failed search hides the progress holder at once with the same not-found
                    // message.
                    Log.d(TAG, "No dallario folder found while saving");
                    progressHolder.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.sorry_no_restore_files_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        // SMS restore: the first zip tagged with this device's Sms path goes to saveSmsResultCallback.
        Query smsQuery = new Query.Builder()
                .addFilter(Filters.eq(approvalPropertyKey, rootFolderName + firstName + "'s " + phoneModel + "/Sms"))
                .build();
        Drive.DriveApi.query(mGoogleApiClient, smsQuery).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                MetadataBuffer metaBuffer = metadataBufferResult.getMetadataBuffer();
                // A failed or empty SMS search ends silently; the contacts path alone decides the
                // messages the user sees.
                if (metadataBufferResult.getStatus().isSuccess() && metaBuffer != null && metaBuffer.getCount() > 0) {
                    metaBuffer.get(0).getDriveId().asDriveFile()
                            .open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
                            .setResultCallback(saveSmsResultCallback);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After insertSms asks to hand the role back: on API 19 success means this app is no
        // longer default, on 21 and up the prompt returned RESULT_OK. Otherwise the prompt is
        // shown again until the role is returned.
        if (requestCode == PRE_SMS_REQ) {
            if ((Build.VERSION.SDK_INT == 19 && !isDefaultSmsApp(BackupIntroActivity.this))
                    || (Build.VERSION.SDK_INT >= 21 && resultCode == RESULT_OK)) {
            } else {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
                startActivityForResult(intent, PRE_SMS_REQ);
            }
        } else if (requestCode == DEF_SMS_REQ) {
            // Writes to the SMS provider need the default SMS role, so the prompt repeats until it
            // is granted; once granted, the progress holder shows while messages are inserted.
            if ((Build.VERSION.SDK_INT == 19 && isDefaultSmsApp(BackupIntroActivity.this))
                    || (Build.VERSION.SDK_INT >= 21 && resultCode == RESULT_OK)) {
                progressHolder.setVisibility(View.VISIBLE);
                insertSms();
            } else {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivityForResult(intent, DEF_SMS_REQ);
            }
        } else if (requestCode == REQUEST_CODE_RESOLUTION) {
            // A cancelled resolution leaves the client disconnected; the next tap connects again.
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Compares the package chosen as the system default SMS app with this one;
     * Telephony.Sms.getDefaultSmsPackage exists from KitKat, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Ends a run for the user: hides the progress holder, which also lets nxt start another
     * backup, and shows the message as a long toast.
     */
    private void checkForDialog(String producedString) {
        progressHolder.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), producedString, Toast.LENGTH_LONG).show();

    }

    /**
     * Writes each restored entry into the inbox as read, substituting fixed values or the current
     * time for a missing field. A malformed entry stops the loop, and the entries before it stay
     * inserted.
     */
    public void insertSms() {
        try {
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jsonObject = jArr.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(Telephony.TextBasedSmsColumns.ADDRESS, jsonObject.optString("address", "+910000000000"));
                values.put(Telephony.TextBasedSmsColumns.BODY, jsonObject.optString("body", "Empty Message"));
                values.put(Telephony.TextBasedSmsColumns.DATE, jsonObject.optLong("date", System.currentTimeMillis()));
                values.put(Telephony.TextBasedSmsColumns.READ, true);
                getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressHolder.setVisibility(View.GONE);

        // If the app still holds the SMS role, it asks to give it back to the package saved before
        // restore; PRE_SMS_REQ repeats that prompt until it succeeds.
        if (Build.VERSION.SDK_INT >= 19 && getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
            startActivityForResult(intent, PRE_SMS_REQ);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "API client connected.");
        // The pending action is chosen from the click flags; with neither set, connecting does
        // nothing else.
        isConnected = true;

        if (isBackupClick) {
            startBackUp();
        } else if (isRestoreClick) {
            onSave();
        }
    }

    /**
     * Only logs; isConnected stays true, so later taps call the Drive API directly.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "GoogleApiClient connection failed: " + result.toString());
        // Clearing isConnected makes the next tap reconnect. A resolvable failure opens the
        // resolution screen; onActivityResult reconnects on RESULT_OK, and onConnected then
        // repeats the tapped action.
        isConnected = false;
        if (!result.hasResolution()) {
            // show the localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
            return;
        }
        try {
            result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
        }
    }

    /**
     * Walks one level of a server path per query. A found level recurses into the next level with
     * the found folder as parent; a missing level is created under its parent, or in the root when
     * there is none, and CreateFolderResultCallback creates the rest without querying, since a new
     * folder has no children. When every level exists, validateDirectory continues.
     */
    private class QueryFolderResultCallback implements ResultCallback<DriveApi.MetadataBufferResult> {
        private String[] driveFolders; // never null
        private DriveId parentDriveId;

        public QueryFolderResultCallback(String[] driveFolders, DriveId parentDriveId) { // null means from the root
            this.driveFolders = driveFolders;
            this.parentDriveId = parentDriveId;
        }

        @Override
        public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
            Log.d(TAG, "QueryFolderResultCallback: onResult " + metadataBufferResult.getStatus());
            if (metadataBufferResult.getStatus().isSuccess()) {
                MetadataBuffer metaBuffer = metadataBufferResult.getMetadataBuffer();
                if (metaBuffer != null && metaBuffer.getCount() > 0) {
                    // Folder found, the first match is used
                    Metadata metadata = metaBuffer.get(0);
                    Log.d(TAG, "QueryFolderResultCallback: onResult, folder found:"+metadata.getTitle());
                    DriveId driveId = metadata.getDriveId();

                    // Drops the handled level: for levels {a, b, c} the remainder is {b, c}; for a
                    // single level it is empty, which means the path is complete.
                    String[] childFolder = new String[driveFolders.length - 1]; // new one level less deep
                    for (int i = 1; i <= childFolder.length; i++) {
                        childFolder[i - 1] = driveFolders[i];
                    }
                    if (childFolder.length > 0) {
                        // else it is done with writing last folder
                        // The same recursion above for a level down

                        Query query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(childFolder[0])))
                                .addFilter(Filters.eq(approvalPropertyKey, childFolder[0]))
                                .build();

                        Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderResultCallback(childFolder, driveId));
                    } else {
                        validateDirectory();
                    }
                } else {
                    Log.d(TAG, "QueryFolderResultCallback: onResult, folder NOT found:"+driveFolders[0]);

                    String[] childFolder = new String[driveFolders.length - 1]; // new one level less deep
                    for (int i = 1; i <= childFolder.length; i++) {
                        childFolder[i - 1] = driveFolders[i];
                    }

                    // A created folder gets the same title and custom property that later queries
                    // match on, so the next run finds it instead of creating it again.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(BackupHelper.getNameFromPath(driveFolders[0]))
                            .setCustomProperty(approvalPropertyKey, driveFolders[0])
                            .build();

                    // folder not found
                    if (parentDriveId == null) {
                        // from the root folder
                        Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder(mGoogleApiClient, changeSet).
                                setResultCallback(new CreateFolderResultCallback(childFolder));
                    } else {
                        // turn driveId => driveFolder
                        Drive.DriveApi.getFolder(mGoogleApiClient, parentDriveId).createFolder(mGoogleApiClient, changeSet)
                                .setResultCallback(new CreateFolderResultCallback(childFolder));
                    }
                }
            } else {
                // A failed query ends the run with an error message after 2 s.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForDialog(context.getResources().getString(R.string.error_while_checking_for_folder_on_drive));
                    }
                }, 2000);

            }
        }
    }

    /**
     * Finds the Drive folder for the current task and dispatches on isCurrentTask: upload the head
     * local directory into it, build the contacts or SMS zip, or list it for pruning. A missing
     * folder skips to the next task.
     */
    private class QueryFolderForUploadCallback implements ResultCallback<DriveApi.MetadataBufferResult> {
        @Override
        public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
            Log.d(TAG, "QueryFolderForUploadCallback: onResult " + metadataBufferResult.getStatus());
            if (metadataBufferResult.getStatus().isSuccess()) {
                MetadataBuffer metaBuffer = metadataBufferResult.getMetadataBuffer();
                if (metaBuffer != null && metaBuffer.getCount() > 0) {
                    // Folder found, the first match is used
                    Metadata metadata = metaBuffer.get(0);
                    Log.d(TAG, "QueryFolderForUploadCallback: onResult, folder found:"+metadata.getTitle());
                    DriveId driveId = metadata.getDriveId();

                    // WhatsApp and DCIM upload the local directory at the head of tempLocalPaths,
                    // which validateUploadFiles keeps aligned with the server queue.
                    if(isCurrentTask == 0 || isCurrentTask == 3){
                        uploadFiles(tempLocalPaths.get(0), driveId.asDriveFolder());
                    }else if(isCurrentTask == 1){
                        contactDriveId = metadata.getDriveId();
                        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                .setResultCallback(driveContactsCallback);
                    }else if(isCurrentTask == 2){
                        smsDriveId = metadata.getDriveId();
                        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                .setResultCallback(driveSmsCallback);
                    }
                    else if(isCurrentTask == 4 || isCurrentTask == 5 || isCurrentTask == 6){
                        driveId.asDriveFolder().listChildren(mGoogleApiClient).setResultCallback
                                (new ListChildrenDeleteCallback(driveId.asDriveFolder()));
                    }
                } else {

                    continueNextTask();

                }
            }
        }
    }

    /**
     * Decides which local files still need uploading into a folder. If the folder holds at least
     * one file, the title of its first listed child marks where the previous upload stopped, and
     * only local files after a case-insensitive match in date order are queued; e.g. local [a, b,
     * c] and first child "B" queue [c], and no match queues nothing.
     */
    private class ListChildrenCallback implements ResultCallback<DriveApi.MetadataBufferResult> {
        File[] file;
        DriveFolder driveFolder;

        public ListChildrenCallback(File[] file, DriveFolder driveFolder) {
            this.file = file;
            this.driveFolder = driveFolder;
        }

        @Override
        public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
            if (metadataBufferResult.getStatus().isSuccess()) {
                MetadataBuffer data = metadataBufferResult.getMetadataBuffer();
                if (data != null && data.getCount() > 0) {
                    Iterator<Metadata> metadataIterator = data.iterator();
                    boolean isFile = false;
                    while (metadataIterator.hasNext()) {
                        Metadata metadata = metadataIterator.next();
                        if (!metadata.isFolder()) { // if there is file in the folder
                            isFile = true;
                            break;
                        }
                    }
                    ArrayList<File> fileArray = new ArrayList<>();

                    if (isFile) {
                        boolean isEqual = false;
                        String serverFile = data.get(0).getTitle();
                        for (int i = 0; i < file.length; i++) {
                            File f = file[i];
                            if (serverFile.equalsIgnoreCase(f.getName())) {
                                isEqual = true;

                            } else if (isEqual) {
                                fileArray.add(f);
                            }
                        }
                    } else {
                        // A folder whose children are all folders gets every local file queued.
                        fileArray = new ArrayList<>(Arrays.asList(file));
                    }
                    if (fileArray.size() > 0) { // if server not already have the file
                        Drive.DriveApi.newDriveContents(mGoogleApiClient).
                                setResultCallback(new CreateFileCallback(driveFolder, fileArray));
                    } else {

                        validateUploadFiles();
                    }
                } else {

                    // An empty folder also gets every local file; a directory with no non-empty
                    // files moves straight to the next directory.
                    ArrayList<File> fileArray = new ArrayList<>(Arrays.asList(file));
                    if (fileArray.size() > 0) {
                        Drive.DriveApi.newDriveContents(mGoogleApiClient).
                                setResultCallback(new CreateFileCallback(driveFolder, fileArray));
                    } else {
                        validateUploadFiles();
                    }
                }
            } else {

                // A failed listing ends the run with an error message after 2 s.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForDialog(context.getResources().getString(R.string.error_while_finding_list_of_files_within_drive_folder));
                    }
                }, 2000);
            }
        }
    }

    /**
     * Uploads the head of the queue: on a worker thread it copies the file into the new Drive
     * contents in 1 KiB chunks, then creates the Drive file titled with the local name and a MIME
     * type guessed from that name.
     */
    private class CreateFileCallback implements ResultCallback<DriveApi.DriveContentsResult> {
        private DriveFolder driveFolder;
        private ArrayList<File> fileArray;

        public CreateFileCallback(DriveFolder driveFolder, ArrayList<File> fileArray) {
            this.driveFolder = driveFolder;
            this.fileArray = fileArray;
        }

        @Override
        public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
            if (!driveContentsResult.getStatus().isSuccess()) {
                Log.d(TAG, "Error while going to create file");

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForDialog(context.getResources().getString(R.string.Error_while_creating_a_file_on_server));
                    }
                }, 2000);
                return;
            }

            final DriveContents driveContents = driveContentsResult.getDriveContents();
            new Thread() {
                @Override
                public void run() {
                    OutputStream outputStream = driveContents.getOutputStream();
                    Log.d(TAG, "inside CreateFileCallBack filepath="+fileArray.get(0).getAbsolutePath());
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(fileArray.get(0).getAbsolutePath());
                        byte[] buffer = new byte[1024];
                        int byteRead = 0;
                        while ((byteRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, byteRead);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (inputStream != null) inputStream.close();
                            outputStream.flush();
                            outputStream.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Metadata is built after the streams are closed, so the contents are complete
                    // when createFile commits them.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(fileArray.get(0).getName())
                            .setMimeType(URLConnection.guessContentTypeFromName(fileArray.get(0).getName()))
                            .build();

                    driveFolder.createFile(mGoogleApiClient, changeSet, driveContents)
                            .setResultCallback(new FileCreatedResultCallback(fileArray, driveFolder));

                }
            }.start();
        }
    }

    /**
     * Counts a created file and continues the queue one file at a time. The count goes to the
     * file's working-directory key in the WhatsApp or DCIM map, e.g. a key at 2 becomes 3, and
     * optInt treats a missing key as 0.
     */
    private class FileCreatedResultCallback implements ResultCallback<DriveFolder.DriveFileResult> {
        DriveFolder driveFolder;
        ArrayList<File> file;

        public FileCreatedResultCallback(ArrayList<File> file, DriveFolder driveFolder) {
            this.driveFolder = driveFolder;
            this.file = file;
        }

        @Override
        public void onResult(DriveFolder.DriveFileResult driveFileResult) {
            if (!driveFileResult.getStatus().isSuccess()) {
                Log.d(TAG, "File not created successfully");
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForDialog(context.getResources().getString(R.string.error_while_getting_result));
                    }
                }, 2000);
                return;
            }
            Log.d(TAG, "File created successfully");

            if(isCurrentTask == 0){
                String location = BackupHelper.getFileWorkingDirectory(file.get(0).getAbsolutePath(), "WhatsApp");
                int size1 = whatsAppJson.optInt(location, 0);
                whatsAppJson.remove(location);
                try {
                    whatsAppJson.put(location, size1 + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(isCurrentTask == 3){
                String location = BackupHelper.getFileWorkingDirectory(file.get(0).getAbsolutePath(),"DCIM");
                int size1 = photoPathJson.optInt(location,0);

                photoPathJson.remove(location);
                try {
                    photoPathJson.put(location,size1+1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The uploaded head is removed from the list shared with the next CreateFileCallback;
            // an empty list moves to the next directory through validateUploadFiles.
            file.remove(0);
            if (file.size() > 0) {

                /* Again create file if there is more file*/
                Drive.DriveApi.newDriveContents(mGoogleApiClient)
                        .setResultCallback(new CreateFileCallback(driveFolder, file));
            } else {
                validateUploadFiles();
            }
        }
    }

    /**
     * Creates the remaining levels of a path, each inside the folder just made, stamping title and
     * custom property as QueryFolderResultCallback does. An empty remainder means the whole path
     * exists and validateDirectory continues; a failure ends the run with an error after 2 s.
     */
    private class CreateFolderResultCallback implements ResultCallback<DriveFolder.DriveFolderResult> {
        private String[] driveFolders; // never null

        public CreateFolderResultCallback(String[] driveFolders) {
            this.driveFolders = driveFolders;
        }

        @Override
        public void onResult(DriveFolder.DriveFolderResult driveFolderResult) {
            if (!driveFolderResult.getStatus().isSuccess()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForDialog(context.getResources().getString(R.string.error_while_creating_folder));
                    }
                }, 2000);

                Log.d(TAG, "CreateFolderResultCallback: not success");
                return;
            }
            Log.d(TAG, "CreateFolderResultCallback: Folder created successfully");
            if (driveFolders.length > 0) {
                // else it is done with writing last folder
                // The same recursion above for a level down
                DriveId driveId = driveFolderResult.getDriveFolder().getDriveId();
                // The new folder's id is turned back into a DriveFolder so the next level can be
                // created inside it.
                DriveFolder driveFolder = Drive.DriveApi.getFolder(mGoogleApiClient, driveId);
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(BackupHelper.getNameFromPath(driveFolders[0]))
                        .setCustomProperty(approvalPropertyKey, driveFolders[0])
                        .build();

                String[] childFolder = new String[driveFolders.length - 1]; // new one level less deep
                for (int i = 1; i <= childFolder.length; i++) {
                    childFolder[i - 1] = driveFolders[i];
                }

                driveFolder.createFolder(mGoogleApiClient, changeSet)
                        .setResultCallback(new CreateFolderResultCallback(childFolder));
            } else {
                validateDirectory();
            }
        }
    }

    /**
     * Prunes a server folder: with more than four children, at least one of them a file, every
     * child from index 5 on is queued for deletion, so the first five listed are kept; e.g. eight
     * children delete indices 5 to 7. Exactly five, or four or fewer, queue nothing and the next
     * task starts.
     */
    private class ListChildrenDeleteCallback implements ResultCallback<DriveApi.MetadataBufferResult> {
        DriveFolder driveFolder;

        public ListChildrenDeleteCallback(DriveFolder driveFolder) {
            this.driveFolder = driveFolder;
        }

        @Override
        public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
            if (metadataBufferResult.getStatus().isSuccess()) {
                MetadataBuffer data = metadataBufferResult.getMetadataBuffer();
                if (data != null && data.getCount() > 4) {
                    Iterator<Metadata> metadataIterator = data.iterator();
                    boolean isFile = false;

                    while (metadataIterator.hasNext()) {
                        Metadata metadata = metadataIterator.next();
                        if (!(metadata.isFolder())) // if there is file in the folder
                        {
                            isFile = true;
                            break;
                        }
                    }

                    ArrayList<DriveId> fileArray = new ArrayList<>();

                    if (isFile) {

                        for (int i = 5; i < data.getCount(); i++) {
                            fileArray.add(data.get(i).getDriveId());
                        }
                    }
                    if (fileArray.size() > 0) {
                        Drive.DriveApi.getFile(mGoogleApiClient, fileArray.get(0)).delete(mGoogleApiClient).setResultCallback(new DeleteServerFileByDriveId(fileArray));

                    } else {

                        continueNextTask();
                    }
                } else {

                    continueNextTask();
                }
            }
        }
    }

    /**
     * Deletes the queued files one per callback, dropping the head after each successful delete;
     * when the queue empties the next task starts.
     */
    private class DeleteServerFileByDriveId implements ResultCallback<Status> {
        ArrayList<DriveId> driveIds;

        public DeleteServerFileByDriveId(ArrayList<DriveId> driveIds) {
            this.driveIds = driveIds;
        }

        @Override
        public void onResult(Status status) {
            if (status.isSuccess()) {
                driveIds.remove(0);
                if (driveIds.size() > 0) {
                    Drive.DriveApi.getFile(mGoogleApiClient, driveIds.get(0)).delete(mGoogleApiClient).setResultCallback(new DeleteServerFileByDriveId(driveIds));
                } else {
                    continueNextTask();
                }
            }
        }
    }

    /**
     * Contacts upload: a worker thread builds the contact zip, streams it into the new Drive
     * contents, adds its size to folderSize and deletes the local zip, then creates a timestamped
     * file in the Contacts folder tagged with the undashed Contacts path that onSave searches for.
     */
    private ResultCallback<DriveApi.DriveContentsResult> driveContactsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(TAG,"Error while going to create contact file");
                return;
            }
            final DriveContents driveContents = result.getDriveContents();

            // Perform I/O off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    // write content to DriveContents
                    OutputStream outputStream = driveContents.getOutputStream();
                    int contactSize = generateContactZipFile();
                    if(contactSize>0) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(contactZipPath);
                            byte[] buf = new byte[1024];
                            int c;
                            while ((c = fis.read(buf)) != -1) {
                                outputStream.write(buf, 0, c);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                fis.close();
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The zip's size is added after copying and before deleting it, since the
                        // size can only be read while the file exists.
                        folderSize += Commons.folderSize(new File(contactZipPath));

                        File fileToDel = new File(contactZipPath);
                        if (fileToDel.exists()) {
                            fileToDel.delete();
                        }
                        String firstName = SelectQueries.getSetting(BackupIntroActivity.this, Settings.FIRST_NAME);
                        String zipFileName = firstName + "MyContacts" + System.currentTimeMillis() + ".zip";
                        MetadataChangeSet zipSet = new MetadataChangeSet.Builder()
                                .setTitle(zipFileName)
                                .setMimeType("application/zip")
                                .setCustomProperty(approvalPropertyKey, serverPaths.get(0))
                                .build();

                        // contactJson maps the uploaded zip name to the number of phone rows
                        // exported, e.g. FIRSTMyContacts<millis>.zip to 42.
                        contactJson = new JSONObject();
                        try {
                            contactJson.put(zipFileName,contactSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        contactDriveId.asDriveFolder().createFile(mGoogleApiClient, zipSet, driveContents)
                                .setResultCallback(contactOrSmsResultCallback);
                    }
                    else {
                        Log.d(TAG,"Contact was empty");
                        // With no contacts a placeholder entry with 0 is recorded so the summary
                        // still lists the source, and the next task starts without creating a
                        // file.
                        contactJson = new JSONObject();
                        try {
                            contactJson.put("no contacts fond", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        continueNextTask();
                    }
                }
            }.start();
        }
    };

    /**
     * SMS upload, mirroring the contacts path: builds the inbox zip, streams it into the new
     * contents, counts and deletes it, and creates a timestamped file in the Sms folder tagged
     * with the undashed Sms path that onSave searches for.
     */
    private ResultCallback<DriveApi.DriveContentsResult> driveSmsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(TAG,"Error while going to create Sms file");
                return;
            }
            final DriveContents driveContents = result.getDriveContents();

            // Perform I/O off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    // write content to DriveContents
                    OutputStream outputStream = driveContents.getOutputStream();

                    int smsSize = generateSmsZipFile();
                    if(smsSize > 0) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(smsZipPath);
                            byte[] buf = new byte[1024];
                            int c;
                            while ((c = fis.read(buf)) != -1) {
                                outputStream.write(buf, 0, c);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                fis.close();
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        folderSize += Commons.folderSize(new File(smsZipPath));

                        File fileToDel = new File(smsZipPath);
                        if (fileToDel.exists()) {
                            fileToDel.delete();
                        }
                        String firstName = SelectQueries.getSetting(BackupIntroActivity.this, Settings.FIRST_NAME);
                        String zipFileName = firstName + "MySms" + System.currentTimeMillis() + ".zip";
                        MetadataChangeSet zipSet = new MetadataChangeSet.Builder()
                                .setTitle(zipFileName)
                                .setMimeType("application/zip")
                                .setCustomProperty(approvalPropertyKey, serverPaths.get(0))
                                .build();

                        // smsJson maps the uploaded zip name to the number of inbox rows; an empty
                        // inbox below records a placeholder with 0 instead.
                        smsJson = new JSONObject();

                        try {
                            smsJson.put(zipFileName,smsSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        smsDriveId.asDriveFolder().createFile(mGoogleApiClient, zipSet, driveContents)
                                .setResultCallback(contactOrSmsResultCallback);
                    }
                    else{
                        Log.d(TAG,"Inbox was empty");
                        smsJson = new JSONObject();
                        try {
                            smsJson.put("no sms found", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        continueNextTask();
                    }
                }
            }.start();
        }
    };

    /**
     * Shared completion for the contact and SMS zips: success starts the next task, a failure only
     * logs.
     */
    private ResultCallback<DriveFolder.DriveFileResult> contactOrSmsResultCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(TAG, "Contact file not created successfully");
                return;
            }
            Log.d(TAG, "Contact file created successfully");
            continueNextTask();
        }
    };

    /**
     * Contact restore: copies the downloaded zip to a millisecond-stamped file, unzips it to a
     * .vcf through UnzipInAsyncTask, then opens that file with ACTION_VIEW as text/x-vcard so a
     * contacts app can import it. A download or unzip failure hides the progress holder.
     */
    private ResultCallback<DriveApi.DriveContentsResult> saveContactResultCallback = new ResultCallback<DriveApi.DriveContentsResult>() {

        @Override
        public void onResult(DriveApi.DriveContentsResult driveContentsResult) {

            if (!driveContentsResult.getStatus().isSuccess()) {
                return;
            }
            DriveContents driveContents = driveContentsResult.getDriveContents();

            String mainPath = Constants.fldr + "/" + System.currentTimeMillis() + "contactSave.zip";
            Log.d(TAG, "contactPath = " + mainPath);
            OutputStream output = null;

            try {
                InputStream inputStream = driveContents.getInputStream();
                output = new FileOutputStream(mainPath);

                byte[] buffer = new byte[1024];
                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                inputStream.close();
                output.flush();
                output.close();


            } catch (Exception e) {
                Log.e("tag", e.getMessage());
                progressHolder.setVisibility(View.GONE);
                return;
            }

            final String unZipPath = Constants.fldr + "/" + System.currentTimeMillis() + "contactSave.vcf";
            Log.d(TAG, "unZipPath = " + unZipPath);
            new UnzipInAsyncTask(mainPath, unZipPath) {
                @Override
                protected void afterExecution(boolean success) {
                    if (!success) {
                        checkForDialog(context.getResources().getString(R.string.error_while_getting_result));
                        return;
                    }
                    // The success message appears 2 s later, while the vCard viewer opens straight
                    // away.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkForDialog("Contacts Imported successfully");

                        }
                    }, 2000);

                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(unZipPath)), "text/x-vcard");
                    startActivity(intent);
                }
            }.execute();

        }
    };

    /**
     * Downloads the SMS zip and unzips its JSON array into jArr. It then remembers the current
     * default SMS app and asks for that role; onActivityResult (DEF_SMS_REQ) runs insertSms.
     */
    private ResultCallback<DriveApi.DriveContentsResult> saveSmsResultCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
            if (!driveContentsResult.getStatus().isSuccess()) {
                return;
            }
            // The download is copied to a millisecond-stamped zip in Constants.fldr; a copy error
            // is only logged, and the unzip step still runs.
            String mainPath = Constants.fldr + "/" + System.currentTimeMillis() + "smsSave.zip";
            try {
                InputStream inputStream = driveContentsResult.getDriveContents().getInputStream();
                OutputStream output = new FileOutputStream(mainPath);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                inputStream.close();
                output.close();
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
            final String unZipPath = Constants.fldr + "/" + System.currentTimeMillis() + "smsSave.json";
            new UnzipInAsyncTask(mainPath, unZipPath) {
                @Override
                protected void afterExecution(boolean success) {
                    try {
                        // The \A delimiter matches only at the start of input, so next() returns
                        // the whole file as one token for the JSON parser; any failure here stops
                        // the restore before the role prompt.
                        java.util.Scanner scanner = new java.util.Scanner(new File(unZipPath), "UTF-8");
                        jArr = new JSONArray(scanner.useDelimiter("\\A").next());
                        scanner.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // The current default is saved before asking for the role, so insertSms and
                    // onActivityResult can hand it back after insertion.
                    defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(BackupIntroActivity.this);
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    startActivityForResult(intent, DEF_SMS_REQ);
                }
            }.execute();
        }
    };

}
