package mobi.dallario.incoming;

import android.content.Context;

import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.Status;

/**
 * One command received from the server (by SMS, push or pull). execute runs it and returns the
 * status stored for the incoming message.
 */
public interface IIncomingMsgAction {

	Status execute(Context context, MessageEntity entity);
}
