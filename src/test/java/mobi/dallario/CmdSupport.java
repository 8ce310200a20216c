package mobi.dallario;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;

import mobi.dallario.db.DBAdapter;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.incoming.IncomingSmsReceiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared by RemoteCommandsTest and SosTest: a registered device whose server number is SERVER. */
final class CmdSupport {
    static final String SERVER = "5550100";
    static Application app;

    static void setUp() throws Exception {
        ToolsTestSupport.freshStatics();
        TestServer.get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        set(Settings.DEVICE_ID, "DR1");
        set(Settings.INCOMING_SMS_NUMBER, SERVER);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    static void set(Settings key, String value) {
        InsertQueries.setSetting(app, key, value);
    }

    static String get(Settings key) {
        return SelectQueries.getSetting(app, key);
    }

    /** The SMS sent last, as "number: text". */
    static String lastSms() {
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return p == null ? null : p.getDestinationAddress() + ": " + p.getText();
    }

    /** Delivers an SMS to the app's receiver as the phone does. */
    static void receiveSms(String from, String body) throws Exception {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu(from, body)});
        intent.putExtra("format", "3gpp");
        new IncomingSmsReceiver().onReceive(app, intent);
        shadowOf(getMainLooper()).idle();
    }

    /** An SMS-DELIVER PDU: 7-bit when ASCII = GSM for the text, else UCS-2. */
    static byte[] pdu(String from, String body) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{0, 4, (byte) from.length(), (byte) 0x81});
        for (int i = 0; i < from.length(); i += 2) {
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            b.write(hi << 4 | (from.charAt(i) - '0'));
        }
        boolean septets = body.matches("[A-Za-z0-9 .,:/?=+-]*");
        b.write(new byte[]{0, (byte) (septets ? 0 : 8), 0x52, 0x10, 0x10, 0, 0, 0, 0});
        if (!septets) {
            byte[] ud = body.getBytes("UTF-16BE");
            b.write(ud.length);
            b.write(ud);
            return b.toByteArray();
        }
        b.write(body.length());
        int acc = 0, bits = 0;
        for (char c : body.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) b.write(acc & 0xFF);
        }
        if (bits > 0) b.write(acc);
        return b.toByteArray();
    }

    static String status(String table, long id) {
        Cursor c = DBAdapter.getInstance(app).open().getDB()
                .rawQuery("select MSG_STATUS from " + table + " where MSG_ID = ?", new String[]{"" + id});
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    static String received(String path) {
        return TestServer.get().received(path).toString();
    }

    /** The last service started by class name or action. */
    static Intent started(String nameOrAction) {
        Intent found = null;
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (nameOrAction.equals(i.getAction()) || i.getComponent() != null && nameOrAction.equals(i.getComponent().getClassName()))
                found = i;
        return found;
    }

    /** The siren the app started (MY_SERVICE), running with the phone's alarm tone. */
    static ServiceController<SirenService> siren() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo());
        Intent start = started("MY_SERVICE");
        assertEquals(SirenService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        return Robolectric.buildService(SirenService.class, start).create().startCommand(0, 1);
    }

    static final String LDR = LDRService.class.getName();
}
