package mobi.dallario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.incoming.IncomingMsgProcessor;

/**
 * Raises the SoS without a question, as the dashboard's SoS button does after its confirmation:
 * the home-screen shortcut (SoS option code 1) and the power-button trigger (extra sosFrom "PB")
 * open it. It shows nothing and finishes at once.
 */
public class DistressActivity extends Activity {
    private static final String TAG = "DistressActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sosFrom = getIntent().getStringExtra("sosFrom");
        String sosSettings = SelectQueries.getSetting(this, Settings.SOS_SETTINGS);
        boolean enabled = Feature.isFeatureAvailable(Feature.distressSosMode, this)
                && !"false".equals(SelectQueries.getSetting(this, Settings.SOS_USER_ENABLE));
        if (!enabled || (sosFrom == null && !sosSettings.contains("1") && !"".equals(sosSettings))) {
            Toast.makeText(this, "Please change the SoS settings to proceed", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Log.d(TAG, "SoS from " + sosFrom);
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000);
        startActivity(new Intent(this, CameraDummyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        startService(new Intent(this, LDRService.class)
                .putExtra("locType", "distress")
                .putExtra("sosFrom", sosFrom == null ? "HS" : sosFrom));

        String distress = SelectQueries.getSetting(this, Settings.SOS_DISTRESS);
        if (!"".equals(distress))
            IncomingMsgProcessor.processIncomingMessage(this, distress);

        MessageEntity entity = new MessageEntity();
        entity.type = MsgType.SOS_DISTRESS;
        entity.id = ContextCommons.getId(this);
        ArrayList<String> content = new ArrayList<>();
        content.add("SOS_DISTRESS");
        entity.content = content;
        InsertQueries.insertP2PMsg(this, entity);
        InsertQueries.setSetting(this, Settings.P2P_MSG, "1");
        InsertQueries.setSetting(this, Settings.P2P_SENDER, "9999999999");
        InsertQueries.setSetting(this, Settings.P2P_TXT, "SOS_DISTRESS");
        finish();
    }
}
