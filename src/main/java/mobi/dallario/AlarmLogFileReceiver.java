/*
 * Starts LogFileService on every broadcast it receives, after first passing the broadcast to the
 * base class's onReceive. The "from" extra is only logged.
 */
package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.frozendevs.cache.cleaner.model.BroadcastReceiver;

public class AlarmLogFileReceiver extends BroadcastReceiver{
	private static final String TAG = "AlarmLogFileReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String from =intent.getStringExtra("from");
		Log.d(TAG,"inside Alarm of antivirus an clr receiver="+from);
		Commons.writeLog(TAG + "  inside Alarm of antivirus an clr receiver="+from);
		Intent service = new Intent(context, LogFileService.class);
		context.startService(service);
	}
	
}
