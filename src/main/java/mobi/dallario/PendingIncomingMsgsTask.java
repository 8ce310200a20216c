package mobi.dallario;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.incoming.IncomingMsgProcessor;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 * Pulls the commands the server holds for this device (those sent from miControls) and runs them
 * as an SMS command would run. The parameter only names the caller for the log ("SYNC_LBAPP" from
 * the alarm, none from the FETCH push).
 */
public class PendingIncomingMsgsTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "PendingIncomingMsgsTask";
    private final Context context;

    public PendingIncomingMsgsTask(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    protected String doInBackground(String... params) {
        String commands = "";
        try {
            String deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);
            Log.d(TAG, "from " + (params.length > 0 ? params[0] : "push") + " deviceId=" + deviceId);
            if (Commons.isIdDummy(deviceId))
                return commands;
            JSONObject param = new JSONObject();
            param.put("device_id", deviceId);
            JSONObject reply = OutgoingMsgProcessor.postJson("/device/pending-commands", param);
            if ("success".equalsIgnoreCase(reply.optString("status")))
                commands = reply.optString("messages");
            if (!"".equals(commands))
                IncomingMsgProcessor.processIncomingMessage(context, commands);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e);
        }
        return commands;
    }
}
