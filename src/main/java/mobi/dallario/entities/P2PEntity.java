/*
 * Serializable message with type, numeric id and content parts but no user id, created only
 * through the default constructor and filled by assigning its fields. getMessage joins type, id
 * and each part with "@^", so type 'T', id 3 and content [x] give "T@^3@^x"; type and content must
 * be set first.
 */
package mobi.dallario.entities;

import java.io.Serializable;
import java.util.ArrayList;

import mobi.dallario.enums.MsgType;

public class P2PEntity implements Serializable {
    
    private static final long serialVersionUID = 1L;

    public MsgType type;
    
    public ArrayList<String> content;
    
    public long id;
    
    @Override
    public String toString() {
        return "P2PEntity[type= "+ type+ " id ="+id+"content= "+ content +"]";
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
