package mobi.dallario.incoming;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.Commons;
import mobi.dallario.Logger;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

public class RemoveDeviceAction implements IIncomingMsgAction {
	String TAG = "RemoveDeviceAction";
	@Override
	public Status execute(Context context, MessageEntity entity) {
        Status status = Status.ERROR;
        try {
        	Log.d(TAG, "on start Removedevice");
        	InsertQueries.setSetting(context, Settings.DEVICE_ID,"");
    		InsertQueries.setSetting(context, Settings.INCOMING_SMS_NUMBER, "");
    		InsertQueries.setSetting(context, Settings.OUTGOING_SMS_NUMBER, "");
    		InsertQueries.setSetting(context, Settings.DISPLAY_INFO, "");
    		InsertQueries.setSetting(context, Settings.SIM_SERIAL_NUMBER, "");
    		InsertQueries.setSetting(context, Settings.SIM1_IMSI_NUMBER, "");
    		InsertQueries.setSetting(context, Settings.SIM2_IMSI_NUMBER, "");
    		InsertQueries.setSetting(context, Settings.USER_ID, "");
    		InsertQueries.setSetting(context, Settings.ALARM_INTERVAL, "");
			InsertQueries.setSetting(context, Settings.SMS_ACTIVATED, "");
			InsertQueries.setSetting(context, Settings.ACTIVATION_CODE, "");
			InsertQueries.setSetting(context, Settings.FIRST_NAME, "");
			InsertQueries.setSetting(context, Settings.LAST_NAME, "");
			InsertQueries.setSetting(context, Settings.EMAIL_ID, "");
			InsertQueries.setSetting(context, Settings.CONTACT, "");
			InsertQueries.setSetting(context, Settings.ALTERNATE_CONTACT, "");
			ArrayList<String> list = new ArrayList<>();
			String date = Commons.getDateNTimeString(new Date());
			list.add("Removed device successfully.");
			list.add(date);
			entity.type = MsgType.REMOVE;
			entity.content = list;
			OutgoingMsgProcessor.processOutgoingMessage(context, entity);
			status = Status.PROCESSED;
			Commons.writeLog("Remove action executed successfully. ");
			Log.d(TAG, "on end Removedevice");
		}catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e);
		}
		return status;
	}
	
}
