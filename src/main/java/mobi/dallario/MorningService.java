package mobi.dallario;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * The daily morning check-up, started by AlarmMorningReceiver; it runs once per day
 * (MORNING_ALARM_DATES keeps the last week's dates it ran on). A registered device downloads its
 * settings again, so the days left on each feature and the app-version limits are the server's of
 * today; and the command-sync alarm is armed again when its next time (NEXTALARMTIME) has passed,
 * as it does when the alarm was lost, e.g. by a reboot.
 */
public class MorningService extends Service {
    private static final String TAG = "MorningService";
    private static final int DATES_KEPT = 7;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
            String dates = SelectQueries.getSetting(this, Settings.MORNING_ALARM_DATES);
            if (dates.contains(today)) {
                Logger.d(TAG, "morning routine already ran today");
            } else {
                morningRoutine();
                String[] kept = ("".equals(dates) ? today : dates + "," + today).split(",");
                StringBuilder sb = new StringBuilder();
                for (int i = Math.max(0, kept.length - DATES_KEPT); i < kept.length; i++) {
                    sb.append(sb.length() == 0 ? "" : ",").append(kept[i]);
                }
                InsertQueries.setSetting(this, Settings.MORNING_ALARM_DATES, sb.toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void morningRoutine() {
        Logger.d(TAG, "morning routine");
        if (!Commons.isIdDummy(SelectQueries.getSetting(this, Settings.DEVICE_ID))) {
            new AppSettings(this).execute("");
        }
        String next = SelectQueries.getSetting(this, Settings.NEXTALARMTIME);
        if ("".equals(next) || Long.parseLong(next) < System.currentTimeMillis()) {
            ContextCommons.setAlarm(this);
        }
    }
}
