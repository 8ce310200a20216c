package mobi.dallario.incoming;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

import mobi.dallario.Feature;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.UpdateQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Status;

public class IncomingMsgProcessor {
	private static final String TAG = "IncomingMsgProcessor";
	ArrayList<MessageEntity> msgArray = new ArrayList<>();
	
	
	public static void processIncomingMessage(Context context,String msg){
		IIncomingMsgAction action=null;
		Status status=Status.ERROR;
		try {
			Log.d("IncomingMsgProcessor", "inside processIncomingMessage");
			
			Log.d(TAG, "msg :" + msg);
			MessageEntity entity;
			ArrayList<String> list = new ArrayList<>();
			
			if (msg.contains("$^")) {
				String[] arr = msg.split(Pattern.quote("$^"));
				for (String str : arr) {
					list.add(str);
				}
			} else
				list.add(msg);
			
			for (String str : list) {
				entity = new MessageEntity();
				boolean isParsed = parseIncomingMessage(str, entity);
				Log.d("IncomingMsgProcessor", "isParsed=" + isParsed
						+ "; entity=" + entity);
				
				if (isParsed && checkIfPermissionGranted(entity.type, context)) {
					InsertQueries.insertIncomingMsg(context, entity);
					Log.d("IncomingMsgProcessor", "type :" + entity.type);
					action = IncomingMsgActionFactory.getAction(entity.type);
						try{
							UpdateQueries.updateIncomingMsgStatus(context, entity.id, Status.INPROCESS);
							status = action.execute(context, entity);
							UpdateQueries.updateIncomingMsgStatus(context, entity.id, status);
						}catch(Exception e){
							Log.d(TAG, e.toString());
							e.printStackTrace();
							status=Status.ERROR;
							UpdateQueries.updateIncomingMsgStatus(context, entity.id, status);
						}
				}
					
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, e.toString());
		}
	}

private static boolean checkIfPermissionGranted(MsgType type, Context context) {
	Log.d("IncomingMsgProcessor", "inside checkIfPermissionGranted");
	Log.d("IncomingMsgProcessor", "MsgType :" + type);
	return type.equals(MsgType.LOCATION_PROUNED) ? Feature.isFeatureAvailable(
			"LO", context) : type
			.equals(MsgType.REMOTE_RINGER)
			|| type.equals(MsgType.REVOKE_REMOTE_RINGER) ? Feature
			.isFeatureAvailable("SI", context) : type
			.equals(MsgType.P2P_PEEKIE) ? Feature.isFeatureAvailable(
					"PK", context) : type
					.equals(MsgType.SNEAKIE) ? Feature.isFeatureAvailable(
					"SK", context) : type
					.equals(MsgType.LOCK) ? Feature.isFeatureAvailable(
					"LC", context) : type
					.equals(MsgType.INFO_TEXT)
					|| type.equals(MsgType.INFO_DISABLE) ? Feature
					.isFeatureAvailable("DP", context)
					: type.equals(MsgType.WIPE) ? Feature.isFeatureAvailable(
							"WP", context) : type
							.equals(MsgType.REMOVE) ? Feature
							.isFeatureAvailable("RM", context)
							: type.equals(MsgType.FREQ_CHANGE) ? Feature
									.isFeatureAvailable(
											"FC",
											context) : type.equals(MsgType.VALID_UNLOCK) ? Feature
									.isFeatureAvailable("VU", context)
									: type.equals(MsgType.SEND_LOGS) ? Feature.isFeatureAvailable(
											"LG", context) : type.equals(MsgType.MULTI) ? Feature.isFeatureAvailable("MX", context) : false;
}

	public static boolean parseIncomingMessage(String msgText, MessageEntity entity) {
		Log.d("IncomingMsgProcessor", "inside parseIncomingMessage");
		Log.d("IncomingMsgProcessor", "msgText :" + msgText);
		String[] str = msgText.split(Pattern.quote("@^"));
		if (str == null || str.length <= 1)
			return false;
		String msgType;
		String idStr;
		ArrayList<String> list;
		boolean isParsed = false;
		try {
			msgType = str[0].trim();
			entity.type=MsgType.getEnumFromValue(msgType);
			idStr = str[1].trim();
			Log.d(TAG, "idStr=" + idStr + "-");
			entity.id = Long.parseLong(idStr);
			list = new ArrayList<>();
			for (int i = 2; i < str.length; i++) {
				list.add(str[i].trim());
			}
			entity.content = list;
			isParsed = true;
		} catch (NumberFormatException e) {
			Log.d(TAG, e.toString());
		}catch (IllegalArgumentException e) {
			Log.d(TAG, e.toString());
		}		
		return isParsed;
	}
}
