package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * Screen on, screen off and user present (registered by MyService).
 * Screen on shows the owner's message (DISPLAY_INFO) over the lock screen: InfoMsgService's
 * overlay, or MessageActivity from Android O on, where apps may no longer add that overlay.
 * Pressing the power button quickly (four screen changes within four seconds) raises the SoS
 * while the SoS option "power button" (code 3 in SOS_SETTINGS) is on.
 * User present is the unlock, handled by PhoneUnlockedReceiver.
 */
public class MessageReceiver extends BroadcastReceiver {
    private static final int PRESSES = 4;
    private static final long WINDOW = 4000L;
    private static final long[] presses = new long[PRESSES];
    private static int next;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            new PhoneUnlockedReceiver().onReceive(context, intent);
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            String info = SelectQueries.getSetting(context, Settings.DISPLAY_INFO);
            if (!"".equals(info)) {
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(new Intent(context, InfoMsgService.class));
                } else {
                    context.startActivity(new Intent(context, MessageActivity.class)
                            .putExtra("info", info.substring(0, info.length() - 1))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
            long now = System.currentTimeMillis();
            presses[next] = now;
            next = (next + 1) % PRESSES;
            // presses[next] is now the oldest of the last PRESSES changes.
            String sos = SelectQueries.getSetting(context, Settings.SOS_SETTINGS);
            // Unset SoS settings mean the defaults, with the power button on (DistressDetailActivity).
            if (now - presses[next] <= WINDOW && (sos.contains("3") || "".equals(sos))) {
                java.util.Arrays.fill(presses, 0);
                context.startActivity(new Intent(context, DistressActivity.class)
                        .putExtra("sosFrom", "PB")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
