/*
 * Reads from the app's SQLite store through the shared DBAdapter: string and JSON settings,
 * notification rows and queued message rows. Every method is static and synchronized, so calls
 * from different threads run one at a time on the class lock. Each method opens the adapter, runs
 * one query, copies the rows into plain values or entities, closes its cursor and returns. Message
 * text is a single string whose fields are separated by "@^", with the message type always at
 * field index 1. Several readers pick other fields out of it by fixed position.
 */
package mobi.dallario.db.queries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.regex.Pattern;

import mobi.dallario.Logger;
import mobi.dallario.NotificationEntity;
import mobi.dallario.db.DBAdapter;
import mobi.dallario.db.tables.MSGS_TBL;
import mobi.dallario.db.tables.NOTIFICATION_TBL;
import mobi.dallario.db.tables.STTNGS_TBL;
import mobi.dallario.entities.MsgTextEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;

public class SelectQueries {
	private static final String TAG = "SelectQueries";

	private SelectQueries() {
		// Private constructor of class.
	}

	/**
	 * Returns the stored value for one setting name, and never fails for an unknown name. A
	 * missing row is first inserted with an empty value and then read back, so the caller gets ""
	 * rather than an empty cursor.
	 */
	public static synchronized String getSetting(Context ctx, Settings settigsName) {
		String value = "";
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();

		StringBuffer criteria = new StringBuffer();
		// The enum's toString() is spliced into the quoted WHERE text, so a setting named X
		// becomes "<name column> = 'X' ".
		criteria.append(STTNGS_TBL.STB_STTNGS_NM).append(" = '").append(settigsName).append("' ");

		Cursor c = adapter.getDB().query(STTNGS_TBL.TABLE_NAME, new String[] { STTNGS_TBL.STB_STTNGS_VAL }, criteria.toString(), null, null, null, null);

		// Without the insert and re-query, moveToFirst below would find no row and getString(0)
		// could not be read.
		if (c.getCount() == 0) {
			c.close();
			//If somehow by mistake the setting name is missing, We have to insert the setting name with the empty value
			ContentValues cv = new ContentValues();
			cv.put(STTNGS_TBL.STB_STTNGS_NM, settigsName.toString());
			cv.put(STTNGS_TBL.STB_STTNGS_VAL, "");

			adapter.getDB().insert(STTNGS_TBL.TABLE_NAME, null, cv);

			c = adapter.getDB().query(STTNGS_TBL.TABLE_NAME, new String[] { STTNGS_TBL.STB_STTNGS_VAL }, criteria.toString(), null, null, null, null);
		}

		// If several rows share the name, only the first row the query yields is returned.
		c.moveToFirst();
		Log.d(TAG, "column value : " + settigsName.toString() + "  " + c.getString(0));
		value = c.getString(0);
		c.close();
		return (value);

	}
	
