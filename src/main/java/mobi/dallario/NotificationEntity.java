/*
 * A serializable record of one stored notification, with public fields that other code fills and
 * reads, and a toString for logging.
 */
package mobi.dallario;

import java.io.Serializable;

/**
 * NotificationEntity.java : Notification details are stored in this objects
 */

public class NotificationEntity implements Serializable {



    /**
     * A fixed version id, so serialized instances stay readable while the fields keep the same
     * shape.
     */
    private static final long serialVersionUID=1L;
  /**Member variables for constructing NotificationEntity*/

    public int noti_id;
    public String type;
    public String drawerType;
    public String read_flag;
    public String read_timestamp;
    public String show_flag;
    public String received_timestamp;
    public int serverId;
    public String syncStatus;
    public String noti_json;

    @Override
    public String toString() {
        // The text omits drawerType and received_timestamp.
        return "NotificationEntity{" +
                "noti_id=" + noti_id +
                ", type='" + type + '\'' +
                ", read_flag='" + read_flag + '\'' +
                ", read_timestamp='" + read_timestamp + '\'' +
                ", show_flag='" + show_flag + '\'' +
                ", serverId=" + serverId +
                ", syncStatus='" + syncStatus + '\'' +
                ", noti_json='"+noti_json+'\''+
                '}';
    }


}
