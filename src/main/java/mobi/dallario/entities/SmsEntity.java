/*
 * Serializable message with type, content parts, user id and numeric id, set together by the
 * four-argument constructor or left 0 and null by the default one. getMessage produces the same
 * "@^"-joined form as the other message entities, type then id then each part, leaving userId out:
 * type 'T', id 5 and content [hi] give "T@^5@^hi".
 */
package mobi.dallario.entities;

import java.io.Serializable;
import java.util.ArrayList;

import mobi.dallario.enums.MsgType;

public class SmsEntity implements Serializable {
    
    private static final long serialVersionUID = 1L;

    public MsgType type;
    
    public ArrayList<String> content;
    
    public String userId;
    
    public long id;

    public SmsEntity() {
        // do nothing
    }   
   
    public SmsEntity(MsgType type, ArrayList<String> content, String userId, long id) {
        this.type = type;
        this.content = content;
        this.userId = userId;
        this.id = id;
    }

    @Override
    public String toString() {
        return "MessageEntity [type=" + type + ", content=" + content + ", userId=" + userId + ", id=" + id + "]";
    }
    
    public String getMessage() {
        
        StringBuffer message = new StringBuffer();
        
        message.append(type.toString());
        message.append("@^");
        message.append(this.id);
        
        // An empty content list ends the string right after the id, and a null list throws
        // NullPointerException here.
        for(String contentStr : content) {
            message.append("@^");
            message.append(contentStr);
        }
        
        return message.toString();
        
    }
    
}
