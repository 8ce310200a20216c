package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * Low battery: before the phone dies its whereabouts are sent once (the flare, a location report
 * with locType "lowbattery"), with the low-battery feature. FLARE_SENT keeps it to once until the
 * battery is charged again.
 */
public class BatteryLevelReceiver extends BroadcastReceiver {
    private static final int LOW_PERCENT = 15;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (level < 0 || scale <= 0)
            return;
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        boolean low = level * 100 / scale <= LOW_PERCENT && !charging;
        String flareSent = SelectQueries.getSetting(context, Settings.FLARE_SENT);
        if (!low) {
            if (!"".equals(flareSent))
                InsertQueries.setSetting(context, Settings.FLARE_SENT, "");
        } else if ("".equals(flareSent) && Feature.isFeatureAvailable(Feature.lowBattery, context)) {
            InsertQueries.setSetting(context, Settings.FLARE_SENT, "" + System.currentTimeMillis());
            context.startService(new Intent(context, LDRService.class).putExtra("locType", "lowbattery"));
        }
    }
}
