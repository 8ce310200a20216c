/*
 * Writes settings, messages and notifications into the tables that DBAdapter manages. Each insert
 * method takes the DBAdapter singleton, opens it and writes one row, returning SQLite's row id or
 * -1. Outgoing message text is the stored device id, the separator @^ and the message body, and DI
 * messages are trimmed toward 139 characters. Incoming ids of 0 or -1 are replaced through
 * ContextCommons.getId. The static synchronized methods share the class lock, so they run one at a
 * time across threads.
 */
package mobi.dallario.db.queries;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.google.gson.Gson;

import mobi.dallario.ContextCommons;
import mobi.dallario.Logger;
import mobi.dallario.NotificationEntity;
import mobi.dallario.db.DBAdapter;
import mobi.dallario.db.tables.INCMNG_MSGS_TBL;
import mobi.dallario.db.tables.MSGS_TBL;
import mobi.dallario.db.tables.NOTIFICATION_TBL;
import mobi.dallario.db.tables.STTNGS_TBL;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.entities.P2PEntity;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;

public class InsertQueries {
	
	private static String TAG = "InsertQueries";

	private InsertQueries(){
		//limit instantiation
	}
	
	/**
	 * Null values are stored as an empty string. replace inserts the row or overwrites one that
	 * conflicts on a constraint, and yields -1 on failure.
	 */
	public static synchronized long setSetting(Context ctx, Settings setName, String setValue) {
		long retVal = -1;
		
		try {
			DBAdapter adapter = DBAdapter.getInstance(ctx).open();

			ContentValues values = new ContentValues();
			values.put(STTNGS_TBL.STB_STTNGS_NM, setName.toString());
			if (setValue == null) {
				setValue = "";
			}
			values.put(STTNGS_TBL.STB_STTNGS_VAL, setValue);
			retVal = adapter.getDB().replace(STTNGS_TBL.TABLE_NAME, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
			Logger.e(TAG, e);
			retVal = -1;
		} 
		
		return retVal;
	}
	/**
	 * @param value 
	 * any jsonObject or Objects
	 */
	public static long setSetting(Context ctx,Settings key,Object value){
		// Overload resolution picks this method only when the value's static type is not String.
		Logger.d(TAG, "name="+key.toString()+"; value="+value);
		//convert jsonObject to string
		String val = new Gson().toJson(value);
		// Stores the JSON through the synchronized String overload; a String held as Object, abc,
		// arrives as "abc" with quotes, and null arrives as the text null.
		long rv=setSetting(ctx, key, val);
		Logger.d(TAG, "name="+key.toString()+"; value="+value+"; retval="+rv);
		return rv;
	}

	public static long setInternalSettings(Context context, Settings settings, String Value) {
		Log.d(TAG, "setSetting : name : " + settings + " : value : " + Value);
		DBAdapter.getInstance(context).open();
		// Both getSetting calls only feed the log; the write itself is an update through
		// UpdateQueries, and its result is returned.
		SelectQueries.getSetting(context, settings);

		Log.d(TAG, "setSetting : selectQuery : " + SelectQueries.getSetting(context, settings));
		long retval;
		retval = UpdateQueries.updateSetting(context, settings, Value);

		Log.d(TAG, "setSetting : retval : " + retval);
		return retval;
	}

	public static synchronized long insertMsg(Context ctx, MessageEntity msg){
		long retVal = -1;
		DBAdapter adapter = DBAdapter.getInstance(ctx);
			
		ContentValues values = new ContentValues();
		// getID also writes the chosen id back into msg.
		values.put(MSGS_TBL.MSG_ID, getID(msg));
		values.put(MSGS_TBL.MSG_STATUS, Status.OPEN.toString());
		// The text is built before open, and building it may trim DI message content in place.
		values.put(MSGS_TBL.MSG_TXT, createOutgoingMessage(ctx, msg));

		adapter.open();
		// insert returns the new row id, or -1 if SQLite rejects the row.
		retVal	= adapter.getDB().insert(MSGS_TBL.TABLE_NAME, null, values);
		
		return retVal;
	}



	public static synchronized long insertNotification(Context context, NotificationEntity notificationEntity){
		DBAdapter adapter = DBAdapter.getInstance(context);

		adapter.open();
		ContentValues values = new ContentValues();
		// Each entity field maps to one column of the notification table, with no checks here.
		values.put(NOTIFICATION_TBL.NOTIFICATION_JSON, notificationEntity.noti_json);
		values.put(NOTIFICATION_TBL.SERVER_ID, notificationEntity.serverId);
		values.put(NOTIFICATION_TBL.READ_FLAG, notificationEntity.read_flag);
		values.put(NOTIFICATION_TBL.READ_TIMESTAMP, notificationEntity.read_timestamp);
		values.put(NOTIFICATION_TBL.SHOW_FLAG, notificationEntity.show_flag);
		values.put(NOTIFICATION_TBL.NOTIFICATION_TYPE, notificationEntity.type);
		values.put(NOTIFICATION_TBL.SYNC_STATUS, notificationEntity.syncStatus);

		return adapter.getDB().insert(NOTIFICATION_TBL.TABLE_NAME, null, values);
	}


	private static String createOutgoingMessage(Context ctx, MessageEntity msg) {
		StringBuffer bf = new StringBuffer();
		
		try {
			String deviceID =  SelectQueries.getSetting(ctx, Settings.DEVICE_ID);
			// A null or empty stored id is sent as dummy.
			if(deviceID == null || "".equals(deviceID)) {
				deviceID = "dummy";
			}
			// For the id dummy the prefix is dummy@^, seven characters, which leaves 132 for the
			// body before the 139 limit applies.
			bf.append(deviceID).append("@^");
			bf.append(msg.getMessage());
			
			// DI messages are shortened step by step until they fit in 139 characters
			if("DI".equals(msg.type.toString())) {
				// First pass: content item 3 is cut to at most two characters and the text is
				// rebuilt; this changes msg itself.
				if(bf.length() > 139) {
					// bf is replaced before item 3 is read, so if that read throws, the catch
					// below returns an empty string.
					bf = new StringBuffer();
					msg.content.set(3, msg.content.get(3).substring(0, Math.min(2, msg.content.get(3).length())));
					bf.append(deviceID).append("@^");
					bf.append(msg.getMessage());
				}

				// Second pass if the text is still too long: item 0 is emptied. The result can
				// still exceed 139 characters, since nothing trims it further.
				if(bf.length() > 139) {
					bf = new StringBuffer();
					msg.content.set(0, "");
					bf.append(deviceID).append("@^");
					bf.append(msg.getMessage());
				}
			}
				
		} catch(Exception e) {
			// Any failure is only logged, and the text built so far is returned.
			Log.d(TAG, e.toString());
		}
		return bf.toString();
	}
	
	public static synchronized long insertIncomingMsg(Context ctx, MessageEntity msg){
		long retVal = -1;
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		
		long id = msg.id;
		
		// Ids 0 and -1 count as unset and are replaced by ContextCommons.getId.
		if(id == 0 || id == -1) {
			id = ContextCommons.getId(ctx);
			msg.id = id;
			if(id == -1) {
				// If getId gives -1, msg.id keeps -1 but the row stores -2, so the stored id
				// differs from the entity's.
				id = -2;
			}
		}
		
		ContentValues values = new ContentValues();
		values.put(INCMNG_MSGS_TBL.MSG_ID, id);
		values.put(INCMNG_MSGS_TBL.MSG_STATUS, Status.OPEN.toString());
		values.put(INCMNG_MSGS_TBL.MSG_TXT, msg.getMessage());
	
		retVal	= adapter.getDB().insert(INCMNG_MSGS_TBL.TABLE_NAME, null, values);
		
		return retVal;
	}

	public static synchronized long insertP2PMsg(Context ctx, MessageEntity msg){
		long retVal = -1;
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();

		ContentValues values = new ContentValues();
		// Goes into the incoming table with msg.id as is, with no substitution for 0 or -1.
		values.put(INCMNG_MSGS_TBL.MSG_ID, msg.id);
		values.put(INCMNG_MSGS_TBL.MSG_STATUS, Status.OPEN.toString());
		values.put(INCMNG_MSGS_TBL.MSG_TXT, msg.getMessage());

		retVal	= adapter.getDB().insert(INCMNG_MSGS_TBL.TABLE_NAME, null, values);

		return retVal;
	}


	private static synchronized long getID(MessageEntity msg) {
		long ID = -1;
		Log.d(TAG, "entity=" + msg);
		if(msg.id == 0) {
			// An id of 0 becomes the current time in milliseconds.
			ID = System.currentTimeMillis();
		} else {
			ID = msg.id;
		}
		Log.d(TAG, "id=" + ID);
		msg.id = ID;
		return ID;
	}

	public static synchronized long insertPPMsg(Context ctx,P2PEntity p2PEntity) {
		long retVal = -1;
		DBAdapter adapter = DBAdapter.getInstance(ctx);

		adapter.open();
		ContentValues values = new ContentValues();
		// Goes into the outgoing table under the entity's own id, with no getID fallback.
		values.put(MSGS_TBL.MSG_ID, p2PEntity.id);
		values.put(MSGS_TBL.MSG_STATUS, Status.OPEN.toString());
		values.put(MSGS_TBL.MSG_TXT, createOutgoingP2PMessage(ctx, p2PEntity));

		retVal	= adapter.getDB().insert(MSGS_TBL.TABLE_NAME, null, values);
		Log.d(TAG, "p2p :"+retVal);

		return retVal;
	}

	private static String createOutgoingP2PMessage(Context ctx, P2PEntity p2PEntity) {
		StringBuffer bf = new StringBuffer();
		// There is no dummy fallback here, so StringBuffer appends a null device id as the text
		// null.
		bf.append(SelectQueries.getSetting(ctx, Settings.DEVICE_ID)).append("@^");
		bf.append(p2PEntity.getMessage());
		return bf.toString();
	}
}
