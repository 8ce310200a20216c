/*
 * A broadcast receiver whose onReceive does nothing, so every broadcast it gets is ignored.
 */
package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class yasmeenreceiver extends BroadcastReceiver {



    final String TAG = yasmeenreceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
