/*
 * Declares a broadcast receiver whose onReceive is empty, so any delivered intent is ignored.
 */
package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {

    public SmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }


}
