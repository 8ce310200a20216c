/*
 * Backs up the WhatsApp folder, contacts, SMS inbox and DCIM photos to Google Drive, and restores
 * the contact and SMS zips. continueNextTask is a state machine over pending flags and
 * isCurrentTask: each task builds a server path, createPath walks or creates the Drive folders,
 * validateDirectory and QueryFolderForUploadCallback find the target folder, and the task's
 * callbacks upload one file at a time before calling continueNextTask again. Three clean-up tasks
 * then prune old files, and the last step writes a JSON summary and sends it as a message. Every
 * folder and zip carries its path in a public custom property, which all lookups query.
 */
package mobi.dallario;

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
import android.graphics.Typeface;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class BackupIntroDirectActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Request code for asking the user to make this app the default SMS app before restored
     * messages are written; onActivityResult runs insertSms on success and asks again otherwise.
     */
    private static final int DEF_SMS_REQ = 1;
    /**
     * Request code for handing the default SMS role back to defaultSmsApp once insertSms is done;
     * onActivityResult repeats the request until it succeeds.
     */
    private static final int PRE_SMS_REQ = 2;
    private static final String TAG = BackupIntroDirectActivity.class.getSimpleName();
    /**
     * Request code of the Play services resolution screen started by onConnectionFailed; a
     * RESULT_OK reply makes onActivityResult call connect again.
     */
    private static final int REQUEST_CODE_RESOLUTION = 3;
    /**
     * Delay in milliseconds that startBackUp waits before opening GoogleDriveActivity and
     * finishing this screen.
     */
    private static int SPLASH_TIME_OUT = 200;
    /**
     * Name of the public custom property set on every folder and zip this screen creates; its
     * value is the item's server path, and every Drive query here filters on it.
     */
    private static final String customKey = "DallarioKey";
    /**
     * Passed to requestPermissions. It has the same value as DEF_SMS_REQ, but the two never meet
     * because permission answers arrive in onRequestPermissionsResult, not onActivityResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private Button backup, restore, backupset;
    /**
     * Visible while a backup or restore runs; nxt refuses a new backup while it shows, and
     * checkForDialog or insertSms hide it again.
     */
    private LinearLayout progressHolder;
    /**
     * Pending-task flags read by continueNextTask, which clears each one as it starts that task.
     * onResume reloads the four content flags from settings and sets the three clean-up flags back
     * to true, so each backup started from this screen ends with the pruning tasks.
     */
    private boolean isContact = true;
    private boolean isSms = true;
    private boolean isWhatsApp = true;
    private boolean isPhotoBackup = true;
    private boolean isWhatsAppDatabaseDelete = true;
    private boolean isContactDelete = true;
    private boolean isSmsDelete = true;
    /**
     * Remember which button started a connection, so onConnected can carry on with a backup or a
     * restore once the client is ready.
     */
    private boolean isBackupClick = false, isRestoreClick = false;
    TapTargetSequence helpSequence;
    Context context;
    /**
     * Value of the "Enter" extra; "from settings" hides the scroll text and the backup and restore
     * buttons so only the setup button fills the screen.
     */
    String receive = "";
    String btnText;
    /**
     * Set by onConnected and cleared by onConnectionFailed; while true, nxt acts at once instead
     * of building and connecting a client.
     */
    private boolean isConnected = false;
    /**
     * Set only when the setup button builds a client with no stored Google email, so onConnected
     * calls startBackUp rather than startNewBackUp.
     */
    private boolean isFromAutoX = false;
    // 0 WhatsApp, 1 contacts, 2 sms, 3 photos, 4-6 clean up of old WhatsApp database, contact and sms backups
    private int isCurrentTask = -1;
    /**
     * Top segment of every server path, which is built as rootFolderName + first name + "'s " +
     * Build.MODEL + "/...", giving each device its own tree.
     */
    private String rootFolderName = "miBkup/";
    /**
     * Key built from customKey; folders and files get their path stored under it, and the queries
     * match that value.
     */
    CustomPropertyKey approvalPropertyKey = new CustomPropertyKey(customKey, CustomPropertyKey.PUBLIC);
    private GoogleApiClient mGoogleApiClient;
    /**
     * Drive folders of the Contacts and Sms paths, set by QueryFolderForUploadCallback just before
     * new DriveContents are requested; driveContactsCallback and driveSmsCallback then create
     * their zip inside them.
     */
    private DriveId contactDriveId;
    private DriveId smsDriveId;
    /**
     * Per-task summaries merged by generateJsonAndSend; a summary still null when the run ends is
     * left out.
     */
    private JSONObject smsJson, contactJson, whatsAppJson, photoPathJson;
    /**
     * Running byte total for the current backup: startNewBackUp zeroes it, the WhatsApp and photo
     * tasks add their folder sizes, the contact and SMS tasks add their zip sizes, and the final
     * step stores it as BACKUP_SIZE.
     */
    private long folderSize = 0;
    /**
     * Local zip written by generateContactZipFile or generateSmsZipFile; the upload callbacks copy
     * from it and then delete it.
     */
    private String contactZipPath, smsZipPath;
    AlertDialog alertDialog;
    private ScrollView scr;
    /**
     * Set in onDestroy and read by the delayed completion runnable in continueNextTask.
     */
    private boolean isActivityDestroyed;
    /**
     * Stored EMAIL_ID setting read in onCreate; an empty value sends the back and home actions to
     * ActivityStartV2 instead of the dashboard.
     */
    String email = "";
    /**
     * Phone-rows cursor shared inside generateContactZipFile: the export loop reads from it and
     * the method's end returns its row count before closing it; null there means no rows were
     * kept.
     */
    Cursor phones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_intro);
        // getBaseContext returns the context wrapped in attachBaseContext, so strings read through
        // it in the callbacks use the chosen language.
        context = getBaseContext();
        restore = (Button) findViewById(R.id.restore);
        backup = (Button) findViewById(R.id.backup);
        backupset = (Button) findViewById(R.id.backup_Sett);
        scr = (ScrollView) findViewById(R.id.scroll);

        receive = getIntent().getStringExtra("Enter");

        progressHolder = (LinearLayout) findViewById(R.id.progress_holder);
        String gmail = SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL);
        email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
        // Only an empty stored Google email starts the guide; a null value from getSetting skips
        // it.
        if (gmail != null && gmail.equalsIgnoreCase("")) {
            startTapSequence();
        }
        if ("from settings".equals(receive)) {
            scr.setVisibility(View.GONE);
            backup.setVisibility(View.GONE);
            restore.setVisibility(View.GONE);
            // With the other views gone, the setup button takes the whole layout.
            backupset.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }
        // The back arrow is tinted white with SRC_ATOP, so only its opaque pixels take the colour.
        Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Commons.setActionBar(getSupportActionBar());
        TextView backupDescription = (TextView) findViewById(R.id.backup_dscr);
        backupDescription.setText(Html.fromHtml(getString(R.string.backup_intro)));

        isActivityDestroyed = false;
    }

    /**
     * Contact upload step, reached from QueryFolderForUploadCallback once contactDriveId is set.
     * On a worker thread it builds the contact zip, streams it into the new DriveContents, adds
     * its size, deletes the local zip and creates a titled file in the Contacts folder;
     * contactOrSmsResultCallback then calls continueNextTask.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> driveContactsCallback = new
            ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            // A failed contents request returns here without continueNextTask, so the later tasks
            // are not started.
            if (!result.getStatus().isSuccess()) {
                Log.d(TAG, "Error while going to create contact file");
                return;
            }
            final DriveContents driveContents = result.getDriveContents();

            // Perform I/O off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // write content to DriveContents
                        OutputStream outputStream = driveContents.getOutputStream();
                        // Returns the number of phone rows read, not a byte size; zero covers both
                        // an empty address book and a missing cursor, and then the task is
                        // recorded as empty and the chain moves on.
                        int contactFileSize = generateContactZipFile();
                        if (contactFileSize <= 0) {
                            Log.d(TAG, "Contact was empty");
                            contactJson = new JSONObject();
                            try {
                                contactJson.put("no contacts fond", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            continueNextTask();
                            return;
                        }

                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(contactZipPath);

                            byte[] buf = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, bytesRead);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                } if (outputStream != null) {
                                    outputStream.flush();
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The size is read before the zip is deleted on the next lines; in the
                        // other order the file would no longer exist and nothing would be added.
                        folderSize += Commons.folderSize(new File(contactZipPath));
                        File toDelete = new File(contactZipPath);
                        if (toDelete.exists()) {
                            toDelete.delete();
                        }

                        String name = SelectQueries.getSetting(BackupIntroDirectActivity.this,
                                Settings.FIRST_NAME);
                        // The millisecond timestamp keeps each run's zip distinct; the contact
                        // clean-up task later trims older ones.
                        String contactName = name + "MyContacts" + System.currentTimeMillis() + ".zip";
                        // The property value is the slash form of the Contacts path from
                        // serverPaths, which is the exact value onSave queries when restoring.
                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(contactName)
                                .setMimeType("application/zip")
                                .setCustomProperty(approvalPropertyKey, serverPaths.get(0))
                                .build();

                        // Maps the uploaded file name to the phone-row count for the backup
                        // summary.
                        contactJson = new JSONObject();
                        try {
                            contactJson.put(contactName, contactFileSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // contactOrSmsResultCallback calls continueNextTask only when Drive
                        // reports success.
                        contactDriveId.asDriveFolder().createFile(mGoogleApiClient, changeSet, driveContents)
                                .setResultCallback(contactOrSmsResultCallback);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    };

    /**
     * SMS counterpart of driveContactsCallback: generateSmsZipFile writes the inbox as zipped
     * JSON, the zip is streamed into the Drive contents and created in the Sms folder, and smsJson
     * records the file name against the message count.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> driveSmsCallback = new
            ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(TAG, "Error while going to create Sms file");
                return;
            }
            final DriveContents driveContents = result.getDriveContents();

            // Perform I/O off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // write content to DriveContents
                        OutputStream outputStream = driveContents.getOutputStream();
                        // Zero means no SMS permission, an empty inbox or no cursor; the task is
                        // logged as empty and continueNextTask moves on.
                        int smsFileSize = generateSmsZipFile();
                        if (smsFileSize <= 0) {
                            Log.d(TAG, "Inbox was empty");
                            smsJson = new JSONObject();
                            try {
                                smsJson.put("no sms found", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            continueNextTask();
                            return;
                        }
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(smsZipPath);

                            byte[] buf = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, bytesRead);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                } if (outputStream != null) {
                                    outputStream.flush();
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        folderSize += Commons.folderSize(new File(smsZipPath));

                        File toDelete = new File(smsZipPath);
                        if (toDelete.exists()) {
                            toDelete.delete();
                        }

                        String name = SelectQueries.getSetting(BackupIntroDirectActivity.this,
                                Settings.FIRST_NAME);
                        String smsName = name + "MySms" + System.currentTimeMillis() + ".zip";
                        // Tagged with the slash form of the Sms path, matching the query onSave
                        // runs for restore.
                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(smsName)
                                .setMimeType("application/zip")
                                .setCustomProperty(approvalPropertyKey, serverPaths.get(0))
                                .build();

                        smsJson = new JSONObject();
                        try {
                            smsJson.put(smsName, smsFileSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        smsDriveId.asDriveFolder().createFile(mGoogleApiClient, changeSet, driveContents)
                                .setResultCallback(contactOrSmsResultCallback);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    };

    /**
     * Shared finish step for the contact and SMS uploads: success moves to the next task, failure
     * only logs and the chain stops there.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> contactOrSmsResultCallback = new
            ResultCallback<DriveFolder.DriveFileResult>() {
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
     * Contact restore: copies the opened Drive file to a local zip, unzips it to a .vcf file, then
     * hands that vCard to whichever app handles text/x-vcard so it can be imported there.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> saveContactResultCallback = new
            ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }

            DriveContents driveContents = result.getDriveContents();

            // Both local names carry a fresh millisecond timestamp, so a new restore never reuses
            // an earlier file.
            String contactPath = Constants.fldr + "/" + System.currentTimeMillis() + "contactSave.zip";
            Log.d(TAG, "contactPath = " + contactPath);

            // Read content from Drive
            try {
                java.io.InputStream is = driveContents.getInputStream();
                java.io.OutputStream os = new java.io.FileOutputStream(contactPath);

                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                if(is != null) {
                    is.close();
                }
                os.flush();
                os.close();
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }

            String unzipFilePath = Constants.fldr + "/" + System.currentTimeMillis() + "contactSave.vcf";
            Log.d(TAG, "unZipPath = " + unzipFilePath);
            // Final copy so the anonymous task can reach the path.
            final String finalOpenFilePath1 = unzipFilePath;
            new UnzipInAsyncTask(contactPath, unzipFilePath) {
                @Override
                protected void afterExecution(boolean isSuccess) {
                    try {
                        // A failed unzip hides the progress view with an error toast and opens
                        // nothing.
                        if (!isSuccess) {
                            checkForDialog(context.getResources().getString(
                                    R.string.error_while_getting_result));
                            return;
                        }
                        Handler handler=new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                checkForDialog(context.getResources().getString(
                                        R.string.contacts_imported_successfully));
                            }
                        };
                        // On success the toast is posted 2 s later. checkForDialog
                        // also hides the progress view.
                        handler.postDelayed(r, 2000);

                        try {
                            // The authority must match a FileProvider declared for this app; the
                            // content URI it returns lets the viewer read the file without a
                            // direct file path.
                            Uri myUri = FileProvider.getUriForFile(BackupIntroDirectActivity.this,
                                    "mobi.dallario.fileprovider", new File(finalOpenFilePath1));
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(myUri, "text/x-vcard");
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.execute();
        }
    };

    /**
     * SMS restore path: copies the Drive zip to a local file and unzips its JSON array into
     * smsArray. It then remembers the current default SMS app and asks for that role;
     * onActivityResult (DEF_SMS_REQ) runs insertSms.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> saveSmsResultCallback = new
            ResultCallback<DriveApi.DriveContentsResult>() {
        // Returns without any message when the Drive file could not be opened.
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            // The Drive stream is copied to a local zip first because the unzip task works on file
            // paths.
            String smsPath = Constants.fldr + "/" + System.currentTimeMillis() + "smsSave.zip";
            try {
                InputStream is = result.getDriveContents().getInputStream();
                OutputStream os = new FileOutputStream(smsPath);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                is.close();
                os.close();
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
            // The unzip target gets its own timestamp; its content is the JSON array
            // generateSmsZipFile wrote.
            final String unzipFilePath = Constants.fldr + "/" + System.currentTimeMillis() + "smsSave.json";
            new UnzipInAsyncTask(smsPath, unzipFilePath) {
                @Override
                protected void afterExecution(boolean isSuccess) {
                    try {
                        java.util.Scanner scanner = new java.util.Scanner(new File(unzipFilePath), "UTF-8");
                        // The \A delimiter makes next() return the whole file as one token; a read
                        // or parse failure ends the restore before the default-app request.
                        smsArray = new JSONArray(scanner.useDelimiter("\\A").next());
                        scanner.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Saved so insertSms can return the role to that package afterwards through
                    // PRE_SMS_REQ.
                    defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(BackupIntroDirectActivity.this);
                    Intent defIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    defIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    // Writing to the SMS provider needs this app to be the default SMS app; the
                    // user's answer arrives in onActivityResult.
                    startActivityForResult(defIntent, DEF_SMS_REQ);
                }
            }.execute();
        }
    };

    /**
     * Prepares the WhatsApp (task 0) or photo (task 3) upload: gathers and filters subdirectories
     * of locationPath, maps each to a server path that keeps the part from replacementPath on,
     * seeds the per-directory summary counters and starts the folder walk for the first path. An
     * empty directory list ends the task at once.
     */
    private void populateLocalDirectories(String locationPath, String replacementPath) {
        localPaths = new ArrayList<>();
        BackupHelper.getSubDirectories(new File(locationPath), localPaths);
        tempLocalPaths = new ArrayList<>();
        tempLocalPaths.addAll(localPaths);
        localPaths = BackupHelper.filterDirectory(tempLocalPaths);
        String myName = SelectQueries.getSetting(this, Settings.FIRST_NAME);
        String deviceModel = Build.MODEL;
        if (localPaths.size() <= 0) {
            continueNextTask();
            return;
        }
        serverPaths = new ArrayList<>();
        // Example: with first name N and model M, a local path ending in "/WhatsApp/Media/Images"
        // with replacementPath "/WhatsApp/" gives "miBkup/N's M/WhatsApp/Media/Images".
        for (String str : localPaths) {
            serverPaths.add(rootFolderName + myName + "'s " + deviceModel + str.substring(
                    str.indexOf(replacementPath), str.length()));
        }
        // Working copies: validateDirectory consumes tempServerPaths while building folders and
        // validateUploadFiles consumes both during upload, while serverPaths and localPaths stay
        // whole for the reset between the two passes. The two temp lists stay index-aligned with
        // each other.
        tempServerPaths = new ArrayList<>();
        tempServerPaths.addAll(serverPaths);
        tempLocalPaths = new ArrayList<>();
        tempLocalPaths.addAll(localPaths);
        if (tempServerPaths.size() <= 0) {
            continueNextTask();
            return;
        }

        // whatsAppJson holds the whole WhatsApp folder size plus one counter per directory, keyed
        // by the path from getFileWorkingDirectory and starting at 0; FileCreatedResultCallback
        // adds one per uploaded file.
        if (isCurrentTask == 0) {
            whatsAppJson = new JSONObject();
            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/";
            Log.d(TAG, "whatsAppPath = " + folderPath);
            try {
                whatsAppJson.put("whatsAppFolderSize", Commons.folderSize(new File(folderPath)));
                Log.d(TAG, "whatsAppFolderSize = " + Commons.folderSize(new File(folderPath)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (String path : localPaths) {
                try {
                    whatsAppJson.put(BackupHelper.getFileWorkingDirectory(path, "WhatsApp"), 0);
                    Log.d(TAG, "locationPath = " + path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (isCurrentTask == 3) {
            // photoPathJson has only the per-directory counters, keyed relative to DCIM.
            photoPathJson = new JSONObject();
            for (String path : localPaths) {
                try {
                    photoPathJson.put(BackupHelper.getFileWorkingDirectory(path, "DCIM"), 0);
                    Log.d(TAG, "locationPath = " + path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only the first server path is walked here; validateDirectory moves on to the rest.
        createPath(BackupHelper.getMetaDataValue(tempServerPaths.get(0)));
    }

    /**
     * Shown when the Drive app is missing: Yes opens its store page through the market scheme and
     * falls back to the web page when no app handles that scheme.
     */
    private void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.googleDrive_missing)
                .setMessage(R.string.google_drive_app_is_not_installed)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.android.apps.docs")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.docs")));
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * True when the package manager knows the package; NameNotFoundException means it is not
     * installed.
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
     * onClick handler shared by the backup, restore and setup buttons. It first checks that the
     * Drive app is installed and works out network availability from IS_BACKUP_THROUGH; only the
     * backup button needs that network. Without a connected client it records the wanted action,
     * builds the client once and connects, and onConnected continues.
     */
    public void nxt(View v) {
        boolean isInstalled = false;
        boolean isNetOn = false;
        boolean isWifiOnly = false;
        boolean isDataOnly = false;
        try {
            isInstalled = isPackageInstalled("com.google.android.apps.docs", getPackageManager());
            String backUpThrough = SelectQueries.getSetting(this, Settings.IS_BACKUP_THROUGH);
            // A missing preference is stored as "wifi", so later runs and the summary see the same
            // mode.
            if ("".equals(backUpThrough)) {
                backUpThrough = "wifi";
                InsertQueries.setSetting(this, Settings.IS_BACKUP_THROUGH, backUpThrough);
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mode "both" accepts either network; "wifi" and "data" accept only their own and also
            // choose which toast explains a missing connection.
            if ("both".equals(backUpThrough)) {
                NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mData = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mData != null && mData.isConnected()) {
                    isNetOn = true;
                }
                if (mWifi.isConnected()) {
                    isNetOn = true;
                }
            } else if ("wifi".equals(backUpThrough)) {
                NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi.isConnected()) {
                    isNetOn = true;
                }
                isWifiOnly = true;
            } else if ("data".equals(backUpThrough)) {
                NetworkInfo mData = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mData != null && mData.isConnected()) {
                    isNetOn = true;
                }
                isDataOnly = true;
            }
            if (isInstalled) {
                switch (v.getId()) {
                    case R.id.backup:
                        btnText = backup.getText().toString();
                        Analytics.buttonEvent(BackupIntroDirectActivity.class.getSimpleName(), btnText);
                        // A visible progress view means a run is already going, so a second tap is
                        // refused.
                        if (progressHolder.getVisibility() == View.VISIBLE) {
                            Toast.makeText(this, R.string.please_connect_to_wifi_or_data_and_change_backup, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (isNetOn) {
                            if (isInstalled) {
                                if (isConnected) {
                                    startNewBackUp();
                                } else {
                                    isBackupClick = true;
                                    isRestoreClick = false;
                                    // The client is built once and reused; with a stored Google
                                    // email it is bound to that account name, otherwise no account
                                    // name is set.
                                    if (mGoogleApiClient == null) {
                                        String googleEmail = SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL);
                                        if ("".equals(googleEmail)) {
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
                                                    .setAccountName(googleEmail)
                                                    .build();
                                        }
                                    }
                                    mGoogleApiClient.connect();
                                }
                            } else {
                                showAlertDialog();
                            }
                        } else {
                            if (isWifiOnly) {
                                Toast.makeText(this, R.string.please_connect_to_wifi_or_change_backup,
                                        Toast.LENGTH_LONG).show();
                            } else if (isDataOnly) {
                                Toast.makeText(this, R.string.please_connect_to_data_or_change_backup,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, R.string.please_connect_to_wifi_or_data_and_change_backup,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case R.id.restore:
                        btnText = restore.getText().toString();
                        Analytics.buttonEvent(BackupIntroDirectActivity.class.getSimpleName(), btnText);
                        // Restore does not depend on the network setting; onSave runs as soon as
                        // the client is connected.
                        if (isConnected) {
                            onSave();
                        } else {
                            isBackupClick = false;
                            isRestoreClick = true;
                            if (mGoogleApiClient == null) {
                                String googleEmail = SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL);
                                if ("".equals(googleEmail)) {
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
                                            .setAccountName(googleEmail)
                                            .build();
                                }
                            }
                            mGoogleApiClient.connect();

                        }
                        break;
                    // Setup button: with no stored Google email it connects here and isFromAutoX
                    // makes onConnected run startBackUp; with a stored email it opens
                    // GoogleDriveActivity directly.
                    case R.id.backup_Sett:
                        if (isInstalled) {
                            if (isConnected) {
                                startBackUp();
                            } else {
                                isBackupClick = true;
                                isRestoreClick = false;
                                if (mGoogleApiClient == null) {
                                    String googleEmail = SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL);
                                    if ("".equals(googleEmail)) {
                                        isFromAutoX = true;
                                        mGoogleApiClient = new GoogleApiClient.Builder(this)
                                                .addApi(Drive.API)
                                                .addScope(Drive.SCOPE_FILE)
                                                .addConnectionCallbacks(this)
                                                .addOnConnectionFailedListener(this)
                                                .build();
                                        mGoogleApiClient.connect();
                                    } else {
                                        Intent intent = new Intent(this, GoogleDriveActivity.class);
                                        startActivity(intent);
                                    }
                                }
                                mGoogleApiClient.connect();
                            }
                        } else {
                            showAlertDialog();
                        }
                        break;
                }
            } else {
                showAlertDialog();
            }


        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens GoogleDriveActivity after SPLASH_TIME_OUT and finishes this screen, but only when the
     * account and contacts permissions are already granted; otherwise the request is raised and
     * onRequestPermissionsResult opens that screen once contacts access is given.
     */
    private void startBackUp() {
        if (checkAndRequestPermissions()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(BackupIntroDirectActivity.this, GoogleDriveActivity.class);
                    startActivity(intent);
                    // close this activity
                    BackupIntroDirectActivity.this.finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }

    /**
     * Starts a Drive backup from the flags onResume loaded; with all four content flags off it
     * only shows a toast. Otherwise it shows progress, zeroes folderSize and enters
     * continueNextTask.
     */
    private void startNewBackUp() {
        if (!isSms && !isContact && !isWhatsApp && !isPhotoBackup) {
            Toast.makeText(this, R.string.nothing_to_backup_please_first_select_contacts,
                    Toast.LENGTH_LONG).show();
        } else {
            progressHolder.setVisibility(View.VISIBLE);
            folderSize = 0;
            continueNextTask();
        }
    }

    /**
     * Lists the non-empty regular files of one local directory, orders them with
     * BackupHelper.sortFileByDate and asks Drive for the folder's children, so
     * ListChildrenCallback can skip what an earlier run already sent.
     */
    private void uploadFiles(String folderPath, DriveFolder driveFolder) {
        File folder = new File(folderPath);
        File[] fileList = null;
        if (folder.isDirectory()) {
            fileList = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.length() > 0;
                }
            });
            fileList = BackupHelper.sortFileByDate(fileList);
            driveFolder.listChildren(mGoogleApiClient).setResultCallback(new ListChildrenCallback(fileList, driveFolder));
        }
    }

    // local paths and server paths lists
    ArrayList<String> localPaths;
    ArrayList<String> serverPaths;
    ArrayList<String> tempServerPaths, tempLocalPaths;
    /**
     * Moves the upload on to the next directory once the current one is done. The pair at index 0
     * of tempServerPaths and tempLocalPaths is the directory in progress, so the head is dropped
     * first and the new head's folder is queried. Example: three directories finish at list sizes
     * 3, 2 and 1; at size 1 the task ends with continueNextTask.
     */
    private void validateUploadFiles() {
        if (tempServerPaths.size() > 1) {
            tempServerPaths.remove(0);
            tempLocalPaths.remove(0);
            // The folder is looked up by the path with each slash turned into a dash, used both
            // for the title test and as the property value.
            String path = tempServerPaths.get(0).replaceAll("/", "-");
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(path)))
                    .addFilter(Filters.eq(approvalPropertyKey, path)).build();
            Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
        } else {
            Log.d(TAG, "inside validateUploadFiles: task completed");
            continueNextTask();
        }
    }

    /**
     * Uploads the head of fileArray into driveFolder: a worker thread copies the local bytes into
     * the new DriveContents, then creates a file titled with the local name and a MIME type
     * guessed from its extension. FileCreatedResultCallback removes the head and repeats with the
     * rest, so files go up one at a time in list order.
     */
    private class CreateFileCallback implements ResultCallback<DriveApi.DriveContentsResult> {

        private ArrayList<File> fileArray;
        private DriveFolder driveFolder;

        public CreateFileCallback(DriveFolder driveFolder, ArrayList<File> fileArrayList) {
            this.driveFolder = driveFolder;
            this.fileArray = fileArrayList;
        }

        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            // A failed contents request shows an error toast after two seconds and the upload
            // chain stops there.
            if (!result.getStatus().isSuccess()) {
                Log.d(TAG, "Error while going to create file");
                Handler handler=new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        checkForDialog(context.getResources().getString(
                                R.string.Error_while_creating_a_file_on_server));
                    }
                };
                handler.postDelayed(r, 2000);
                return;
            }
            final DriveContents driveContents = result.getDriveContents();

            // Perform I/O off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    // write content to DriveContents
                    OutputStream outputStream = driveContents.getOutputStream();
                    Log.d(TAG, "inside CreateFileCallBack filepath=" + fileArray.get(0).getAbsolutePath());
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(fileArray.get(0).getAbsolutePath());

                        byte[] buf = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, bytesRead);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            } if (outputStream != null) {
                                outputStream.flush();
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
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
     * After each successful create it adds one to the directory's counter in whatsAppJson or
     * photoPathJson, drops the uploaded file and either requests contents for the next file or
     * hands over to validateUploadFiles.
     */
    private class FileCreatedResultCallback implements ResultCallback<DriveFolder.DriveFileResult> {

        private ArrayList<File> fileArray;
        private DriveFolder driveFolder;

        public FileCreatedResultCallback(ArrayList<File> fileArrayList, DriveFolder driveFolder) {
            this.driveFolder = driveFolder;
            this.fileArray = fileArrayList;
        }

        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(TAG, "File not created successfully");
                Handler handler=new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        checkForDialog(context.getResources().getString(
                                R.string.error_while_getting_result));
                    }
                };
                handler.postDelayed(r, 2000);
                return;

            }
            Log.d(TAG, "File created successfully");
            if (isCurrentTask == 0) {
                String locationPath = BackupHelper.getFileWorkingDirectory(fileArray.get(0).getAbsolutePath(), "WhatsApp");
                // The key is removed and put back with the old count plus one, so a counter at 2
                // becomes 3; a key not yet present starts from 0.
                int totalUploaded = whatsAppJson.optInt(locationPath, 0);
                whatsAppJson.remove(locationPath);
                try {
                    whatsAppJson.put(locationPath, totalUploaded + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (isCurrentTask == 3) {
                String locationPath = BackupHelper.getFileWorkingDirectory(fileArray.get(0).getAbsolutePath(), "DCIM");
                int totalUploaded = photoPathJson.optInt(locationPath, 0);
                photoPathJson.remove(locationPath);
                try {
                    photoPathJson.put(locationPath, totalUploaded + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            fileArray.remove(0);
            if (fileArray.size() > 0) {
                Drive.DriveApi.newDriveContents(mGoogleApiClient)
                        .setResultCallback(new CreateFileCallback(driveFolder, fileArray));
            } else {
                validateUploadFiles();
            }


        }
    }


    /**
     * Dispatches on isCurrentTask once the target folder is found: tasks 0 and 3 upload the
     * matching local directory, 1 and 2 request contents for the contact or SMS zip, and 4 to 6
     * list the folder's children for pruning. When no folder matches, the task is skipped with
     * continueNextTask; a failed query does nothing further.
     */
    private class QueryFolderForUploadCallback implements ResultCallback<DriveApi.MetadataBufferResult> {

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            Log.d(TAG, "QueryFolderForUploadCallback: onResult "+result.getStatus());
            if(result.getStatus().isSuccess()){

                MetadataBuffer metadataBuffer =  result.getMetadataBuffer();

                if(metadataBuffer != null && metadataBuffer.getCount()>0){
                    Metadata metadata = metadataBuffer.get(0);
                    Log.d(TAG, "QueryFolderForUploadCallback: onResult, folder found:"+metadata.getTitle());
                    DriveId driveId = metadata.getDriveId();
                    if (isCurrentTask == 0 || isCurrentTask == 3) {
                        // tempLocalPaths.get(0) is the local directory aligned with the server
                        // path just queried.
                        uploadFiles(tempLocalPaths.get(0), driveId.asDriveFolder());
                    } else if (isCurrentTask == 1) {
                        contactDriveId = metadata.getDriveId();
                        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                .setResultCallback(driveContactsCallback);
                    } else if (isCurrentTask == 2) {
                        smsDriveId = metadata.getDriveId();
                        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                .setResultCallback(driveSmsCallback);
                    } else if (isCurrentTask == 4 || isCurrentTask == 5 || isCurrentTask == 6) {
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
     * Prunes one backup folder: with more than four children and at least one of them a file,
     * every child from index 5 on is deleted in listing order, one at a time, through
     * DeleteServerFileByDriveId. Example: seven children keep indexes 0 to 4 and delete 5 and 6;
     * exactly five delete nothing. Fewer children, or only subfolders, go straight to the next
     * task.
     */
    private class ListChildrenDeleteCallback implements ResultCallback<DriveApi.MetadataBufferResult> {

        DriveFolder driveFolder;

        public ListChildrenDeleteCallback(DriveFolder df) {
            this.driveFolder = df;
        }

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            MetadataBuffer metadataBufferList = result.getMetadataBuffer();

            if (metadataBufferList != null && metadataBufferList.getCount() > 4) {
                boolean isFilesExist = false;
                for (Metadata m : metadataBufferList) {
                    if (!m.isFolder()) {
                        isFilesExist = true;
                        break;
                    }
                }

                int startIndex = 0;
                ArrayList<DriveId> driveIdArrayList = new ArrayList<>();
                if (isFilesExist) {
                    // keep the first five entries, delete the rest
                    startIndex = 5;
                    for (int i = startIndex; i < metadataBufferList.getCount(); i++) {
                        driveIdArrayList.add(metadataBufferList.get(i).getDriveId());
                    }
                } else {
                    continueNextTask();
                    return;
                }

                if (driveIdArrayList.size() > 0) {
                    DriveFile driveFile = Drive.DriveApi.getFile(mGoogleApiClient,
                            driveIdArrayList.get(0));
                    driveFile.delete(mGoogleApiClient).setResultCallback(
                            new DeleteServerFileByDriveId(driveIdArrayList));
                } else {
                    continueNextTask();
                }
            } else {
                continueNextTask();
            }
        }
    }

    /**
     * Chooses which local files to upload. If the Drive folder already holds a file, the title of
     * the first child listed is taken as the last one sent, and only local files after its
     * case-insensitive match in the sorted array are uploaded; with no match nothing is sent. An
     * empty folder, or one with only subfolders, gets every local file.
     */
    private class ListChildrenCallback implements ResultCallback<DriveApi.MetadataBufferResult> {

        File[] files;
        DriveFolder driveFolder;

        public ListChildrenCallback(File[] fileList, DriveFolder df) {
            this.files = fileList;
            this.driveFolder = df;
        }

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                // A failed listing shows an error toast after two seconds and stops the chain.
                Handler handler=new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        checkForDialog(context.getResources().getString(
                                R.string.error_while_finding_list_of_files_within_drive_folder));
                    }
                };
                handler.postDelayed(r, 2000);
                return;
            }
            MetadataBuffer metadataBufferList = result.getMetadataBuffer();

            if (metadataBufferList != null && metadataBufferList.getCount() > 0) {
                boolean isFilesExist = false;
                for (Metadata m : metadataBufferList) {
                    if (!m.isFolder()) {
                        isFilesExist = true;
                        break;
                    }
                }

                ArrayList<File> fileArray = new ArrayList<>();
                if (isFilesExist) {
                    // only upload the local files that come after the last uploaded one
                    String lastName = metadataBufferList.get(0).getTitle();
                    boolean isLastRun = false;
                    for (int i = 0; i < files.length; i++) {
                        if (lastName.equalsIgnoreCase(files[i].getName())) {
                            isLastRun = true;
                        } else {
                            if (isLastRun) {
                                fileArray.add(files[i]);
                            }
                        }
                    }
                } else {
                    // The files are copied into a mutable ArrayList because the upload callbacks
                    // remove entries from it.
                    fileArray = new ArrayList<>(Arrays.asList(files));
                }
                // Nothing new to send counts as done for this directory.
                if (fileArray.size() > 0) {
                    Drive.DriveApi.newDriveContents(mGoogleApiClient)
                            .setResultCallback(new CreateFileCallback(driveFolder, fileArray));
                } else {
                    validateUploadFiles();
                }
            } else {
                ArrayList<File> fileArray = new ArrayList<>(Arrays.asList(files));
                if (fileArray.size() > 0) {
                    Drive.DriveApi.newDriveContents(mGoogleApiClient)
                            .setResultCallback(new CreateFileCallback(driveFolder, fileArray));
                } else {
                    validateUploadFiles();
                }
            }
        }
    }

    /**
     * Deletes the ids in order: each success removes the head and deletes the next, and an emptied
     * list calls continueNextTask. A failed delete stops the chain.
     */
    private class DeleteServerFileByDriveId implements ResultCallback<Status> {

        ArrayList<DriveId> driveIds;

        public DeleteServerFileByDriveId(ArrayList<DriveId> driveIds) {
            this.driveIds = driveIds;
        }

        @Override
        public void onResult(Status status) {
            if (!status.isSuccess()) {
                return;
            }
            driveIds.remove(0);
            if (driveIds.size() > 0) {
                DriveFile driveFile = Drive.DriveApi.getFile(mGoogleApiClient,
                        driveIds.get(0));
                driveFile.delete(mGoogleApiClient).setResultCallback(
                        new DeleteServerFileByDriveId(driveIds));
            } else {
                continueNextTask();
            }

        }
    }

    /**
     * Walks the folder entries from BackupHelper.getMetaDataValue one level at a time. Each entry
     * is looked up by title and property, and a match becomes the parent for the next lookup. The
     * first missing entry is created under parentDriveId, or under the Drive root when that is
     * null, and CreateFolderResultCallback creates every deeper entry without further queries.
     * With no entries left, validateDirectory continues.
     */
    private class QueryFolderResultCallback implements ResultCallback<DriveApi.MetadataBufferResult> {

        private String[] driveFolders;
        private DriveId parentDriveId;

        public QueryFolderResultCallback(String[] driveFolders, DriveId parentDriveId){
            this.driveFolders = driveFolders;
            this.parentDriveId = parentDriveId;
        }

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            Log.d(TAG, "QueryFolderResultCallback: onResult "+result.getStatus());
            if(result.getStatus().isSuccess()){

                MetadataBuffer metadataBuffer =  result.getMetadataBuffer();

                if(metadataBuffer != null && metadataBuffer.getCount()>0){
                    Metadata metadata = metadataBuffer.get(0);
                    Log.d(TAG, "QueryFolderResultCallback: onResult, folder found:"+metadata.getTitle());
                    DriveId driveId = metadata.getDriveId();
                    // Drops the matched entry: three entries e0, e1, e2 become e1, e2.
                    String[] splitStringArray = new String[driveFolders.length-1];
                    for (int i = 1; i <= splitStringArray.length; i++) {
                        splitStringArray[i - 1] = driveFolders[i];
                    }
                    if (splitStringArray.length > 0) {
                        Query query;
                        query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE,
                                        BackupHelper.getNameFromPath(splitStringArray[0])))
                                .addFilter(Filters.eq(approvalPropertyKey, splitStringArray[0]))
                                .build();
                        // The found folder's id goes on as the parent for the next level.
                        Drive.DriveApi.query(mGoogleApiClient, query)
                                .setResultCallback(new QueryFolderResultCallback(splitStringArray, driveId));
                    } else {
                        validateDirectory();
                    }
                }else{
                    Log.d(TAG, "QueryFolderResultCallback: onResult, folder NOT found:"+driveFolders[0]);
                    String[] splitStringArray = new String[driveFolders.length-1];
                    for(int i=1;i<=splitStringArray.length;i++){
                        splitStringArray[i-1] = driveFolders[i];
                    }

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(BackupHelper.getNameFromPath(driveFolders[0]))
                            .setCustomProperty(approvalPropertyKey, driveFolders[0])
                            .build();

                    // Null only on the first level, because createPath passes no parent.
                    if(parentDriveId == null){
                        Drive.DriveApi.getRootFolder(mGoogleApiClient).
                                createFolder(mGoogleApiClient, changeSet)
                                .setResultCallback(new CreateFolderResultCallback(splitStringArray));
                    }else{
                        DriveFolder driveFolder = Drive.DriveApi.getFolder(mGoogleApiClient, parentDriveId);
                        driveFolder.createFolder(mGoogleApiClient, changeSet)
                                .setResultCallback(new CreateFolderResultCallback(splitStringArray));
                    }
                }
            }else{
                // A failed query shows an error toast after two seconds and the chain stops.
                Handler handler=new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        checkForDialog(context.getResources().getString(
                                R.string.error_while_checking_for_folder_on_drive));
                    }
                };
                handler.postDelayed(r, 2000);
            }
        }
    }

    /**
     * Called once a server path fully exists. While other paths remain it drops the finished one
     * and walks the next; after the last one it looks up the first upload folder, with tasks 1 and
     * 2 using their single path.
     */
    private void validateDirectory() {
        if (tempServerPaths.size() > 1) {
            tempServerPaths.remove(0);
            createPath(BackupHelper.getMetaDataValue(tempServerPaths.get(0)));
        } else {
            if (isCurrentTask == 0 || isCurrentTask == 3) {
                // Only the last path is left at this point, so the list is refilled from
                // serverPaths for the upload pass that validateUploadFiles consumes.
                tempServerPaths = new ArrayList<>();
                tempServerPaths.addAll(serverPaths);
                String path = tempServerPaths.get(0).replaceAll("/", "-");
                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(path)))
                        .addFilter(Filters.eq(approvalPropertyKey, path)).build();
                Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
            } else if (isCurrentTask == 1) {
                String path = serverPaths.get(0).replaceAll("/", "-");
                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(path)))
                        .addFilter(Filters.eq(approvalPropertyKey, path)).build();
                Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
            } else if (isCurrentTask == 2) {
                String path = serverPaths.get(0).replaceAll("/", "-");
                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(path)))
                        .addFilter(Filters.eq(approvalPropertyKey, path)).build();
                Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
            }
        }
    }

    /**
     * Creates the remaining entries, each inside the folder just made, stripping the head each
     * time; when none remain it hands over to validateDirectory. A failure shows an error toast
     * after two seconds and stops.
     */
    private class CreateFolderResultCallback implements ResultCallback<DriveFolder.DriveFolderResult>{

        private String[] driveFolders;

        public CreateFolderResultCallback(String[] splitStringArray) {
            this.driveFolders = splitStringArray;
        }

        @Override
        public void onResult(DriveFolder.DriveFolderResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(TAG, "CreateFolderResultCallback: not success");
                Handler handler=new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        checkForDialog(context.getResources().getString(
                                R.string.error_while_creating_folder));
                    }
                };
                handler.postDelayed(r, 2000);
                return;
            }
            Log.d(TAG, "CreateFolderResultCallback: Folder created successfully");
            if (this.driveFolders.length > 0) {
                // The child is created inside the folder that was just made, so the calls build
                // one nested path.
                DriveId driveId = result.getDriveFolder().getDriveId();
                DriveFolder driveFolder = Drive.DriveApi.getFolder(mGoogleApiClient, driveId);

                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(BackupHelper.getNameFromPath(driveFolders[0]))
                        .setCustomProperty(approvalPropertyKey, driveFolders[0])
                        .build();
                String[] splitStringArray = new String[driveFolders.length - 1];
                for (int i = 1; i <= splitStringArray.length; i++) {
                    splitStringArray[i - 1] = driveFolders[i];
                }
                driveFolder.createFolder(mGoogleApiClient, changeSet)
                        .setResultCallback(new CreateFolderResultCallback(splitStringArray));

            } else {
                validateDirectory();
            }
        }
    }

    /**
     * Runs the next pending task in a fixed order: WhatsApp (0), contacts (1), SMS (2), photos
     * (3), then pruning of the WhatsApp Database (4), Contacts (5) and Sms (6) folders, and
     * finally the summary. Each branch clears its flag before starting and each task's async chain
     * calls this method again when done, so each call starts the next step.
     */
    private void continueNextTask() {
        String deviceModel = Build.MODEL;
        String myName = SelectQueries.getSetting(this, Settings.FIRST_NAME);
        if (isWhatsApp) {
            Log.d(TAG, "inside continueNextTask: begin whats app task");
            isWhatsApp = false;
            isCurrentTask = 0;
            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/";
            // The whole WhatsApp folder size is added up front, whether or not its files still
            // need uploading.
            folderSize += Commons.folderSize(new File(folderPath));
            populateLocalDirectories(folderPath, "/WhatsApp/");
        } else if (isContact) {
            isContact = false;
            Log.d(TAG, "inside continueNextTask: begin Contact task");
            isCurrentTask = 1;
            tempServerPaths = new ArrayList<>();
            serverPaths = new ArrayList<>();
            // Contacts and SMS each use a single server path; this slash form is also the property
            // set on their zip files.
            tempServerPaths.add(rootFolderName + myName + "'s " + deviceModel + "/" + "Contacts");
            serverPaths.add(rootFolderName + myName + "'s " + deviceModel + "/" + "Contacts");
            createPath(BackupHelper.getMetaDataValue(tempServerPaths.get(0)));
        } else if (isSms) {
            isSms = false;
            Log.d(TAG, "inside continueNextTask: begin sms task");
            isCurrentTask = 2;
            tempServerPaths = new ArrayList<>();
            serverPaths = new ArrayList<>();
            tempServerPaths.add(rootFolderName + myName + "'s " + deviceModel + "/" + "Sms");
            serverPaths.add(rootFolderName + myName + "'s " + deviceModel + "/" + "Sms");
            createPath(BackupHelper.getMetaDataValue(tempServerPaths.get(0)));
        } else if (isPhotoBackup) {
            isPhotoBackup = false;
            Log.d(TAG, "inside continueNextTask: begin photo task");
            isCurrentTask = 3;
            // Photos come from the public DCIM directory, and its size is added the same way as
            // WhatsApp's.
            File folder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);
            folderSize += Commons.folderSize(folder);
            populateLocalDirectories(folder.getAbsolutePath(), "/DCIM/");
            Log.d(TAG, "DCIM folder=" + folder);
        } else if (isWhatsAppDatabaseDelete) {
            Log.d(TAG, "inside validateUploadFiles: WhatsAppDelete completed");
            isWhatsAppDatabaseDelete = false;
            isCurrentTask = 4;
            // Pruning tasks skip the folder walk and query the existing folder by its dash-form
            // path; QueryFolderForUploadCallback routes them to ListChildrenDeleteCallback.
            String path = (rootFolderName + myName + "'s " + deviceModel + "/" + "WhatsApp/Database").
                    replaceAll("/", "-");
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(path)))
                    .addFilter(Filters.eq(approvalPropertyKey, path)).build();
            Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
        } else if (isContactDelete) {
            Log.d(TAG, "inside validateUploadFiles: ContactDelete completed");
            isContactDelete = false;
            isCurrentTask = 5;
            String path = (rootFolderName + myName + "'s " + deviceModel + "/" + "Contacts").
                    replaceAll("/", "-");
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(path)))
                    .addFilter(Filters.eq(approvalPropertyKey, path)).build();
            Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
        } else if (isSmsDelete) {
            Log.d(TAG, "inside validateUploadFiles: Sms Delete completed");
            isSmsDelete = false;
            isCurrentTask = 6;
            String path = (rootFolderName + myName + "'s " + deviceModel + "/" + "Sms").
                    replaceAll("/", "-");
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(path)))
                    .addFilter(Filters.eq(approvalPropertyKey, path)).build();
            Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderForUploadCallback());
        } else {
            Log.d(TAG, "inside continueNextTask: photos all task completed");
            // BACKUP_SIZE is written only when the total exceeds 5, otherwise the stored value is
            // kept.
            if (folderSize > 5) {
                InsertQueries.setSetting(this, Settings.BACKUP_SIZE, Commons.bytes2String(folderSize));
            }
            // The summary is written and sent before the run time is stored.
            generateJsonAndSend();
            Calendar calendar = Calendar.getInstance();
            InsertQueries.setSetting(this, Settings.BACKUPRUNTIME, "" + calendar.getTimeInMillis());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDestroy sets isActivityDestroyed, so a run that finishes after the screen
                    // is gone skips the UI refresh and the toast. The summary and BACKUPRUNTIME are
                    // still written before this point.
                    if (!isActivityDestroyed) {
                        // Calling onResume reloads the content flags this run cleared and re-arms
                        // the pruning flags, so another backup can start from the same screen.
                        onResume();
                        checkForDialog("Backup completed Successfully");
                    }
                }
            }, 3000);
        }
    }

    /**
     * Drops any dialog still shown.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Marks the activity as gone for the delayed completion handler.
     */
    @Override
    protected void onDestroy() {
        isActivityDestroyed = true;
        super.onDestroy();
    }

    /**
     * Combines the task summaries with the Google email, the backup mode and the time in seconds
     * into one JSON object, writes it to a text file from getOutputMediaFile, and sends that file
     * path and a date string as a BACKUP_SUMMARY message through OutgoingMsgProcessor.
     */
    private void generateJsonAndSend() {
        JSONObject fullJson = new JSONObject();
        try {
            if (whatsAppJson != null) {
                fullJson.put("whatsAppJson", whatsAppJson);
                Log.d(TAG, "whatsAppJson = " + whatsAppJson);
            }
            if (contactJson != null) {
                fullJson.put("contactJson", contactJson);
                Log.d(TAG, "contactJson = " + contactJson);
            }
            if (smsJson != null) {
                fullJson.put("smsJson", smsJson);
                Log.d(TAG, "smsJson = " + smsJson);
            }
            if (photoPathJson != null) {
                fullJson.put("photoPathJson", photoPathJson);
                Log.d(TAG, "photoPathJson = " + photoPathJson);
            }
            fullJson.put("GoogleEmailId",
                    SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL));
            fullJson.put("IsBackupThrough",
                    SelectQueries.getSetting(this, Settings.IS_BACKUP_THROUGH));
            // Seconds since the epoch, from integer division of the millisecond clock by 1000.
            String uploadTime = "" + System.currentTimeMillis() / 1000;
            fullJson.put("BackupTime", "" + uploadTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileWriter file = null;
        try {
            File mediaFile = getOutputMediaFile();
            file = new FileWriter(mediaFile);
            file.append(fullJson.toString());
            file.flush();
            file.close();
            String filePath = mediaFile.getAbsolutePath();

            String date = Commons.getDateNTimeString(new Date());
            // content carries two strings: index 0 is the summary file path, index 1 the formatted
            // date.
            ArrayList<String> ids = new ArrayList<>();

            ids.clear();
            ids.add(filePath);
            ids.add(date);
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.type = MsgType.BACKUP_SUMMARY;
            messageEntity.content = ids;
            messageEntity.id = SelectQueries.getMinMsgId(this);
            OutgoingMsgProcessor.processOutgoingMessage(this, messageEntity);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns LB_<yyyyMMdd_HHmmss>.txt under Constants.IMG_PATH, creating the directory first, or
     * null if it cannot be created. Two calls in the same second give the same file, and
     * FileWriter then overwrites it.
     */
    private  File getOutputMediaFile(){
        File mediaStorageDir = new File(Constants.IMG_PATH);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Create a file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "LB_"+ timeStamp + ".txt");
        Log.d(TAG, mediaFile.getAbsolutePath());
        return mediaFile;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from Commons.getLang, so each resource lookup
        // in this screen uses that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    /**
     * Reloads which contents to back up from the IS_*_BACKUP settings. A missing setting is stored
     * as "false" but leaves the flag as it is, so on a fresh screen that content is still backed
     * up once because the fields start true; later visits read "false". The three pruning flags
     * are re-armed on every resume.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            Analytics.analyticsData(context,BackupIntroDirectActivity.class.getSimpleName());
            String contactResult = SelectQueries.getSetting(this, Settings.IS_CONTACT_BACKUP);
            String smsResult = SelectQueries.getSetting(this, Settings.IS_SMS_BACKUP);
            String whatsAppResult = SelectQueries.getSetting(this, Settings.IS_WHATSAPP_BACKUP);
            String photoResult = SelectQueries.getSetting(this, Settings.IS_PHOTO_BACKUP);
            Log.d(TAG, "con res=" + contactResult + " sms res= " + smsResult + " whatsApp res= "
                    + whatsAppResult);
            if ("".equals(contactResult)) {
                InsertQueries.setSetting(this, Settings.IS_CONTACT_BACKUP, "false");
            } else if ("true".equals(contactResult)) {
                isContact = true;
            } else {
                isContact = false;
            }
            if ("".equals(smsResult)) {
                InsertQueries.setSetting(this, Settings.IS_SMS_BACKUP, "false");
            } else if ("true".equals(smsResult)) {
                isSms = true;
            } else {
                isSms = false;
            }
            if ("".equals(whatsAppResult)) {
                InsertQueries.setSetting(this, Settings.IS_WHATSAPP_BACKUP, "false");
            } else if ("true".equals(whatsAppResult)) {
                isWhatsApp = true;
            } else {
                isWhatsApp = false;
            }

            if ("".equals(photoResult)) {
                InsertQueries.setSetting(this, Settings.IS_PHOTO_BACKUP, "false");
            } else if ("true".equals(photoResult)) {
                isPhotoBackup = true;
            } else {
                isPhotoBackup = false;
            }
            isWhatsAppDatabaseDelete = true;
            isContactDelete = true;
            isSmsDelete = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (progressHolder.getVisibility() == View.GONE) {
            SelectQueries.getSetting(BackupIntroDirectActivity.this, Settings.GOOGLE_EMAIL);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e("Focus debug", "Focus changed !");

        // Losing focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which asks the system to close its
        // dialogs such as the notification shade.
        if (! hasFocus) {
            Log.e("Focus debug", "Lost focus !");
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    /**
     * Without a stored EMAIL_ID the user goes to ActivityStartV2 marked as a new user, otherwise
     * to the dashboard. Both start with NEW_TASK, CLEAR_TOP and NO_HISTORY and finish this screen.
     */
    @Override
    public void onBackPressed() {
        if (email != null && email.equalsIgnoreCase("")) {
            Intent i = new Intent(this, ActivityStartV2.class);
            i.putExtra("BackupIntroDirectActivity", "autoXsetup");
            i.putExtra("DirectCustomDashboardActivity", "newUser");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags replaces all flags, so the current ones are OR-ed in to keep NEW_TASK and
            // CLEAR_TOP.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | i.getFlags());
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(this, DirectCustomDashboardActivity.class);
            i.putExtra("BackupIntroDirectActivity", "autoXsetup");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | i.getFlags());
            startActivity(i);
            finish();
        }
    }

    /**
     * The toolbar home button leads to the same two screens as onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (email != null && email.equalsIgnoreCase("")) {
                    Intent i = new Intent(this, ActivityStartV2.class);
                    i.putExtra("BackupIntroDirectActivity", "autoXsetup");
                    i.putExtra("DirectCustomDashboardActivity", "newUser");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | i.getFlags());
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(this, DirectCustomDashboardActivity.class);
                    i.putExtra("BackupIntroDirectActivity", "autoXsetup");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | i.getFlags());
                    startActivity(i);
                    finish();

                }
                break;}

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the folder walk at the first entry with no parent; QueryFolderResultCallback goes on
     * from there.
     */
    private void createPath(String[] driveFolders) {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(driveFolders[0])))
                .addFilter(Filters.eq(approvalPropertyKey, driveFolders[0])).build();
        Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new QueryFolderResultCallback(driveFolders, null));

    }

    /**
     * Shows a one-step guide on the setup button; it cannot be dismissed by tapping outside and
     * its listener reacts to nothing.
     */
    private void startTapSequence(){

        helpSequence =  new TapTargetSequence(this)
                .targets(
                        TapTarget.forView(findViewById(R.id.backup_Sett), context.getResources().
                                        getString(R.string.miBkup),
                                context.getResources().
                                        getString(R.string.button_to_setup_miBkup_with_your_existing_gmail))
                                .outerCircleColor(R.color.yellow)      // Specify a color for the outer circle
                                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                                .targetCircleColor(R.color.black)   // Specify a color for the target circle
                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                .titleTextColor(R.color.black)      // Specify the color of the title text
                                .descriptionTextSize(10)            // Specify the size (in sp) of the description text
                                .descriptionTextColor(R.color.black)  // Specify the color of the description text
                                .textColor(R.color.black)           // Specify a color for both the title and description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .dimColor(R.color.black)            // Dim behind the view with the given color
                                .drawShadow(true)                   // Whether to draw a drop shadow or not
                                .cancelable(false)                  // Whether tapping outside the outer circle dismisses the view
                                .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                               )
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                });
        helpSequence.start();
    }

    /**
     * Restore runs two independent lookups by the slash-form Contacts and Sms paths and opens the
     * first file each returns: contacts go to saveContactResultCallback, SMS to
     * saveSmsResultCallback. The contacts branch hides the progress view; the SMS branch shows
     * nothing when no file is found.
     */
    public void onSave() {
        try {
            progressHolder.setVisibility(View.VISIBLE);
            String myName = SelectQueries.getSetting(this, Settings.FIRST_NAME);
            String deviceModel = Build.MODEL;
            Query query;
            query = new Query.Builder()
                    .addFilter(Filters.eq(approvalPropertyKey, rootFolderName + myName + "'s " + deviceModel + "/" + "Contacts"))
                    .build();
            Drive.DriveApi.query(mGoogleApiClient, query)
                    .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                        @Override
                        public void onResult(DriveApi.MetadataBufferResult result) {

                            if (!result.getStatus().isSuccess()) {
                                Log.d(TAG, "No dallario folder found while saving");
                                // A failed contacts query hides progress at once; an empty result
                                // does so two seconds later.
                                progressHolder.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(),
                                        R.string.sorry_no_restore_files_found, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Log.d(TAG, "dallario folder found while saving");
                            MetadataBuffer dallarioFolder = result.getMetadataBuffer();
                            if (dallarioFolder != null && dallarioFolder.getCount() > 0) {
                                DriveFile file = dallarioFolder.get(0).getDriveId().asDriveFile();
                                file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
                                        .setResultCallback(saveContactResultCallback);
                            } else {
                                Handler handler=new Handler();
                                Runnable r = new Runnable() {
                                    public void run() {
                                        checkForDialog(context.getResources().getString(
                                                R.string.sorry_no_restore_files_found));
                                    }
                                };
                                handler.postDelayed(r, 2000);
                            }
                        }
                    });
            // SMS restore: the first zip tagged with this device's Sms path goes to saveSmsResultCallback.
            Query smsQuery = new Query.Builder()
                    .addFilter(Filters.eq(approvalPropertyKey, rootFolderName + myName + "'s " + deviceModel + "/" + "Sms"))
                    .build();
            Drive.DriveApi.query(mGoogleApiClient, smsQuery)
                    .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                        @Override
                        public void onResult(DriveApi.MetadataBufferResult result) {
                            MetadataBuffer smsFiles = result.getMetadataBuffer();
                            if (result.getStatus().isSuccess() && smsFiles != null && smsFiles.getCount() > 0) {
                                smsFiles.get(0).getDriveId().asDriveFile()
                                        .open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
                                        .setResultCallback(saveSmsResultCallback);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the default-SMS handshake and the connection retry. On API 19 the current default
     * package is checked directly instead of the result code; from API 21 RESULT_OK counts. Any
     * other answer repeats the same request, so DEF_SMS_REQ keeps asking until this app becomes
     * default and PRE_SMS_REQ keeps asking to hand the role back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DEF_SMS_REQ :
                if ((Build.VERSION.SDK_INT == 19 && isDefaultSmsApp(BackupIntroDirectActivity.this)) ||
                        (Build.VERSION.SDK_INT >= 21 && resultCode == RESULT_OK)) {
                    progressHolder.setVisibility(View.VISIBLE);
                    insertSms();
                } else {
                    Intent defIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    defIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    startActivityForResult(defIntent, DEF_SMS_REQ);
                }
                break;
            case PRE_SMS_REQ:
                if ((Build.VERSION.SDK_INT == 19 && !isDefaultSmsApp(this)) ||
                        (Build.VERSION.SDK_INT >= 21 && resultCode == RESULT_OK)) {
                    // nothing to do
                } else {
                    Intent defIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    defIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
                    startActivityForResult(defIntent, PRE_SMS_REQ);
                }
                break;
            case REQUEST_CODE_RESOLUTION:
                if (resultCode == RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    JSONArray smsArray;
    String defaultSmsApp;
    /**
     * True when Telephony reports this package as the default SMS app; the annotation marks it as
     * a KitKat API.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.
                getDefaultSmsPackage(context));
    }

    /**
     * Ends a run from the UI side: hides the progress view and shows display as a long toast.
     */
    private void checkForDialog(String display) {

        progressHolder.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), display, Toast.LENGTH_LONG).show();

    }

    /**
     * Writes every entry of smsArray into the SMS inbox as read messages, with defaults for a
     * missing address or body and date fields only when present. A JSONException stops the loop at
     * that entry, leaving earlier rows inserted. Afterwards, if this app is still default, it asks
     * to hand the role back to defaultSmsApp.
     */
    public void insertSms() {

        try {
            for (int i = 0; i < smsArray.length(); i++) {
                JSONObject object = smsArray.getJSONObject(i);

                // set content values
                ContentValues values = new ContentValues();
                values.put(Telephony.Sms.ADDRESS, object.optString(Telephony.Sms.ADDRESS,
                        "+910000000000"));
                values.put(Telephony.Sms.BODY, object.optString(Telephony.Sms.BODY,
                        "Empty Message"));
                if (object.has(Telephony.Sms.DATE)) {
                    // generateSmsZipFile stored the dates as strings; optLong turns numeric
                    // strings back into long values.
                    values.put(Telephony.Sms.DATE, object.optLong(Telephony.Sms.DATE));
                }
                if (object.has(Telephony.Sms.DATE_SENT)) {
                    values.put(Telephony.Sms.DATE_SENT, object.optLong(Telephony.Sms.DATE_SENT));
                }
                // Every restored message goes into the inbox and is marked read, whatever its
                // original state.
                values.put(Telephony.Sms.READ, true);
                getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressHolder.setVisibility(View.GONE);
        // change back to original
        if (Build.VERSION.SDK_INT >= 19 &&
                getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            Intent defIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            defIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
            startActivityForResult(defIntent, PRE_SMS_REQ);
        }
    }

    /**
     * Exports each phone row's contact as a vCard into one .vcf file, zips it to contactZipPath
     * and deletes the .vcf. It returns the number of phone rows, or 0 when there are none or no
     * cursor was kept.
     */
    private int generateContactZipFile() {
        try {
            String vcfPath = Constants.fldr + "/" + System.currentTimeMillis() + ".vcf";
            Log.d(TAG, "contactPath = " + vcfPath);
            File vcfFile = new File(vcfPath);
            FileOutputStream outputStream = null;
            try {
                if (!vcfFile.exists()) {
                    vcfFile.createNewFile();
                }
                outputStream = new FileOutputStream(vcfFile, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, null, null, null);
                // No rows: the cursor is closed and cleared and the empty file dropped, so the
                // caller sees 0 and skips the upload.
                if (!phones.moveToFirst()) {
                    phones.close();
                    phones = null;
                    vcfFile.delete();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    return 0;
                }
                for (int i = 0; i < phones.getCount(); i++) {
                    // The lookup key addresses the contact's vCard through CONTENT_VCARD_URI.
                    String lookupKey = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                    AssetFileDescriptor fd = null;
                    InputStream fis = null;
                    try {
                        fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                        FileDescriptor fileDescriptor = fd.getFileDescriptor();
                        fis = new FileInputStream(fileDescriptor);
                        // Read to the end of the stream: the declared length is often unknown.
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        Commons.copy(fis, buf);
                        String vCard = new String(buf.toByteArray());
                        outputStream.write(vCard.getBytes());
                        Log.d("Vcard", vCard);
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
                    // The loop counts with getCount and steps the cursor by hand, so moveToNext
                    // must run even after a failed read.
                    phones.moveToNext();
                }
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A fresh timestamp names the zip; the upload callback reads this field.
                    contactZipPath = Constants.fldr + "/" + System.currentTimeMillis() + ".zip";
                    Log.d(TAG, "contactZipPath = " + contactZipPath);
                    Commons.zip(vcfPath, contactZipPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (vcfFile.exists()) {
                vcfFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (phones != null) {
            int count = phones.getCount();
            phones.close();
            phones = null;
            return count;
        }
        return 0;
    }

    /**
     * Writes the SMS inbox as a JSON array of objects with address, person, date, date_sent and
     * body, zips it to smsZipPath and deletes the JSON file. It returns the inbox row count, or 0
     * without SMS permission, with an empty inbox or when no cursor was obtained.
     */
    private int generateSmsZipFile() {
        Cursor cursor = null;
        try {
            String jsonPath = Constants.fldr + "/" + System.currentTimeMillis() + ".json";
            Log.d(TAG, "smsPath = " + jsonPath);
            File jsonFile = new File(jsonPath);
            FileOutputStream outputStream;
            try {
                if (!jsonFile.exists()) {
                    jsonFile.createNewFile();
                }
                outputStream = new FileOutputStream(jsonFile, false);
            } catch (Exception e) {
                e.printStackTrace();
                outputStream = null;
            }
            // Checked after the file is created, so a refusal deletes it again.
            if (ContextCommons.checkSMSPermission(getApplicationContext()) != PackageManager.PERMISSION_GRANTED) {
                jsonFile.delete();
                if (outputStream != null) {
                    outputStream.close();
                }
                return 0;
            }
            cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
            JSONArray smsList = new JSONArray();
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
                jsonFile.delete();
                if (outputStream != null) {
                    outputStream.close();
                }
                return 0;
            }
            do {
                JSONObject object = new JSONObject();
                String msgData = "";
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    msgData = " " + cursor.getColumnName(i) + ":" + cursor.getString(i);
                    try {
                        if (cursor.getColumnName(i).equalsIgnoreCase("address") && cursor.getString(i) != null) {
                            object.put("address", cursor.getString(i));
                        } else if (cursor.getColumnName(i).equalsIgnoreCase("person") && cursor.getString(i) != null) {
                            object.put("person", cursor.getString(i));
                        } else if (cursor.getColumnName(i).equalsIgnoreCase("date") && cursor.getString(i) != null) {
                            object.put("date", cursor.getString(i));
                        } else if (cursor.getColumnName(i).equalsIgnoreCase("date_sent") && cursor.getString(i) != null) {
                            object.put("date_sent", cursor.getString(i));
                        } else if (cursor.getColumnName(i).equalsIgnoreCase("body") && cursor.getString(i) != null) {
                            object.put("body", cursor.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // a message is complete once its body has been read
                    if (!"error".equals(object.optString("body", "error"))) {
                        smsList.put(object);
                        object = new JSONObject();
                    }
                }
                Log.d(TAG, "Msg data=" + msgData);
            } while (cursor.moveToNext());
            try {
                outputStream.write(smsList.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            smsZipPath = Constants.fldr + "/" + System.currentTimeMillis() + ".zip";
            Log.d(TAG, "smsZipPath = " + smsZipPath);
            Commons.zip(jsonPath, smsZipPath);
            if (jsonFile.exists()) {
                jsonFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    @Override
    protected void onPause() {
        GoogleApiClient client = mGoogleApiClient;
        super.onPause();
    }

    /**
     * Without a resolution Play services shows its own error dialog; otherwise the resolution
     * screen starts and onActivityResult reconnects on RESULT_OK.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "GoogleApiClient connection failed: " + result.toString());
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
     * Continues whichever action asked for the connection: backup through startBackUp when it came
     * from the setup button with no stored email, otherwise startNewBackUp; restore through
     * onSave.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "API client connected.");
        isConnected = true;
        if (isBackupClick) {
            if (isFromAutoX) {
                startBackUp();
            } else {
                startNewBackUp();
            }
        } else if (isRestoreClick) {

            onSave();
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        Log.d(TAG, "GoogleApiClient connection suspended");
    }

    /**
     * Returns true only when GET_ACCOUNTS and READ_CONTACTS are both granted; otherwise it
     * requests the missing ones and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkAndRequestPermissions() {
        int account = ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
        int contact = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
        ContextCommons.checkSMSPermission(getApplicationContext());

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (account != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.GET_ACCOUNTS);
        }
        if (contact != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_CONTACTS);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Both entries start as granted, so a permission not asked in this round counts as
                // granted; only READ_CONTACTS decides what happens next.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with both permissions
                perms.put(android.Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);

                // An empty result, as when the request is interrupted, does nothing.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(android.Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "sms & location services permission granted");
                        Intent intent = new Intent(this, GoogleDriveActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        // permission denied without "never ask again": explain and ask again
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
                            showDialogOK(context.getResources().getString(R.string.service_permissions_are_required),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                            }
                                        }
                                    });
                        }
                        // permission denied with "never ask again": send the user to the app settings
                        else {
                            explain(context.getResources().getString(R.string.you_need_to_give_some_mandatory_permissions_to_continue));
                        }
                    }
                }
            }
        }

    }

    /**
     * Both buttons share okListener; the listener passed here acts only on BUTTON_POSITIVE, so
     * Cancel just closes the dialog.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, okListener)
                .create()
                .show();
    }

    /**
     * Yes opens this app's system settings page so permissions can be granted there; Cancel
     * finishes the screen.
     */
    private void explain(String msg) {
        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent intent = new Intent();
                        intent.setAction(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                        finish();

                    }
                });
        dialog.show();
    }
}
