/*
 * Holds the schema of outgoing messages, with the same id, text and status columns as the incoming
 * table plus a batch id. Create and drop SQL are built once at class load from the name fields
 * declared above them, and the drop form uses IF EXISTS, so it does not fail when the table is
 * absent.
 */
package mobi.dallario.db.tables;

public class MSGS_TBL {
    
    public static String TABLE_NAME = "MSGS_TBL";
    
    public static String MSG_ID = "MSG_ID";
    public static String MSG_TXT = "MSG_TXT";
    public static String MSG_STATUS = "MSG_STATUS";
    /**
     * Has no not-null constraint, so rows stay without a batch until updateOutgoingMsgBatchId sets
     * one.
     */
    public static String MSG_BATCH_ID = "MSG_BATCH_ID";
    
    private static final String TBL_CREATE = 
    		new StringBuffer("create table ")
               .append(TABLE_NAME)
               .append(" ( ")
               .append(MSG_ID)
               .append(" numeric primary key , ")
               .append(MSG_TXT)
               .append(" text not null, ")
               .append(MSG_BATCH_ID)
               .append(" numeric, ")
               .append(MSG_STATUS)
               .append(" text not null);")
               .toString();

    private static final String TBL_DROP = new StringBuffer("DROP TABLE IF EXISTS ").append(TABLE_NAME).toString();
    
    private MSGS_TBL(){
        // do nothing
    }

    public static String createTable() {
        return TBL_CREATE;
    }
    
    public static String dropTable() {
        return TBL_DROP;
    }

}
