/*
 * Schedules and cancels one exact wakeup alarm, and when it fires, passes the delivered intent to
 * LDRJobIntentService for background work. setLDRAlarm and cancelAlarm both get their
 * PendingIntent from getPendingIntent, which builds the same broadcast intent each time: this
 * receiver, the CUSTOM_INTENT action and request code 0. Because of that, the alarm manager treats
 * them as the same alarm, so a cancel clears what a set scheduled. Exceptions in either method are
 * logged and not rethrown.
 */
package mobi.dallario;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Class to receive alarm from OS and handle them.
 */
public class LDRAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "LDRAlarmReceiver";
    /**
     * Action set on every alarm intent built in getPendingIntent.
     */
    public static final String CUSTOM_INTENT = "mobi.dallario.intent.action.ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "inside LDRAlarmReceiver onReceive calling enqueueWork");
        // The receiver does no work itself; the job service re-arms the alarm and starts
        // LDRService.
        LDRJobIntentService.enqueueWork(context, intent);
    }

    /**
     * Cancel the ldr alarm.
     */
    public static void cancelAlarm(Context context) {
        try {
            Logger.d(TAG, "inside  cancelAlarm");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // If the alarm has been set, cancel it.
            alarmManager.cancel(getPendingIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "inside  cancelAlarm Exception" + e.toString());
        }
    }

    /**
     * Set the ldr alarm.
     *
     * @param time    alarm time
     */
    public static void setLDRAlarm(Context context, long time) {
        try {
            Logger.d(TAG, "inside  setLDRAlarm" + time);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // time is wall-clock milliseconds and RTC_WAKEUP wakes the device. Below API 19 only
            // plain set exists. From 19 to 22, setExact is used because set became inexact there.
            // From 23 on, setExactAndAllowWhileIdle lets the alarm fire during Doze.
            if (Build.VERSION.SDK_INT < 19) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, getPendingIntent(context));
            } else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 23) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, getPendingIntent(context));
            } else if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, getPendingIntent(context));
            }
            Logger.d(TAG, "end setLDRAlarm");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "inside setLDRAlarm Exception" + e.toString());
        }
    }


    private static PendingIntent getPendingIntent(Context context) {
        Logger.d(TAG, "inside  getPendingIntent");
        Intent batteryReceiverIntent = new Intent(context, LDRAlarmReceiver.class);
        batteryReceiverIntent.setAction(CUSTOM_INTENT);
        Logger.d(TAG, "end  getPendingIntent");
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for an equal intent and returns a
        // new one.
        return PendingIntent.getBroadcast(context, 0, batteryReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
