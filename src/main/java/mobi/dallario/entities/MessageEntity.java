/*
 * Carries a message as type, content parts, user id and numeric id, and is Serializable with a
 * fixed version id. getMessage joins these with "@^": type 'T', id 7 and content [a, b] give
 * "T@^7@^a@^b", and empty content gives "T@^7". userId is left out, and a null type or content
 * throws NullPointerException there.
 */
package mobi.dallario.entities;

import java.io.Serializable;
import java.util.ArrayList;

import mobi.dallario.enums.MsgType;

public class MessageEntity implements Serializable {
    
    private static final long serialVersionUID = 1L;

    public MsgType type;
    
    public ArrayList<String> content;
    
    public String userId;
    
    public long id;

    public MessageEntity() {
        // do nothing
    }   
    
    /**
     * Leaves id at 0; the list is stored by reference, so later changes to it show up in
     * getMessage.
     */
    public MessageEntity(MsgType type, ArrayList<String> content, String userId) {
        this.type = type;
        this.content = content;
        this.userId = userId;
    }
    
    public MessageEntity(MsgType type, ArrayList<String> content, String userId, long id) {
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
        
        for(String contentStr : content) {
            message.append("@^");
            message.append(contentStr);
        }
        
        return message.toString();
        
    }
    
}
