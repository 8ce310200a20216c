package mobi.dallario.incoming;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.Commons;
import mobi.dallario.Logger;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Status;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

public class LockAction implements IIncomingMsgAction {
	private static final String TAG = "LockAction";
	long id;
	Context context = null;
	Status status=Status.ERROR;
	
	@Override
	public Status execute(Context context, MessageEntity entity) {
		Log.d(TAG, "Inside execute");
		try {
			String pin = "";
			Commons.writeLog("inside lock action ");
			this.context = context;
			ArrayList<String> str = entity.content;
			Log.d(TAG, "entity.content= " + entity.content);
			for (String s : str) {
				pin = pin + s;
			}
			Log.d(TAG, "pin= " + pin);
			Log.d(TAG, "pin= " + pin + "pin length" + pin.length());
			if (pin.length() == 0) {
				boolean isPasswordReset = resetPassword(pin);
				ArrayList<String> list = new ArrayList<>();
				String msg = "";
				String msgStatus = "";
				if (isPasswordReset) {
					msg = "Device Locked Successfully.";
					msgStatus = "success";
				} else {
					msg = "Device Not Locked";
					msgStatus = "error";
				}
				String date = Commons.getDateNTimeString(new Date());
				list.add(msg);
				list.add(date);
				list.add(msgStatus);
				entity.type = MsgType.LOCK;
				entity.content = list;
				OutgoingMsgProcessor.processOutgoingMessage(context, entity);
				Log.d(TAG, entity.toString());
				Commons.writeLog("Device Locked Successfully. ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error Occured");
			Logger.e(TAG, e);
		}
		return status;
	}
	


	private boolean resetPassword(String pin) {
		Log.d(TAG, "Inside resetpassword");
		DevicePolicyManager dpm = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);

		Log.d(TAG, "Inside resetpassword: isPasswordReset=" + false);

		try {
			dpm.lockNow();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e);
		}
		status = Status.PROCESSED;
		return false;
	}

}
