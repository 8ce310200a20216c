package mobi.dallario.internetTask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import mobi.dallario.AppSettings;
import mobi.dallario.ContextCommons;
import mobi.dallario.Logger;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 * Records a not yet registered device with the server, which answers with a placeholder device id
 * (starting "dummy") and the settings every device gets (such as the server's SMS number). The id is
 * kept in DEVICE_ID until a real registration replaces it, so the device's reports can be told apart
 * meanwhile.
 */
public class RegisterDummyTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "RegisterDummyTask";
    private final Context context;

    public RegisterDummyTask(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String imei = "N.A";
            try {
                imei = TelephonyInfo.getInstance(context).getImsiSIM1();
            } catch (Exception e) {
                Log.d(TAG, "imei: " + e);
            }
            JSONObject param = new JSONObject();
            param.put("imei", imei);
            param.put("serial_no", ContextCommons.getSerialNumber(context));
            param.put("fcm_token", SelectQueries.getSetting(context, Settings.TOKEN));
            JSONObject reply = OutgoingMsgProcessor.postJson("/device/register_dummy", param);
            String deviceId = reply.optString("DEVICE_ID");
            if ("success".equalsIgnoreCase(reply.optString("status")) && !"".equals(deviceId)) {
                AppSettings.insertJson(context, reply, true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e);
        }
        return false;
    }
}
