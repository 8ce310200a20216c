package mobi.dallario.incoming;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.Commons;
import mobi.dallario.InfoMsgService;
import mobi.dallario.Logger;
import mobi.dallario.db.queries.UpdateQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

public class InfoDisableAction implements IIncomingMsgAction 
{
	private static final String TAG = "InfoDisableAction";
	Status status=Status.ERROR;
	
	@Override
	public Status execute(Context context, MessageEntity entity) {
		Log.d(TAG, "Inside execute");
		try {
			Commons.writeLog("inside info disabled action");
			UpdateQueries.updateSetting(context, Settings.DISPLAY_INFO, "");
			context.startService(new Intent(context, InfoMsgService.class));
			ArrayList<String> list = new ArrayList<>();
			String date = Commons.getDateNTimeString(new Date());
			list.add("The information that appears on the screen has been disabled successfully.");
			list.add(date);
			list.add("success");
			entity.type = MsgType.INFO_DISABLE;
			entity.content = list;
			OutgoingMsgProcessor.processOutgoingMessage(context, entity);
			status=Status.PROCESSED;
			Commons.writeLog("info disabled action executed successfully ");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error Occured");
			Logger.e(TAG, e);
		}
		return status;
	}
	

}
