/*
 * Starts MorningService when the morning alarm fires. Any exception is printed and swallowed, so
 * the receiver does not crash.
 */
package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmMorningReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmMorningReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			Logger.d(TAG, "inside Morning Alarm");
			Intent service = new Intent(context, MorningService.class);
			context.startService(service);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

}
