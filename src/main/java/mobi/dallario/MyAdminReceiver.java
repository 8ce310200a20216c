package mobi.dallario;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 * The app's device administrator: it lets the lock command lock the screen, and it hears of failed
 * unlock attempts, which are reported (INVALID_UNLOCK) while the SoS option "Alert on invalid
 * unlocks" (code 6 in SOS_SETTINGS) is on.
 */
public class MyAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        if (!SelectQueries.getSetting(context, Settings.SOS_SETTINGS).contains("6"))
            return;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ArrayList<String> content = new ArrayList<>();
        content.add("Invalid unlock attempt.");
        content.add(Commons.getDateNTimeString(new Date()));
        content.add("" + dpm.getCurrentFailedPasswordAttempts());
        OutgoingMsgProcessor.processOutgoingMessage(context, new MessageEntity(MsgType.INVALID_UNLOCK, content, null));
    }
}