	/**
	 * Wraps getSetting and parses the stored string as JSON into an instance of cls. Any exception
	 * during the read or the parse is logged and the method returns null.
	 */
	public synchronized static Object getSetting(Context ctx, Settings settingsName, Class cls) {
		Object result = null;
		try{
			String value = getSetting(ctx, settingsName);
			Logger.d(TAG, "getSettingObject, name="+settingsName.toString()+"; value="+value);			
			Gson gson = new Gson();
			// For a setting just created with an empty value, Gson's fromJson returns null for the
			// empty string, so the caller gets null here as well.
			result = gson.fromJson(value, cls);
		} catch(Exception e){
			e.printStackTrace();
			Logger.e(TAG, e);
		}
				
		return result;
	}
	/**
	 * Loads every notification row, highest server id first, into a new NotificationEntity each.
	 * An empty table gives an empty list, not null.
	 */
	public static synchronized ArrayList<NotificationEntity> getAllNotification(Context ctx ) {
		
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		
		// The getString/getInt indexes below depend on this projection order (JSON 0, read flag 1
		// … sync status 7). Reordering the array means changing them too.
		Cursor notiCurs = adapter.getDB().query(NOTIFICATION_TBL.TABLE_NAME, new String[] {
			NOTIFICATION_TBL.NOTIFICATION_JSON,
			NOTIFICATION_TBL.READ_FLAG,
			NOTIFICATION_TBL.NOTIFICATION_ID,
			NOTIFICATION_TBL.NOTIFICATION_TYPE,
			NOTIFICATION_TBL.SHOW_FLAG,
			NOTIFICATION_TBL.READ_TIMESTAMP,			
			NOTIFICATION_TBL.SERVER_ID,	
			NOTIFICATION_TBL.SYNC_STATUS,
		
			}, null, null,
				null, null, (NOTIFICATION_TBL.SERVER_ID +" desc "));
		
		int recordCount = notiCurs.getCount();
		
		ArrayList<NotificationEntity>  noti_arrlist = new ArrayList<NotificationEntity>(); 
		
		if (recordCount > 0) {
			notiCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				NotificationEntity entity=new NotificationEntity();
				entity.noti_json= notiCurs.getString(0);
				entity.read_flag=notiCurs.getString(1);
				entity.noti_id=notiCurs.getInt(2);
				entity.type=notiCurs.getString(3);
				entity.show_flag=notiCurs.getString(4);
				entity.read_timestamp=notiCurs.getString(5);
				entity.serverId=notiCurs.getInt(6);
				entity.syncStatus=notiCurs.getString(7);
				noti_arrlist.add(entity);
				Log.d(TAG, "notification entity=" + entity);
				notiCurs.moveToNext();
			}//for counter ends here
		}//if recordCount ends here
		notiCurs.close();
		return noti_arrlist;
			
	}	
	
	
	/**
	 * Returns notifications that are marked read but whose sync status is still pending, in
	 * whatever order SQLite yields them.
	 */
	public static synchronized ArrayList<NotificationEntity> getNotificationNotSynced(Context ctx ) {
		
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		   
		StringBuffer criteria = new StringBuffer();
		// Builds "<read flag> = '1' AND <sync status> = 'NOT_IN_SYNC'". The flag is compared as
		// text, so it only matches rows where the column equals '1'.
		criteria.append(NOTIFICATION_TBL.READ_FLAG).append(" = '").append("1'").append(" AND ").
		append(NOTIFICATION_TBL.SYNC_STATUS).append(" = '").append("NOT_IN_SYNC").append("'");

		
		// The JSON column is not projected here, so each entity's noti_json keeps whatever default
		// NotificationEntity gives it. Indexes below are shifted by one compared with
		// getAllNotification.
		Cursor notiCurs = adapter.getDB().query(NOTIFICATION_TBL.TABLE_NAME, new String[] {
			NOTIFICATION_TBL.READ_FLAG,
			NOTIFICATION_TBL.NOTIFICATION_ID,
			NOTIFICATION_TBL.NOTIFICATION_TYPE,
			NOTIFICATION_TBL.SHOW_FLAG,
			NOTIFICATION_TBL.READ_TIMESTAMP,			
			NOTIFICATION_TBL.SERVER_ID,	
			NOTIFICATION_TBL.SYNC_STATUS,
			}, criteria.toString(), null,
				null, null, null);
		
		int recordCount = notiCurs.getCount();
		
		ArrayList<NotificationEntity>  noti_not_synced_arrlist = new ArrayList<NotificationEntity>(); 
		
		if (recordCount > 0) {
			notiCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				NotificationEntity entity=new NotificationEntity();
	        		       		         
				entity.read_flag=notiCurs.getString(0);
				entity.noti_id=notiCurs.getInt(1);
				entity.type=notiCurs.getString(2);
				entity.show_flag=notiCurs.getString(3);
				entity.read_timestamp=notiCurs.getString(4);
				entity.serverId=notiCurs.getInt(5);
				entity.syncStatus=notiCurs.getString(6);
				
				noti_not_synced_arrlist.add(entity);
				Log.d(TAG, "notification entity=" + entity);
				notiCurs.moveToNext();
			}//for counter ends here
		}//if recordCount ends here
		notiCurs.close();
		return noti_not_synced_arrlist;
			
	}	

	/**
	 * Looks up the read flag of the notification with the given server id. It returns "0" when no
	 * row matches or the flag column is null. With duplicates, the first row wins.
	 */
	public static synchronized String getReadFlag(Context ctx,int serverId) {
		
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		StringBuffer criteria = new StringBuffer();
		criteria.append(NOTIFICATION_TBL.SERVER_ID).append(" = ").append(serverId);		
		
		Cursor curs = adapter.getDB().query(NOTIFICATION_TBL.TABLE_NAME, new String[] { NOTIFICATION_TBL.READ_FLAG, NOTIFICATION_TBL.SERVER_ID }, criteria.toString(), null, null,
				null, null);
		int recordCount = curs.getCount();
		String MaxValue = "0";

		if (recordCount > 0) {
			curs.moveToFirst();
			MaxValue = curs.getString(0);//a null value is treated as zero
			if(null == MaxValue) { MaxValue = "0"; } 	
		}		
		curs.close();
		return MaxValue;
	}
	
	/**
	 * Returns the largest notification server id as text, or "0" when there is none.
	 */
	public static synchronized String getMaxServerId(Context ctx) {
		
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		// An aggregate without GROUP BY always yields exactly one row. On an empty table that row
		// holds NULL, which the null check below turns into "0".
		Cursor curs = adapter.getDB().query(NOTIFICATION_TBL.TABLE_NAME, new String[] { "MAX(" + NOTIFICATION_TBL.SERVER_ID + ")" }, null, null, null,
				null, null);
		int recordCount = curs.getCount();
		String MaxValue = "0";

		if (recordCount > 0) {
			curs.moveToFirst();
			MaxValue = curs.getString(0);
			if(null == MaxValue) { MaxValue = "0"; } 	
		}		
		curs.close();
		return MaxValue;
	}
	
	/**
	 * Same lookup and insert-if-missing as getSetting, without the debug log line.
	 */
	private static synchronized String getInternalSettings(Context ctx, Settings settigsName) {
		String value = "";
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();

		StringBuffer criteria = new StringBuffer();
		criteria.append(STTNGS_TBL.STB_STTNGS_NM).append(" = '").append(settigsName).append("' ");

		Cursor c = adapter.getDB().query(STTNGS_TBL.TABLE_NAME, new String[] { STTNGS_TBL.STB_STTNGS_VAL }, criteria.toString(), null, null, null, null);

		if (c.getCount() == 0) {
			c.close();
			//If somehow by mistake the setting name is missing, We have to insert the setting name with the empty value
			ContentValues cv = new ContentValues();
			cv.put(STTNGS_TBL.STB_STTNGS_NM, settigsName.toString());
			cv.put(STTNGS_TBL.STB_STTNGS_VAL, "");

			adapter.getDB().insert(STTNGS_TBL.TABLE_NAME, null, cv);

			c = adapter.getDB().query(STTNGS_TBL.TABLE_NAME, new String[] { STTNGS_TBL.STB_STTNGS_VAL }, criteria.toString(), null, null, null, null);
		}

		c.moveToFirst();
		value = c.getString(0);
		
		c.close();
		return (value);

	}

	
	/**
	 * Returns every message whose status is INPROCESS, highest id first, as an array sized to the
	 * row count. The BatchId argument does not take part in the query. A row that fails to parse
	 * still fills its slot with a MsgTextEntity left at its defaults.
	 */
	public synchronized static MsgTextEntity[] getOutgoingMsgs(Context ctx, long BatchId) {
		
		Log.d(TAG, "inside getOutgoingMessages");
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME, new String[] { 
				MSGS_TBL.MSG_ID,		
				MSGS_TBL.MSG_TXT,
				MSGS_TBL.MSG_STATUS,				
				},
				MSGS_TBL.MSG_STATUS + " = '" + Status.INPROCESS.toString() + "'",
				null,
				null, null, MSGS_TBL.MSG_ID + " desc");
		int recordCount = msgCurs.getCount();

			
		// An array exactly recordCount long. With no matching rows the caller gets a zero-length
		// array, not null.
		MsgTextEntity[] msgEntityArr = new MsgTextEntity[recordCount];
		
		if (recordCount > 0) {
			msgCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				Log.d(TAG, "getOutgoingMsgs column value : " + msgCurs.getLong(0));				
				MsgTextEntity msgEntity = new MsgTextEntity();
				try
				{
					// Enum.valueOf throws if the stored status text is not a Status constant. The
					// outer catch then skips the remaining field assignments for that row.
					Status status = Enum.valueOf(Status.class, msgCurs.getString(2));
					String msgtxtString = msgCurs.getString(1);
		            Pattern regexPtrn = Pattern.compile(Pattern.quote("@^"));
		            // Pattern.quote makes "@^" a literal separator rather than regex
		            // metacharacters. For "a@^B@^c" the split gives ["a","B","c"].
		            String strarr[] = msgtxtString.split(regexPtrn.toString());		            
		            String type = MsgType.ERROR.toString();
		            try
		            {
		            	// A text without any "@^" splits into one element. Index 1 then throws,
		            	// and the type stays MsgType.ERROR.
		            	type = strarr[1];
		            }
		            catch(Exception e)
		            {
		            	e.printStackTrace();		            	
		            }
		            

					MsgType msgType = MsgType.getEnumFromValue(type);
									
					msgEntity.id = msgCurs.getLong(0);					
					msgEntity.msg = msgtxtString;
					msgEntity.status = status;					
					msgEntity.type = msgType;					


					
					Log.d(TAG, "getOutgoingMsgs: " + msgEntity);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Stored outside the try so every index of the array is filled, even when parsing
				// that row failed.
				msgEntityArr[count] = msgEntity;
				msgCurs.moveToNext();
			}
		}
		msgCurs.close();
		Log.d(TAG, "getOutgoingMessages : " + msgEntityArr.length);		
		return msgEntityArr;
	}

	/**
	 * Returns ids of INPROCESS messages whose batch id is not among those kept in the
	 * LAST_5_BATCHES setting, highest id first. The long parameter does not take part in the
	 * query.
	 */
	public synchronized static ArrayList<Long> getStagnantMessages(Context ctx, long l) {
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		// The setting value is inserted verbatim inside NOT IN (...), so it must already be a
		// comma-separated SQL list. For example, "12,13" gives "<batch> NOT IN (12,13) AND
		// <status> = 'INPROCESS'".
		String value = getSetting(ctx, Settings.LAST_5_BATCHES);
		Log.d(TAG, value);
		adapter.open();
		StringBuffer criteria = new StringBuffer();
		criteria.append(MSGS_TBL.MSG_BATCH_ID).append(" NOT IN (")
				.append(value).append(")")
				.append(" AND ")
				.append(MSGS_TBL.MSG_STATUS).append(" = ").append("'")
				.append(Status.INPROCESS).append("'");
		
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME,
				new String[] { 
					MSGS_TBL.MSG_ID, 
					MSGS_TBL.MSG_BATCH_ID},
				criteria.toString(),
				null, null, null,
				MSGS_TBL.MSG_ID + " desc");
		int recordCount = msgCurs.getCount();
		ArrayList<Long> msgIdList = new ArrayList<Long>(); 
		if (recordCount > 0) {
			msgCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				msgIdList.add(msgCurs.getLong(0));
				Log.d(TAG, "" + msgCurs.getLong(0));
				msgCurs.moveToNext();
			}
		}
		msgCurs.close();
		return msgIdList;
	}

	/**
	 * Returns the raw text of every message row, in the order SQLite yields them since no ORDER BY
	 * is given.
	 */
	public synchronized static ArrayList<String> getMsgs(Context ctx) {
		Log.d(TAG, "inside getLatestLDR");
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME,
				new String[] { 
					MSGS_TBL.MSG_ID,
					MSGS_TBL.MSG_TXT, 
					MSGS_TBL.MSG_STATUS,					
				}, 
				null,
				null, null, null, null);
		
		int recordCount = msgCurs.getCount();
		ArrayList<String> list = new ArrayList<String>();
		if (recordCount > 0) {
			msgCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				String msgTxt = msgCurs.getString(1);
				list.add(msgTxt);
				
				msgCurs.moveToNext();
			}// for counter ends here
		}// if recordCount ends here
		msgCurs.close();
		return list;
	}

	/**
	 * Computes an id lower than every stored message id and never positive. A minimum of 5 or 0
	 * gives -1, and a minimum of -3 gives -4.
	 */
	public synchronized static long getMinMsgId(Context ctx) {
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();

		Cursor curs = adapter.getDB().query(MSGS_TBL.TABLE_NAME,
				new String[] { "MIN(" + MSGS_TBL.MSG_ID + ")" }, null, null,
				null, null, null);
		int recordCount = curs.getCount();
		long MaxValue = -1;

		if (recordCount > 0) {
			curs.moveToFirst();
			MaxValue = curs.getLong(0);
		}
		// Positive minimums collapse to -1. Zero or negative minimums step one below, so repeated
		// calls after each insert walk downward: -1, -2, -3.
		MaxValue = MaxValue > 0 ? -1 : MaxValue - 1;
		curs.close();
		return MaxValue;
	}

	/**
	 * Logs the batch id and status of each message under the tag "Test" and returns all message
	 * ids, highest first.
	 */
	public static synchronized ArrayList<Long> printMsgTable(Context ctx ) {
		
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME,
				new String[] { 
					MSGS_TBL.MSG_ID,		
					MSGS_TBL.MSG_BATCH_ID,
					MSGS_TBL.MSG_STATUS
				},
				null,
				null, null, null, MSGS_TBL.MSG_ID + " desc");
		int recordCount = msgCurs.getCount();
		ArrayList<Long> list = new ArrayList<Long>();
		if (recordCount > 0) {
			msgCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				list.add(msgCurs.getLong(0));
				Log.d("Test", "batchid= " + msgCurs.getLong(1) + " status= " + msgCurs.getString(2));
				msgCurs.moveToNext();
			}
		}
		msgCurs.close();		
		return list;
	}

	// Returns up to 100 messages whose batch id is set, newest first
	public synchronized static MsgTextEntity[] getOutgoingMsgs(Context ctx) {
		
		Log.d(TAG, "inside getOutgoingMessages");
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		StringBuffer criteria = new StringBuffer();
		criteria.append(MSGS_TBL.MSG_BATCH_ID);
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME, new String[] { 
				MSGS_TBL.MSG_ID,		
				MSGS_TBL.MSG_TXT,
				MSGS_TBL.MSG_STATUS,				
				},
				criteria.toString(),
				null,
				null, null, MSGS_TBL.MSG_ID + " desc", "100");
		int recordCount = msgCurs.getCount();

			
		// The query caps the rows at 100, so this array holds at most 100 entries.
		MsgTextEntity[] msgEntityArr = new MsgTextEntity[recordCount];
		
		if (recordCount > 0) {
			msgCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				Log.d(TAG, "getOutgoingMsgs column value : " + msgCurs.getLong(0));				
				
				// Unlike the batch-id overload, nothing here catches exceptions. A bad status or a
				// text with fewer than four "@^" fields ends the method by exception, before the
				// cursor is closed.
				Status status = Enum.valueOf(Status.class, msgCurs.getString(2));
				String msgtxtString = msgCurs.getString(1);
	            Pattern regexPtrn = Pattern.compile(Pattern.quote("@^"));
	            String strarr[] = msgtxtString.split(regexPtrn.toString());

	            // Indexes 1 to 3 must all exist. Only the type feeds the entity, while priority
	            // and timestamp are read but not stored.
	            String type = strarr[1];
	            String pri = strarr[2];
	            String timestamp = strarr[3];

				MsgType msgType = MsgType.getEnumFromValue(type);
								
				MsgTextEntity msgEntity = new MsgTextEntity(
						msgCurs.getLong(0),
						msgtxtString,
						status, 
						msgType);
				Log.d(TAG, "getOutgoingMsgs: " + msgEntity);
				msgEntityArr[count] = msgEntity;
				msgCurs.moveToNext();
			}
		}
		msgCurs.close();
		Log.d(TAG, "getOutgoingMessages : " + msgEntityArr.length);		
		return msgEntityArr;
	}

	/**
	 * Scans messages from the highest id down and takes the first one whose type field equals
	 * MsgType.LDR. From that message it returns fields 14 to 18: latitude, longitude, altitude,
	 * IMEI and network id. It returns null, not an empty list, when no such message exists.
	 */
	public synchronized static ArrayList<String> getLatestLDR(Context ctx) {
		Log.d(TAG, "inside getLatestLDR");
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME,
				new String[] { 
					MSGS_TBL.MSG_ID,
					MSGS_TBL.MSG_TXT, 
					MSGS_TBL.MSG_STATUS,
				}, 
				null,
				null, null, null, MSGS_TBL.MSG_ID + " desc");

		
		int recordCount = msgCurs.getCount();
		ArrayList<String> list = null;

		if (recordCount > 0) {
			msgCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				String dbvalues = msgCurs.getString(1);
				// Each row's text must hold at least two fields, because index 1 is read before
				// the type check.
				String updatedArr[] = dbvalues.split(Pattern.quote("@^"));
				String msgType = updatedArr[1];
				if(MsgType.LDR.toString().equals(msgType)){
				// A matching LDR text needs at least 19 "@^"-separated fields, or these fixed
				// indexes throw.
				String latitude = updatedArr[14];
				String longitude = updatedArr[15];
				String altitude = updatedArr[16];
				String imei = updatedArr[17];
				String networkId = updatedArr[18];
				list = new ArrayList<String>();
				list.add(latitude);
				list.add(longitude);
				list.add(altitude);
				list.add(imei);
				list.add(networkId);
				break;
				}
				msgCurs.moveToNext();
			}// for counter ends here
		}// if recordCount ends here
		
		msgCurs.close();
		Log.d(TAG, "getLatestLDR : " + list);
		return list;
	}

	/**
	 * Scans messages in ascending id order and returns fields 3 and 4 (signature id and date) of
	 * the first ANTIVIRUSSCAN message found. Because of the ascending order, that is the lowest-id
	 * match. It returns null when none exists.
	 */
	public synchronized static ArrayList<String> getLatestAVScan(Context ctx) {
		Log.d(TAG, "inside getLatestAVScan");
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME,
				new String[] { 
					MSGS_TBL.MSG_ID,
					MSGS_TBL.MSG_TXT, 
					MSGS_TBL.MSG_STATUS,
				}, 
				null,
				null, null, null, MSGS_TBL.MSG_ID + " asc");
		int recordCount = msgCurs.getCount();
		ArrayList<String> list = null;
		if (recordCount > 0) {
			msgCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				String dbvalues = msgCurs.getString(1);
				String updatedArr[] = dbvalues.split(Pattern.quote("@^"));
				String msgType = updatedArr[1];
				if(MsgType.ANTIVIRUSSCAN.toString().equals(msgType)){
				String signatureId = updatedArr[3];
				String signatureDate = updatedArr[4];
				list = new ArrayList<String>();
				list.add(signatureId);
				list.add(signatureDate);
				break;
				}
				msgCurs.moveToNext();
			}// for counter ends here
		}// if recordCount ends here
		msgCurs.close();
		Log.d(TAG, "getLatestAVScan : " + list);
		return list;
	}

	/**
	 * Same scan as getLatestAVScan but for messages typed CLEANER: ascending id, first match,
	 * fields 3 and 4, or null.
	 */
	public synchronized static ArrayList<String> getLatestXFitScan(Context ctx) {
		Log.d(TAG, "inside getLatestXFitScan");
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME,
				new String[] { 
					MSGS_TBL.MSG_ID,
					MSGS_TBL.MSG_TXT, 
					MSGS_TBL.MSG_STATUS,
				}, 
				null,
				null, null, null, MSGS_TBL.MSG_ID + " asc");
		int recordCount = msgCurs.getCount();
		ArrayList<String> list = null;
		if (recordCount > 0) {
			msgCurs.moveToFirst();
			for (int count = 0; count < recordCount; count++) {
				String dbvalues = msgCurs.getString(1);
				String updatedArr[] = dbvalues.split(Pattern.quote("@^"));
				String msgType = updatedArr[1];
				if(MsgType.CLEANER.toString().equals(msgType)){
				String signatureId = updatedArr[3];
				String signatureDate = updatedArr[4];
				list = new ArrayList<String>();
				list.add(signatureId);
				list.add(signatureDate);
				break;
				}
				msgCurs.moveToNext();
			}
		}
		msgCurs.close();
		Log.d(TAG, "getLatestXFitScan : " + list);
		return list;
	}
	
	/**
	 * Returns the full text of the highest-id message whose text contains "@^LD@^", or "" when
	 * none matches.
	 */
	public synchronized static String getLatestLDRMsg(Context ctx) {
		Log.d(TAG, "inside getLatestLDRMsg");
		DBAdapter adapter = DBAdapter.getInstance(ctx);
		adapter.open();
		StringBuffer criteria = new StringBuffer();
		// In LIKE only % is a wildcard, so "@" and "^" match literally. The pattern hits any text
		// that has "LD" as a complete middle field, as in "x@^LD@^y".
		criteria.append(MSGS_TBL.MSG_TXT)
		.append(" like ").append("'").append("%@^LD@^%'");

		
		Cursor msgCurs = adapter.getDB().query(MSGS_TBL.TABLE_NAME,
				new String[] { 
					MSGS_TBL.MSG_ID,
					MSGS_TBL.MSG_TXT, 
					MSGS_TBL.MSG_STATUS,
				}, 
				criteria.toString(),
				null, null, null, MSGS_TBL.MSG_ID + " desc");
		int recordCount = msgCurs.getCount();
		// Stays "" when no row matches or when reading the column throws.
		String result = "";
		if (recordCount > 0) {
				msgCurs.moveToFirst();
				try{
				result = msgCurs.getString(1);
				} catch(Exception e){
					e.printStackTrace();
				}
		}
		msgCurs.close();
		Log.d(TAG, "getLatestLDRMsg: " + result);
		return result;
	}
}
