/*
 * Plain Serializable holder for one message's id, text, status and type. The fixed
 * serialVersionUID keeps serialized forms readable while it stays unchanged, and the no-argument
 * constructor leaves id at 0 and the rest null.
 */
package mobi.dallario.entities;

import java.io.Serializable;

import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Status;

public class MsgTextEntity implements Serializable {
    
    private static final long serialVersionUID = -1646091593231527966L;

    public long id;
    public Status status;
    public String msg;
    public MsgType type;
    
    public MsgTextEntity(long id, String msg, Status status, MsgType type) {
        this.id = id;
        this.msg = msg;
        this.status = status;
        this.type = type;
    }
    
    public MsgTextEntity() {
        // do nothing
    }

    @Override
    public String toString() {
        return "MsgTextEntity [id=" + id + ", status=" + status
                + ", msg=" + msg + ", type=" + type + "]";
    }

}
