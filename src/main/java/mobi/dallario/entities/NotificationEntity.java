/*
 * Plain holder for one notification row, with fields named after NOTIFICATION_TBL columns.
 * server_id is a String though the column is integer, there is no received-timestamp field, and
 * toString lists every field on one line.
 */
package mobi.dallario.entities;

public class NotificationEntity {
    public int notification_id;
    public String server_id;
    public String read_flag;
    public String notification_type;
    public String notification_json;
    public String show_flag;
    public String sync_status;
    public String read_timestamp;
    
    @Override
    public String toString() {
        return "notification_id =" + notification_id + " notification_json =" + notification_json 
                + " read_flag =" + read_flag + " server_id ="+ server_id 
                + " notification_type = " + notification_type
                + " show_flag ="+show_flag + " sync_status ="+sync_status
                + " read_timestamp =" +read_timestamp;
    }
}
