/*
 * Writes changed values into SQLite tables through the single DBAdapter instance: settings by
 * name, incoming and outgoing message status by id, notification read and sync flags, and batch
 * assignment of outgoing messages. Each public update method is static and synchronized on this
 * class. Each one gets the adapter from the Context, calls open before getDB, and fills
 * ContentValues with the new column values. It returns the count that update reports, so 0 means
 * no row matched and nothing was inserted.
 */
package mobi.dallario.db.queries;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import mobi.dallario.db.DBAdapter;
import mobi.dallario.db.tables.INCMNG_MSGS_TBL;
import mobi.dallario.db.tables.MSGS_TBL;
import mobi.dallario.db.tables.NOTIFICATION_TBL;
import mobi.dallario.db.tables.STTNGS_TBL;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;

/**
* Queries for updating values in DB tables of the application. 
*/
public class UpdateQueries {
    
    /**
     * Log tag, the simple class name, used by the outgoing-message methods' debug output.
     */
    private static String TAG = UpdateQueries.class.getSimpleName();

    private UpdateQueries() {
        // do nothing
    }

    /**
     * Matches the row whose STB_STTNGS_NM equals the key's toString, quoted inline rather than
     * bound as an argument; the name is the primary key, so at most one row changes.
     */
    public static synchronized long updateSetting(Context context, Settings key, String value) {

        DBAdapter dbAdp = DBAdapter.getInstance(context);
        dbAdp.open();

        ContentValues cv = new ContentValues();
        cv.put(STTNGS_TBL.STB_STTNGS_VAL, value);

        long retVal = dbAdp.getDB().update(STTNGS_TBL.TABLE_NAME, cv, new StringBuffer(STTNGS_TBL.STB_STTNGS_NM).append(" = '").append(key).append("'").toString(), null);
        
        return retVal;
    }
    
    public static synchronized long updateIncomingMsgStatus(Context context, long msgID, Status status) {
               
        DBAdapter dbAdp = DBAdapter.getInstance(context);
        dbAdp.open();
        
        ContentValues cv = new ContentValues();
        cv.put(INCMNG_MSGS_TBL.MSG_STATUS, status.toString());
        
        long retVal = dbAdp.getDB().update(INCMNG_MSGS_TBL.TABLE_NAME, cv, new StringBuffer(INCMNG_MSGS_TBL.MSG_ID).append(" = ?").toString(), new String[]{""+msgID});
                
        return retVal;
    }
    
    /**
     * SERVER_ID is declared unique, so at most one notification gets READ_FLAG "1" and a read
     * time.
     */
    public static synchronized long updateNotificationReadFlag(Context context, int server_id) {
        
        DBAdapter dbAdp = DBAdapter.getInstance(context);
        dbAdp.open();
        
        ContentValues cv = new ContentValues();
        cv.put(NOTIFICATION_TBL.READ_FLAG, "1");
        // Stores whole seconds as text, because integer division truncates: 12345678 ms divided by
        // 1000 gives "12345".
        cv.put(NOTIFICATION_TBL.READ_TIMESTAMP, ""+System.currentTimeMillis()/1000);

        long retVal = dbAdp.getDB().update(NOTIFICATION_TBL.TABLE_NAME, cv, new StringBuffer(NOTIFICATION_TBL.SERVER_ID).append(" = ?").toString(), new String[]{""+server_id});
                
        return retVal;
        
    }
    
    /**
     * Marks every row that is read (READ_FLAG '1') and NOT_IN_SYNC as SYNCED; rows with a null
     * SYNC_STATUS or any other value are left alone.
     */
    public static synchronized long updateNotificationSyncStatus(Context context) {
        
        DBAdapter dbAdp = DBAdapter.getInstance(context);
        dbAdp.open();
        
        ContentValues cv = new ContentValues();
        cv.put(NOTIFICATION_TBL.SYNC_STATUS, "SYNCED");
        
        long retVal = dbAdp.getDB().update(NOTIFICATION_TBL.TABLE_NAME, cv, new StringBuffer(NOTIFICATION_TBL.READ_FLAG).append(" = '1' AND ").append(NOTIFICATION_TBL.SYNC_STATUS).append(" = '").append("NOT_IN_SYNC").append("'").toString(), null);
                
        return retVal;
        
    }
    
    public static synchronized long updateOutgoingMsgStatus(Context context, long msgID, Status status) {
        
         Log.d(TAG, "inside updateOutgoingMsgStatus: msgId=" + msgID 
                 + "; status=" + status);
        
        DBAdapter dbAdp = DBAdapter.getInstance(context);
        dbAdp.open();
        
        ContentValues cv = new ContentValues();
        cv.put(MSGS_TBL.MSG_STATUS, status.toString());
        
        long retVal = dbAdp.getDB().update(MSGS_TBL.TABLE_NAME, cv, new StringBuffer(MSGS_TBL.MSG_ID).append(" = ?").toString(), new String[]{""+msgID});
                
        return retVal;     
        
    }
    
    /**
     * Moves every outgoing message whose status is in the given set to INPROCESS and stamps it
     * with batchId, all in one update.
     */
    public static synchronized long updateOutgoingMsgBatchId(Context context, long batchId, Status[] status) {
        
         Log.d(TAG, "updateOutgoingMsgBatchId: batchId=" + batchId 
                 + "; status[]=" + status);
         
        String whereClause = MSGS_TBL.MSG_STATUS + " in (";
        
        // For two statuses with toString values a and b, the loop yields "MSG_STATUS in ('a', 'b',
        // " and the trim below turns it into "MSG_STATUS in ('a', 'b')".
        for(int i = 0; i < status.length; i++) {
            whereClause += "'" + status[i].toString() + "', ";
        }
        
        // drop the trailing ", " and close the list
        whereClause = whereClause.substring(0, whereClause.length() - 2) + ")";

        Log.d(TAG, "updateOutgoingMsgBatchId: where clause=" + whereClause);
        
        DBAdapter dbAdp = DBAdapter.getInstance(context);
        dbAdp.open();
        
        ContentValues cv = new ContentValues();
        cv.put(MSGS_TBL.MSG_STATUS, Status.INPROCESS.toString());
        cv.put(MSGS_TBL.MSG_BATCH_ID, batchId);
        
        long retVal = dbAdp.getDB().update(MSGS_TBL.TABLE_NAME, cv, whereClause, null);
                
        Log.d(TAG, "updateOutgoingMsgBatchId: retVal=" + retVal);
        
        return retVal;
    }
    
    /**
     * Builds len bound-parameter markers for an IN clause: 3 gives "?,?,?", whose 5 characters
     * equal the initial capacity 2*3-1; a len below 1 throws.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

}
