/*
 * Starts AvClrService for a scheduled antivirus or cleaner run, naming the run in the "from"
 * extra. Antivirus runs start only when the MIVAC setting is "true", while cleaner runs always
 * start.
 */
package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class AlarmAvClrReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmAvClrReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String from =intent.getStringExtra("from");
		Log.d(TAG,"inside Alarm of antivirus an clr receiver="+from);
		Commons.writeLog(TAG + "  inside Alarm of antivirus an clr receiver="+from);
		Intent service = new Intent(context, AvClrService.class);
		// Any value other than "Antivirus" is passed on as "Cleaner", yet only an exact "Cleaner"
		// starts the service below.
		if(from.equals("Antivirus")) {
			service.putExtra("from", "Antivirus");
		}
		else{
			service.putExtra("from", "Cleaner");
		}
		String firstTimeSetting = SelectQueries.getSetting(context, Settings.MIVAC_SETTING);
		Log.d(TAG,"firstTimeSetting = "+firstTimeSetting);
		if("true".equals(firstTimeSetting) && from.equals("Antivirus")){
			context.startService(service);
		}
		else if(from.equals("Cleaner")) {
			context.startService(service);
		}
	}

}
