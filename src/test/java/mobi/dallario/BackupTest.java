package mobi.dallario;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.view.View;
import android.widget.Switch;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;

import static android.os.Looper.getMainLooper;
import static mobi.dallario.ToolsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore through the Drive stand-in (a folder of this app). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL:+4712345678\nEND:VCARD\n";

    /** The phone's contacts: one phone row, its vCard by lookup key. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"lookup"});
            c.addRow(new Object[]{"ann"});
            return c;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            try {
                File f = File.createTempFile("vcard", ".vcf");
                new FileWriter(f).append(uri.getLastPathSegment().equals("ann") ? VCARD : "").close();
                return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Contacts whose vCard asset declares no length, as the contacts provider does. */
    public static class UnknownLengthContacts extends Contacts {
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            return new AssetFileDescriptor(super.openAssetFile(uri, mode).getParcelFileDescriptor(), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
    }

    /** The phone's SMS inbox; it keeps what is written to it. */
    public static class Inbox extends Contacts {
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            inserted.add(v);
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "address", "date", "body"});
            c.addRow(new Object[]{1, "+4798765432", "1700000000000", "See you at five"});
            return c;
        }
    }

    private Application app;
    private File drive;
    private Inbox inbox;

    @Before
    public void setUp() throws Exception {
        ToolsTestSupport.freshStatics();
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
        drive = new File(app.getFilesDir(), "drive-standin/miBkup/Ann's " + Build.MODEL);
        InsertQueries.setSetting(app, Settings.FIRST_NAME, "Ann");
        InsertQueries.setSetting(app, Settings.IS_BACKUP_THROUGH, "both");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        PackageInfo driveApp = new PackageInfo();
        driveApp.packageName = "com.google.android.apps.docs";
        shadowOf(app.getPackageManager()).installPackage(driveApp);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        inbox = Robolectric.setupContentProvider(Inbox.class, "sms");
    }

    private static String unzip(File zip) throws Exception {
        ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
        in.getNextEntry();
        return ToolsTestSupport.read(in);
    }

    /** A zip of one entry on Drive, tagged with this device's path for that folder. */
    private void putOnDrive(String folder, String entry, String text) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry(entry));
        out.write(text.getBytes("UTF-8"));
        out.close();
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Drive.API).build();
        Drive.DriveApi.newDriveContents(client).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                try {
                    OutputStream os = result.getDriveContents().getOutputStream();
                    os.write(zip.toByteArray());
                    os.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                Drive.DriveApi.getRootFolder(client).createFile(client, new MetadataChangeSet.Builder().setTitle("AnnMy" + folder + "1.zip")
                        .setCustomProperty(new CustomPropertyKey("DallarioKey", CustomPropertyKey.PUBLIC),
                                "miBkup/Ann's " + Build.MODEL + "/" + folder).build(), result.getDriveContents());
            }
        });
    }

    /** Picks ann@example.com in the account choice that the screen's failed Drive connection opens. */
    private static void chooseAccount(Activity screen) throws Exception {
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity choice = Robolectric.buildActivity(Class.forName(signIn.getComponent().getClassName()).asSubclass(Activity.class), signIn).setup().get();
        Intent accounts = shadowOf(choice).getNextStartedActivityForResult().intent;
        shadowOf(choice).receiveResult(accounts, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        shadowOf(screen).receiveResult(signIn, shadowOf(choice).getResultCode(), null);
        while (shadowOf(screen).getNextStartedActivity() != null) ; // the sign-in and account screens, answered
        shadowOf(getMainLooper()).idle();
    }

    /** The sources the backup takes, as the screen's switches store them; never WhatsApp or photos. */
    private void backUpOnly(boolean contacts, boolean sms) {
        InsertQueries.setSetting(app, Settings.IS_CONTACT_BACKUP, String.valueOf(contacts));
        InsertQueries.setSetting(app, Settings.IS_SMS_BACKUP, String.valueOf(sms));
        InsertQueries.setSetting(app, Settings.IS_WHATSAPP_BACKUP, "false");
        InsertQueries.setSetting(app, Settings.IS_PHOTO_BACKUP, "false");
    }

    private File only(File folder) {
        File[] files = folder.listFiles((d, name) -> !name.startsWith("."));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void backupButtonPutsContactsAndSmsOnDriveAndQueuesSummary() throws Exception {
        backUpOnly(true, true);
        BackupIntroDirectActivity screen = Robolectric.buildActivity(BackupIntroDirectActivity.class).setup().get();

        screen.nxt(screen.findViewById(R.id.backup));
        chooseAccount(screen);
        await(() -> !"".equals(SelectQueries.getSetting(app, Settings.BACKUPRUNTIME)));

        assertEquals(VCARD, unzip(only(new File(drive, "Contacts"))));
        assertTrue(unzip(only(new File(drive, "Sms"))).contains("See you at five"));
        assertTrue(SelectQueries.getSetting(app, Settings.BACKUP_SIZE).endsWith("B"));
        List<String> summary = ToolsTestSupport.queued(app, MsgType.BACKUP_SUMMARY);
        assertEquals(1, summary.size());
        assertEquals(1, new JSONObject(ToolsTestSupport.reportFile(summary.get(0))).getJSONObject("smsJson").length());
    }

    @Test
    public void backupKeepsContactsWhoseVcardDeclaresNoLength() throws Exception {
        Robolectric.setupContentProvider(UnknownLengthContacts.class, "com.android.contacts");
        backUpOnly(true, false);
        BackupIntroDirectActivity screen = Robolectric.buildActivity(BackupIntroDirectActivity.class).setup().get();

        screen.nxt(screen.findViewById(R.id.backup));
        chooseAccount(screen);
        await(() -> !"".equals(SelectQueries.getSetting(app, Settings.BACKUPRUNTIME)));

        assertEquals(VCARD, unzip(only(new File(drive, "Contacts"))));
    }

    @Test
    public void backupFinishedWhileAwayLetsTheNextBackupStart() throws Exception {
        backUpOnly(true, false);
        ActivityController<BackupIntroDirectActivity> controller = Robolectric.buildActivity(BackupIntroDirectActivity.class).setup();
        BackupIntroDirectActivity screen = controller.get();

        screen.nxt(screen.findViewById(R.id.backup));
        chooseAccount(screen);
        controller.pause().stop();
        await(() -> !"".equals(SelectQueries.getSetting(app, Settings.BACKUPRUNTIME)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.start().resume();

        assertEquals(View.GONE, screen.findViewById(R.id.progress_holder).getVisibility());
    }

    @Test
    public void restoreButtonOpensTheBackedUpVcardThroughTheFileProvider() throws Exception {
        putOnDrive("Contacts", "contacts.vcf", VCARD);
        BackupIntroDirectActivity screen = Robolectric.buildActivity(BackupIntroDirectActivity.class).setup().get();

        screen.nxt(screen.findViewById(R.id.restore));
        chooseAccount(screen);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        assertEquals("mobi.dallario.fileprovider", view.getData().getAuthority());
        assertEquals(VCARD, ToolsTestSupport.read(app.getContentResolver().openInputStream(view.getData())));
    }

    @Test
    public void restoreButtonWritesTheSmsBackWhileTheDefaultSmsAppAndHandsTheRoleBack() throws Exception {
        putOnDrive("Sms", "1.json", "[{\"address\":\"+4798765432\",\"body\":\"See you at five\"}]");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        BackupIntroDirectActivity screen = Robolectric.buildActivity(BackupIntroDirectActivity.class).setup().get();

        screen.nxt(screen.findViewById(R.id.restore));
        chooseAccount(screen);
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(app.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);

        assertEquals(1, inbox.inserted.size());
        assertEquals("See you at five", inbox.inserted.get(0).getAsString("body"));
        assertEquals("+4798765432", inbox.inserted.get(0).getAsString("address"));
        Intent handBack = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.messaging", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void restoredSmsKeepTheirDates() throws Exception {
        putOnDrive("Sms", "1.json", "[{\"address\":\"+4798765432\",\"date\":\"1700000000000\",\"body\":\"See you at five\"}]");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        BackupIntroDirectActivity screen = Robolectric.buildActivity(BackupIntroDirectActivity.class).setup().get();

        screen.nxt(screen.findViewById(R.id.restore));
        chooseAccount(screen);
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        assertEquals(Long.valueOf(1700000000000L), inbox.inserted.get(0).getAsLong("date"));
    }

    @Test
    public void scheduledBackupRunsWithoutTheScreen() throws Exception {
        backUpOnly(false, false);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        new FileWriter(new File(camera, "IMG_1.jpg")).append("jpeg bytes").close();
        GoogleDriveActivity settings = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        chooseAccount(settings);

        ((Switch) settings.findViewById(R.id.photoToggle)).setChecked(true);
        settings.onClick(settings.findViewById(R.id.googleBackupOption));
        ShadowDialog.getLatestDialog().findViewById(R.id.rd_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("86400000", SelectQueries.getSetting(app, Settings.BACKUPSCHEDULE));

        new AlarmBackUpReceiver().onReceive(app, ToolsTestSupport.alarmFor(settings, AlarmBackUpReceiver.class));
        Intent service = ToolsTestSupport.startedService(app, BackUpService.class);
        assertEquals(BackUpService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackUpService.class, service).create().startCommand(0, 1);
        await(() -> !"".equals(SelectQueries.getSetting(app, Settings.BACKUPRUNTIME)));

        assertEquals("jpeg bytes", ToolsTestSupport.read(new java.io.FileInputStream(new File(drive, "DCIM/Camera/IMG_1.jpg"))));
        List<String> summary = ToolsTestSupport.queued(app, MsgType.BACKUP_SUMMARY);
        JSONObject sent = new JSONObject(ToolsTestSupport.reportFile(summary.get(0)));
        assertEquals(1, sent.getJSONObject("photoPathJson").getInt("DCIM/Camera"));
        assertEquals("ann@example.com", sent.getString("GoogleEmailId"));
    }

    @Test
    public void scheduledBackupWaitsForTheChosenNetwork() throws Exception {
        InsertQueries.setSetting(app, Settings.IS_BACKUP_THROUGH, "wifi");
        BackUpService service = Robolectric.buildService(BackUpService.class).create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", SelectQueries.getSetting(app, Settings.BACKUPRUNTIME));
    }
}
