/*
 * Holds the notification schema: column names, plus create and drop SQL built once at class load
 * from them. NOTIFICATION_ID is an integer primary key, SERVER_ID must be present and unique, and
 * NOTIFICATION_TYPE is required. The other columns are nullable text, including both timestamps
 * and the flag and sync columns.
 */
package mobi.dallario.db.tables;

public class NOTIFICATION_TBL {
    public static String TABLE_NAME = "NOTIFICATION_TBL";

    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * Unique, so a server id identifies at most one local row, which the read-flag update relies
     * on.
     */
    public static String SERVER_ID = "SERVER_ID";
    public static String RECEIVED_TIMESTAMP = "RECEIVED_TIMESTAMP";
    public static String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static String NOTIFICATION_JSON = "NOTIFICATION_JSON";
    /**
     * Stored as text: the read-flag update writes "1" and the sync query compares it against '1'.
     */
    public static String READ_FLAG = "READ_FLAG";
    public static String SHOW_FLAG = "SHOW_FLAG";
    public static String SYNC_STATUS = "SYNC_STATUS";
    public static String READ_TIMESTAMP = "READ_TIMESTAMP";

    private static final String NOTIFICATION_TBL_CREATE = new StringBuffer(
            "create table ")
            .append(TABLE_NAME)
            .append(" ( ")
            .append(NOTIFICATION_ID)
            .append(" integer primary key, ")
            .append(NOTIFICATION_JSON)
            .append(" text,")
            .append(READ_FLAG)
            .append(" text,")
            .append(SERVER_ID)
            .append(" integer not null unique, ").append(NOTIFICATION_TYPE)
            .append(" text not null, ").append(SHOW_FLAG)
            .append(" text, ").append(SYNC_STATUS).append(" text, ")
            .append(READ_TIMESTAMP).append(" text, ")
            .append(RECEIVED_TIMESTAMP).append(" text);").toString();

    private static final String NOTIFICATION_TBL_DROP = new StringBuffer(
            "DROP TABLE IF EXISTS ").append(TABLE_NAME).toString();

    private NOTIFICATION_TBL() {
        // do nothing
    }

    public static String createTable() {
        return NOTIFICATION_TBL_CREATE;
    }

    public static String dropTable() {
        return NOTIFICATION_TBL_DROP;
    }
}
