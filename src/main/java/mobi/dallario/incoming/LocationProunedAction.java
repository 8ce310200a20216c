package mobi.dallario.incoming;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import mobi.dallario.Commons;
import mobi.dallario.LDRService;
import mobi.dallario.Logger;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;

public class LocationProunedAction implements IIncomingMsgAction
{
	private static final String TAG = "LocationProunedAction";
	Status status=Status.ERROR;
	
	@Override
	public Status execute(Context context, MessageEntity entity) {
		Log.d(TAG,"Inside execute");
		try {
			String p2pLocateType = SelectQueries.getSetting(context, Settings.P2P_LOCATE_TYPE);
			String p2pSender = SelectQueries.getSetting(context, Settings.P2P_SENDER);
			Commons.writeLog("inside location prouned action ");
			boolean permission = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0;
			if (permission) {
				Intent ldrService = new Intent(context, LDRService.class);

				if (("locate".equals(p2pLocateType) || "deep".equals(p2pLocateType))) {
					ldrService.putExtra("locType", p2pLocateType);
					ldrService.putExtra("phone", p2pSender);
					ldrService.putExtra("msgType", "LP");
					InsertQueries.setSetting(context, Settings.P2P_LOCATE_TYPE, "");
				    	Log.d(TAG, p2pLocateType);
					InsertQueries.setSetting(context, Settings.P2P_SENDER, "");
				} else {
					ldrService.putExtra("msgType", "LP");
					ldrService.putExtra("entityId", entity.id);
				}
				context.startService(ldrService);
				status = Status.PROCESSED;
				Commons.writeLog("location prouned action executed successfully.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e);
		}
		return status;
	}

}
