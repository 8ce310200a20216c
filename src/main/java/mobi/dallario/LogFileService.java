/*
 * A started service that writes to the log file who started it, taken from the "from" extra, and
 * then trims that file to its last 10000 lines on a background thread. On Android 8.0 and above,
 * onCreate creates a minimum-importance notification channel and runs the service in the
 * foreground with a notification.
 */
package mobi.dallario;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LogFileService extends Service {

    private static final String TAG = "LogFileService";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent throws here and is caught, which skips both the log line and the trim.
            String from = intent.getStringExtra("from");
            Log.d(TAG, "from: " + from);
            Commons.writeLog(TAG + "  " + from);

            // Trimming runs a shell command and waits for it, so it runs on AsyncTask's background
            // executor rather than the main thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.removeLines(10000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8.0 a notification needs a channel, so the channel is created before the
        // notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "dallaRio-notification-channel";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("dallaRio")
                    .setContentText("Checking device health...")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setSound(null)
                    .build();
            // The notification ID passed to startForeground must not be 0.
            startForeground(1, notification);

        }
    }
}
