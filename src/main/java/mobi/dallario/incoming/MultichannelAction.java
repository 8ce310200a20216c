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

public class MultichannelAction implements IIncomingMsgAction 
{

	private static final String TAG = "MultichannelAction";

	Context context = null;
	Status status=Status.ERROR;
	@Override
	public Status execute(Context context, MessageEntity entity) {
		try {
			Commons.writeLog("inside multichannel Action ");
			this.context = context;
			String sms_activated_setting = entity.content.get(0);
			InsertQueries.setSetting(context, Settings.SMS_ACTIVATED,
					sms_activated_setting);
			String activationTime = Commons.getDateNTimeString(new Date());
			ArrayList<String> list = new ArrayList<>();
			list.add("Multichannel mode set successfully.");
			list.add(activationTime);
			entity.type = MsgType.MULTI;
			entity.content = list;
			OutgoingMsgProcessor.processOutgoingMessage(context, entity);
			Log.d(TAG, entity.toString());
			status=Status.PROCESSED;
			Commons.writeLog("multichannel Action executed successfully ");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e);
		}
		return status;
	}

}
