/*
 * Holds the settings schema: one row per text setting name, which is the primary key, with a
 * required text value, plus create and drop SQL built once at class load. Since the name is the
 * key, each name appears at most once and an update by name touches at most one row.
 */
package mobi.dallario.db.tables;

public class STTNGS_TBL {
    
    public static String TABLE_NAME = "STTNGS_TBL";
    
    public static String STB_STTNGS_NM = "STB_STTNGS_NM";
    public static String STB_STTNGS_VAL = "STB_STTNGS_VAL";
    
    private static final String TBL_CREATE = 
        new StringBuffer("create table ")
           .append(TABLE_NAME)
           .append(" ( ")
           .append(STB_STTNGS_NM)
           .append(" text primary key , ")
           .append(STB_STTNGS_VAL)
           .append(" text not null);")
           .toString();
    
    private static final String TBL_DROP = new StringBuffer("DROP TABLE IF EXISTS ").append(TABLE_NAME).toString();
    
    private STTNGS_TBL(){
        // do nothing
    }

    public static String createTable() {
        return TBL_CREATE;
    }
    
    public static String dropTable() {
        return TBL_DROP;
    }
    

}
