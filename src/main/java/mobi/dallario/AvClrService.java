package mobi.dallario;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IScanListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.antivirus.AVLScanner;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 * The scheduled run AlarmAvClrReceiver starts, without a screen: "from" = "Antivirus" runs a fast
 * scan through AVLScanner and reports it like the scan screen (LB_*.txt report file, AS message);
 * "Cleaner" empties the app's cache folders and reports the bytes freed (CN message).
 */
public class AvClrService extends Service {

    private static final String TAG = AvClrService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent == null ? null : intent.getStringExtra("from");
        Logger.d(TAG, "onStartCommand from=" + from);
        if ("Antivirus".equals(from)) {
            scan();
        } else {
            clean();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void scan() {
        final AVLScanner scanner = new AVLScanner(this);
        final long startTime = System.currentTimeMillis();
        final JSONArray results = new JSONArray();
        scanner.setIScanListener(new IScanListener.Stub() {
            int scanned;

            @Override
            public void ScanStart() {
            }

            @Override
            public void ScanCount(int count) {
            }

            @Override
            public void ScanSingleIng(String filename, String sampleName, String path) {
            }

            @Override
            public void ScanSingleEnd(int status, String virusName, String pkgName, String path) {
                scanned++;
                if (status != 0) {
                    try {
                        results.put(new JSONObject().put("pkgname", pkgName).put("path", path)
                                .put("result", status).put("virusname", virusName));
                    } catch (JSONException e) {
                        Logger.e(TAG, e);
                    }
                }
            }

            @Override
            public void ScanStop() {
                end("stopScan");
            }

            @Override
            public void ScanFinished() {
                end("finished");
            }

            @Override
            public void onCrash() {
                end("stopScan");
            }

            private void end(String endType) {
                try {
                    report(AvClrService.this, MsgType.ANTIVIRUSSCAN, new JSONObject().put("type", "scan")
                            .put("startTime", startTime + "").put("endTime", System.currentTimeMillis() + "")
                            .put("scanType", "FastScan").put("endType", endType).put("sonBackcanCount", scanned)
                            .put("resultScan", results));
                } catch (JSONException e) {
                    Logger.e(TAG, e);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        scanner.stopScan();
                        stopSelf();
                    }
                });
            }
        });
        scanner.fastScan();
    }

    private void clean() {
        long startTime = System.currentTimeMillis();
        recordCleaning(this, startTime, clean(getCacheDir()) + clean(getExternalCacheDir()));
    }

    /** Deletes everything inside dir (dir itself stays); returns the bytes of the files deleted. */
    private static long clean(File dir) {
        long freed = 0;
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                freed += clean(child);
                long length = child.isFile() ? child.length() : 0;
                if (child.delete()) {
                    freed += length;
                }
            }
        }
        return freed;
    }

    /** Queues a cleaner run (CN) as the dashboard's xFit line reads it. */
    public static void recordCleaning(Context context, long startTime, long freed) {
        try {
            report(context, MsgType.CLEANER, new JSONObject().put("type", "clean").put("startTime", startTime + "")
                    .put("endTime", System.currentTimeMillis() + "").put("cleanedBytes", freed));
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }
    }

    /** Writes the result to a report file (Constants.IMG_PATH/LB_*.txt) and queues [path, time]. */
    private static void report(Context context, MsgType type, JSONObject result) {
        try {
            File dir = new File(Constants.IMG_PATH);
            dir.mkdirs();
            File file = new File(dir, "LB_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
            FileWriter writer = new FileWriter(file);
            writer.append(result.toString());
            writer.close();
            ArrayList<String> content = new ArrayList<>();
            content.add(file.getAbsolutePath());
            content.add(Commons.getDateNTimeString(new Date()));
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.type = type;
            messageEntity.content = content;
            messageEntity.id = SelectQueries.getMinMsgId(context);
            OutgoingMsgProcessor.processOutgoingMessage(context, messageEntity);
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
    }
}
