/*
 * Runs alarm-triggered work off the receiver. enqueueWork, called from LDRAlarmReceiver.onReceive,
 * queues the intent under a fixed job ID. onHandleWork then schedules the next alarm through
 * ContextCommons.setAlarm and starts LDRService.
 */
package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class LDRJobIntentService extends JobIntentService {
    private static final String TAG = "LDRJobIntentService";

    /**
     * JobIntentService expects the same job ID for every enqueue of this class.
     */
    private static final int JOB_ID = 1001;

    public static void enqueueWork(Context context, Intent intent) {
        try {
            Logger.d(TAG, "inside  enqueueWork");
            enqueueWork(context, LDRJobIntentService.class, JOB_ID, intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "inside  enqueueWork Exception" + e.toString());
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            Logger.d(TAG, "inside  onHandleWork");
            Logger.d(TAG, "inside LDRJobIntentService starting  setAlarm");
            // Re-arming comes first, so the next alarm stays scheduled even if starting the
            // service throws.
            ContextCommons.setAlarm(this);
            Logger.d(TAG, "inside LDRJobIntentService starting  LDRService");
            startService(new Intent(this, LDRService.class));
            stopSelf();
            Logger.d(TAG, "End onHandleWork Exception");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "inside  onHandleWork Exception" + e.toString());
        }
    }
}
