package mobi.dallario.incoming;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.Commons;
import mobi.dallario.InfoMsgService;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 * Maps a command type to the action that runs it. A type without an action gives null; the
 * processor then stores the command as ERROR.
 */
public class IncomingMsgActionFactory {

	private IncomingMsgActionFactory() {
	}

	public static IIncomingMsgAction getAction(MsgType type) {
		switch (type) {
			case LOCK:
				return new LockAction();
			case LOCATION_PROUNED:
				return new LocationProunedAction();
			case REVOKE_REMOTE_RINGER:
				return new RevokeRingerAction();
			case INFO_TEXT:
				return new InfoTextAction();
			case INFO_DISABLE:
				return new InfoDisableAction();
			case REMOVE:
				return new RemoveDeviceAction();
			case MULTI:
				return new MultichannelAction();
			default:
				return null;
		}
	}

	/**
	 * The info-text command: the text to show on the locked screen goes into DISPLAY_INFO with the
	 * display count 0 that InfoMsgService keeps as its last character, and the message is shown
	 * at once. InfoDisableAction takes it away.
	 */
	private static class InfoTextAction implements IIncomingMsgAction {
		@Override
		public Status execute(Context context, MessageEntity entity) {
			String info = TextUtils.join(" ", entity.content).trim();
			if ("".equals(info))
				return Status.ERROR;
			InsertQueries.setSetting(context, Settings.DISPLAY_INFO, info + "0");
			context.startService(new Intent(context, InfoMsgService.class));
			ArrayList<String> list = new ArrayList<>();
			list.add("The information is displayed on the screen.");
			list.add(Commons.getDateNTimeString(new Date()));
			list.add("success");
			entity.type = MsgType.INFO_TEXT;
			entity.content = list;
			OutgoingMsgProcessor.processOutgoingMessage(context, entity);
			return Status.PROCESSED;
		}
	}
}
