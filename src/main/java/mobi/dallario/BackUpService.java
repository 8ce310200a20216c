package mobi.dallario;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.outgoing.OutgoingMsgProcessor;
import mobi.dallario.utility.BackupHelper;

/**
 * The scheduled backup (AlarmBackUpReceiver): the backup screen's backup without the screen, run
 * on a worker thread. What GoogleDriveActivity chose (IS_WHATSAPP/CONTACT/SMS/PHOTO_BACKUP; only
 * "true" counts, as on the backup screens) goes over the chosen network (IS_BACKUP_THROUGH) into the
 * same Drive folders "miBkup/<first name>'s <model>/..." tagged as BackupHelper describes; the
 * newest five WhatsApp/Database, Contacts and Sms backups are kept; then BACKUP_SIZE and
 * BACKUPRUNTIME are stored and the BS summary is queued.
 */
public class BackUpService extends Service implements GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = BackUpService.class.getSimpleName();
    private static final CustomPropertyKey KEY = new CustomPropertyKey("DallarioKey", CustomPropertyKey.PUBLIC);

    private GoogleApiClient client;
    private boolean running;
    private String root;
    private String zipPath;
    private long folderSize;
    private JSONObject whatsAppJson, contactJson, smsJson, photoPathJson;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            return START_NOT_STICKY;
        }
        if (!networkAllowed()) {
            Logger.d(TAG, "backup skipped: not on the chosen network");
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        String account = SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL);
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this).addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this);
        if (!"".equals(account)) {
            builder.setAccountName(account);
        }
        client = builder.build();
        client.connect();
        return START_NOT_STICKY;
    }

    /** "wifi" (also when unset), "data" or "both", as on the backup screen. */
    private boolean networkAllowed() {
        String through = SelectQueries.getSetting(this, Settings.IS_BACKUP_THROUGH);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo data = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean wifiOn = wifi != null && wifi.isConnected();
        boolean dataOn = data != null && data.isConnected();
        return "both".equals(through) ? wifiOn || dataOn : "data".equals(through) ? dataOn : wifiOn;
    }

    @Override
    public void onConnected(Bundle bundle) {
        new Thread(TAG) {
            @Override
            public void run() {
                backUp();
            }
        }.start();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    private boolean chosen(Settings setting) {
        return "true".equals(SelectQueries.getSetting(this, setting));
    }

    private void backUp() {
        try {
            root = "miBkup/" + SelectQueries.getSetting(this, Settings.FIRST_NAME) + "'s " + Build.MODEL;
            folderSize = 0;
            if (chosen(Settings.IS_WHATSAPP_BACKUP)) {
                File whatsApp = new File(Environment.getExternalStorageDirectory(), "WhatsApp");
                folderSize += Commons.folderSize(whatsApp);
                whatsAppJson = new JSONObject().put("whatsAppFolderSize", Commons.folderSize(whatsApp));
                uploadFolders(whatsApp, "WhatsApp", whatsAppJson);
            }
            if (chosen(Settings.IS_CONTACT_BACKUP)) {
                DriveFolder folder = folder(root + "/Contacts");
                contactJson = uploadZip(folder, root + "/Contacts", contactsZip(), "MyContacts", "no contacts fond");
            }
            if (chosen(Settings.IS_SMS_BACKUP)) {
                DriveFolder folder = folder(root + "/Sms");
                smsJson = uploadZip(folder, root + "/Sms", smsZip(), "MySms", "no sms found");
            }
            if (chosen(Settings.IS_PHOTO_BACKUP)) {
                File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                folderSize += Commons.folderSize(dcim);
                photoPathJson = new JSONObject();
                uploadFolders(dcim, "DCIM", photoPathJson);
            }
            for (String kept : new String[]{"/WhatsApp/Database", "/Contacts", "/Sms"}) {
                prune(root + kept);
            }
            if (folderSize > 5) {
                InsertQueries.setSetting(this, Settings.BACKUP_SIZE, Commons.bytes2String(folderSize));
            }
            sendSummary();
            InsertQueries.setSetting(this, Settings.BACKUPRUNTIME, "" + System.currentTimeMillis());
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        running = false;
        stopSelf();
    }

    /** Each sub-folder's new non-empty files (after the last one uploaded there), counted per folder. */
    private void uploadFolders(File top, String name, JSONObject counts) throws Exception {
        ArrayList<String> dirs = new ArrayList<>();
        BackupHelper.getSubDirectories(top, dirs);
        for (String dir : BackupHelper.filterDirectory(dirs)) {
            counts.put(BackupHelper.getFileWorkingDirectory(dir, name), 0);
            DriveFolder folder = folder(root + dir.substring(dir.indexOf("/" + name + "/")));
            File[] files = BackupHelper.sortFileByDate(new File(dir).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.length() > 0;
                }
            }));
            MetadataBuffer children = await(folder.listChildren(client)).getMetadataBuffer();
            String last = null;
            for (Metadata m : children) {
                if (!m.isFolder()) {
                    last = children.get(0).getTitle();
                    break;
                }
            }
            boolean after = last == null;
            for (File file : files) {
                if (after) {
                    upload(folder, file, new MetadataChangeSet.Builder().setTitle(file.getName())
                            .setMimeType(URLConnection.guessContentTypeFromName(file.getName())).build());
                    String key = BackupHelper.getFileWorkingDirectory(file.getAbsolutePath(), name);
                    counts.put(key, counts.optInt(key, 0) + 1);
                }
                after |= file.getName().equalsIgnoreCase(last);
            }
        }
    }

    private JSONObject uploadZip(DriveFolder folder, String serverPath, int rows, String label, String emptyKey) throws Exception {
        JSONObject json = new JSONObject();
        if (rows <= 0) {
            return json.put(emptyKey, 0);
        }
        File zip = new File(zipPath);
        folderSize += Commons.folderSize(zip);
        String title = SelectQueries.getSetting(this, Settings.FIRST_NAME) + label + System.currentTimeMillis() + ".zip";
        upload(folder, zip, new MetadataChangeSet.Builder().setTitle(title).setMimeType("application/zip")
                .setCustomProperty(KEY, serverPath).build());
        zip.delete();
        return json.put(title, rows);
    }

    /** The Drive folder of a path, each missing level created under the one above. */
    private DriveFolder folder(String serverPath) throws Exception {
        DriveFolder parent = Drive.DriveApi.getRootFolder(client);
        for (String tag : BackupHelper.getMetaDataValue(serverPath)) {
            MetadataBuffer found = find(tag);
            if (found != null && found.getCount() > 0) {
                parent = found.get(0).getDriveId().asDriveFolder();
            } else {
                parent = await(parent.createFolder(client, new MetadataChangeSet.Builder()
                        .setTitle(BackupHelper.getNameFromPath(tag)).setCustomProperty(KEY, tag).build())).getDriveFolder();
            }
        }
        return parent;
    }

    private MetadataBuffer find(String tag) throws Exception {
        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, BackupHelper.getNameFromPath(tag)))
                .addFilter(Filters.eq(KEY, tag)).build();
        return await(Drive.DriveApi.query(client, query)).getMetadataBuffer();
    }

    private void upload(DriveFolder folder, File file, MetadataChangeSet changeSet) throws Exception {
        DriveContents contents = await(Drive.DriveApi.newDriveContents(client)).getDriveContents();
        OutputStream out = contents.getOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            Commons.copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        await(folder.createFile(client, changeSet, contents));
    }

    /** Keeps the first five items of a backup folder that holds files, deletes the rest. */
    private void prune(String serverPath) throws Exception {
        MetadataBuffer found = find(serverPath.replaceAll("/", "-"));
        if (found == null || found.getCount() == 0) {
            return;
        }
        MetadataBuffer children = await(found.get(0).getDriveId().asDriveFolder().listChildren(client)).getMetadataBuffer();
        boolean files = false;
        for (Metadata m : children) {
            files |= !m.isFolder();
        }
        for (int i = 5; files && i < children.getCount(); i++) {
            await(Drive.DriveApi.getFile(client, children.get(i).getDriveId()).delete(client));
        }
    }

    /** One vCard per phone row, zipped to zipPath; returns the row count. */
    private int contactsZip() throws Exception {
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        if (phones == null) {
            return 0;
        }
        File vcf = new File(Constants.fldr, System.currentTimeMillis() + ".vcf");
        OutputStream out = new FileOutputStream(vcf);
        int rows = phones.getCount();
        while (phones.moveToNext()) {
            String lookupKey = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey), "r");
            InputStream in = fd.createInputStream();
            Commons.copy(in, out);
            in.close();
        }
        phones.close();
        out.close();
        return zip(vcf, rows);
    }

    /** The inbox (address, person, date, date_sent, body) as a JSON array, zipped to zipPath; returns the row count. */
    private int smsZip() throws Exception {
        if (ContextCommons.checkSMSPermission(this) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        Cursor cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        if (cursor == null) {
            return 0;
        }
        JSONArray list = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject sms = new JSONObject();
            for (String column : new String[]{"address", "person", "date", "date_sent", "body"}) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && cursor.getString(index) != null) {
                    sms.put(column, cursor.getString(index));
                }
            }
            if (sms.has("body")) {
                list.put(sms);
            }
        }
        int rows = cursor.getCount();
        cursor.close();
        File json = new File(Constants.fldr, System.currentTimeMillis() + ".json");
        FileWriter writer = new FileWriter(json);
        writer.write(list.toString());
        writer.close();
        return zip(json, rows);
    }

    private int zip(File file, int rows) {
        if (rows > 0) {
            zipPath = Constants.fldr + "/" + System.currentTimeMillis() + ".zip";
            Commons.zip(file.getAbsolutePath(), zipPath);
        }
        file.delete();
        return rows;
    }

    private void sendSummary() throws Exception {
        JSONObject summary = new JSONObject();
        summary.putOpt("whatsAppJson", whatsAppJson).putOpt("contactJson", contactJson)
                .putOpt("smsJson", smsJson).putOpt("photoPathJson", photoPathJson)
                .put("GoogleEmailId", SelectQueries.getSetting(this, Settings.GOOGLE_EMAIL))
                .put("IsBackupThrough", SelectQueries.getSetting(this, Settings.IS_BACKUP_THROUGH))
                .put("BackupTime", "" + System.currentTimeMillis() / 1000);
        File dir = new File(Constants.IMG_PATH);
        dir.mkdirs();
        File file = new File(dir, "LB_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
        FileWriter writer = new FileWriter(file);
        writer.append(summary.toString());
        writer.close();
        ArrayList<String> content = new ArrayList<>();
        content.add(file.getAbsolutePath());
        content.add(Commons.getDateNTimeString(new Date()));
        MessageEntity messageEntity = new MessageEntity();
        messageEntity.type = MsgType.BACKUP_SUMMARY;
        messageEntity.content = content;
        messageEntity.id = SelectQueries.getMinMsgId(this);
        OutgoingMsgProcessor.processOutgoingMessage(this, messageEntity);
    }

    /** Waits (on this worker thread) for a Drive call's result; a failed one ends the backup. */
    private <R extends Result> R await(PendingResult<R> pending) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final List<R> result = new ArrayList<>();
        pending.setResultCallback(new ResultCallback<R>() {
            @Override
            public void onResult(R r) {
                result.add(r);
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS) || !result.get(0).getStatus().isSuccess()) {
            throw new IOException("Drive call failed");
        }
        return result.get(0);
    }
}
