/*
 * Starts BackUpService every time the alarm fires; the "from" extra is only logged and has no
 * effect on whether the service starts.
 */
package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmBackUpReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmAvClrReceiver.class.getSimpleName();

	@Override
    public void onReceive(Context context, Intent intent) {
		String from =intent.getStringExtra("from");
		Log.d(TAG,"inside Alarm of antivirus an clr receiver="+from);
		Commons.writeLog(TAG + "  inside Alarm of antivirus an clr receiver="+from);
		Intent service = new Intent(context, BackUpService.class);
		context.startService(service);
	}
}
