package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 * The phone was unlocked (user present): with the valid-unlock feature the unlock is reported, so
 * the owner learns when a lost phone is in use.
 */
public class PhoneUnlockedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || !Feature.isFeatureAvailable(Feature.validUnlock, context))
            return;
        ArrayList<String> content = new ArrayList<>();
        content.add("Device unlocked.");
        content.add(Commons.getDateNTimeString(new Date()));
        OutgoingMsgProcessor.processOutgoingMessage(context, new MessageEntity(MsgType.VALID_UNLOCK, content, null));
    }
}
