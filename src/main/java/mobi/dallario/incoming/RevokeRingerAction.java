package mobi.dallario.incoming;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.Commons;
import mobi.dallario.Logger;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Status;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

public class RevokeRingerAction implements IIncomingMsgAction 
{
	private static final String TAG = "RevokeRingerAction";
	Status status=Status.ERROR;
	
	@Override
	public Status execute(Context context, MessageEntity entity) 
	{
		
		try {
			Commons.writeLog("inside revoke ringer action ");
			ArrayList<String> list = new ArrayList<>();
			String date= Commons.getDateNTimeString(new Date());
				list.add("Remote ringer revoke successfully.");
				list.add(date);
				list.add("success");
				entity.type = MsgType.REVOKE_REMOTE_RINGER;
				entity.content = list;
				OutgoingMsgProcessor.processOutgoingMessage(context, entity);
				Log.d(TAG, entity.toString());
				status=Status.PROCESSED;
				Intent stopService = new Intent("MY_SERVICE");
				stopService.setPackage("mobi.dallario");
				context.stopService(stopService);
				Commons.writeLog("revoke ringer action executed successfully ");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e);
		}
		return status;
	}
	

}
