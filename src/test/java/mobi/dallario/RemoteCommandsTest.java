package mobi.dallario;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.hardware.Camera;
import android.location.*;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.List;
import java.util.Map;

import dallario.system.SysAppService;
import mobi.dallario.enums.Settings;
import mobi.dallario.gcm.MyGcmListenerService;
import mobi.dallario.outgoing.OutgoingMsgProcessor;
import mobi.dallario.sysappconnectors.*;

import static android.os.Looper.getMainLooper;
import static mobi.dallario.CmdSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Remote commands by SMS, push and pull, their replies, location and the system app. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    private static final String IN = "INCMNG_MSGS_TBL", OUT = "MSGS_TBL";

    @Before
    public void setUp() throws Exception {
        CmdSupport.setUp();
    }

    private boolean locked() {
        return app.getSystemService(KeyguardManager.class).isDeviceLocked();
    }

    static void lastKnownLocation() {
        Location l = new Location("gps");
        l.setLatitude(59.91);
        l.setLongitude(10.75);
        l.setAccuracy(12);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", l);
    }

    @Test
    public void smsLockLocksAndRepliesToServer() throws Exception {
        receiveSms(SERVER, "LK@^11");
        assertTrue(locked());
        assertEquals("PROCESSED", status(IN, 11));
        assertEquals("PROCESSED", status(OUT, 11));
        assertTrue(received("/device/message").contains("DR1@^LK@^11@^Device Not Locked"));
    }

    @Test
    public void smsLocateStartsLdrServiceForTheCommand() throws Exception {
        receiveSms(SERVER, "LP@^12");
        assertEquals(12, started(LDR).getLongExtra("entityId", 0));
    }

    @Test
    public void smsSirenSoundsUntilRevoked() throws Exception {
        receiveSms(SERVER, "RR@^19");
        assertTrue(received("/device/message").contains("@^RR@^19@^Remote ringer started successfully."));
        ServiceController<SirenService> siren = siren();
        MediaPlayer player = siren.get().player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        receiveSms(SERVER, "RE@^13");
        assertEquals("MY_SERVICE", shadowOf(app).getNextStoppedService().getAction());
        siren.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(received("/device/message").contains("@^RE@^13@^Remote ringer revoke successfully."));
    }

    @Test
    public void smsWipeRepliesThenWipes() throws Exception {
        receiveSms(SERVER, "WP@^23");
        assertTrue(received("/device/message").contains("@^WP@^23@^Device wipe started."));
        assertEquals(1, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
    }

    /** A camera whose picture has bytes (Robolectric's gives an empty one). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(new byte[]{-1, -40, -1, -39}, null);
        }
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void smsSneakieRepliesWithASilentPhoto() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        receiveSms(SERVER, "SK@^24");
        Robolectric.buildActivity(CameraDummyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idle();
        assertTrue(received("/device/message").contains("@^SK@^24@^" + Constants.IMG_PATH));
    }

    @Test
    public void smsFrequencyChangeReArmsTheAlarm() throws Exception {
        receiveSms(SERVER, "FR@^25@^600000");
        long next = Long.parseLong(get(Settings.NEXTALARMTIME)) - System.currentTimeMillis();
        assertTrue(next > 590000 && next <= 600000);
        assertTrue(received("/device/message").contains("@^FR@^25@^Whereabouts frequency changed successfully."));
    }

    @Test
    public void smsValidUnlockSetsTheSetting() throws Exception {
        receiveSms(SERVER, "VU@^26@^1");
        assertEquals("1", get(Settings.VALID_UNLOCK));
        assertTrue(received("/device/message").contains("@^VU@^26@^Valid unlock setting changed successfully."));
    }

    @Test
    public void smsSendLogsUploadsTheZippedLog() throws Exception {
        receiveSms(SERVER, "LG@^27");
        List<Map<String, Object>> uploads = TestServer.get().received("/wrongpattern/technical");
        Map<String, Object> upload = uploads.get(uploads.size() - 1);
        assertEquals("DR1", upload.get("device_id"));
        assertTrue(String.valueOf(upload.get("image")).matches("file logs_\\d+\\.zip \\([1-9]\\d* bytes\\)"));
        assertTrue(received("/device/message").contains("@^LG@^27@^Logs sent successfully."));
    }

    @Test
    public void smsRemoveClearsRegistration() throws Exception {
        receiveSms(SERVER, "RM@^14");
        assertEquals("", get(Settings.DEVICE_ID));
        assertTrue(received("/device/message").contains("dummy@^RM@^14@^Removed device successfully."));
    }

    @Test
    public void smsModeSendsRepliesBySms() throws Exception {
        set(Settings.OUTGOING_SMS_NUMBER, "5550199");
        receiveSms(SERVER, "MX@^15@^1");
        assertTrue(lastSms().startsWith("5550199: DR1@^MX@^15@^Multichannel mode set successfully."));
        assertFalse(received("/device/message").contains("@^MX@^15"));
    }

    @Test
    public void malformedCommandsAreSkipped() throws Exception {
        set(Settings.DISPLAY_INFO, "hi0");
        receiveSms(SERVER, "XX@^1$^LK@^abc$^ID@^16");
        assertFalse(locked());
        assertNull(status(IN, 1));
        assertEquals("PROCESSED", status(IN, 16));
        assertEquals("", get(Settings.DISPLAY_INFO));
    }

    @Test
    public void commandOfAFeatureNotBoughtIsIgnored() throws Exception {
        set(Settings.FEATURE_JSON, "{\"LC\":-1,\"LO\":30}");
        receiveSms(SERVER, "LK@^17");
        assertFalse(locked());
        assertNull(status(IN, 17));
    }

    private static void networkChange() {
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void queuedReplyLeavesWhenTheNetworkReturns() throws Exception {
        String server = System.getProperty("dallario.server");
        System.setProperty("dallario.server", "http://127.0.0.1:1");
        receiveSms(SERVER, "ID@^18");
        System.setProperty("dallario.server", server);
        assertEquals("ERROR", status(OUT, 18));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        networkChange();
        assertEquals("ERROR", status(OUT, 18));
        shadowOf(cm).setActiveNetworkInfo(network);
        networkChange();
        assertEquals("PROCESSED", status(OUT, 18));
        assertTrue(received("/device/message").contains("@^ID@^18@^"));
    }

    private static void syncAlarm() {
        new AlarmReceiver().onReceive(app, new Intent().putExtra("alarm_msg", "SYNC_LBAPP"));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void alarmPullsQueuedCommandsAndStartsLocation() throws Exception {
        TestServer.get().queueCommand("DR1", "LK@^21");
        syncAlarm();
        assertTrue(locked());
        assertTrue(TestServer.get().pendingCommands("DR1").isEmpty());
        assertNotNull(started(LDR));
    }

    static void push(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fetchPushPullsQueuedCommands() throws Exception {
        set(Settings.DISPLAY_INFO, "hi0");
        TestServer.get().queueCommand("DR1", "ID@^22");
        push("FETCH");
        assertEquals("", get(Settings.DISPLAY_INFO));
        assertEquals("PROCESSED", status(IN, 22));
    }

    @Test
    public void settingsPushRefreshesSettings() throws Exception {
        JSONObject reply = OutgoingMsgProcessor.postJson("/device/register_new", new JSONObject()
                .put("email", "s@d.example").put("voucher_code", "TrialVoucher365").put("serial_no", "SN-settings"));
        set(Settings.DEVICE_ID, reply.getString("DEVICE_ID"));
        push("SETTINGS");
        assertEquals(reply.getString("PASSPHRASE"), get(Settings.PASSPHRASE));
    }

    @Test
    public void unregisteredDeviceGetsPlaceholderIdAndReminderAndIgnoresAStrangersCommand() throws Exception {
        set(Settings.DEVICE_ID, "");
        set(Settings.INCOMING_SMS_NUMBER, "");
        syncAlarm();
        assertTrue(get(Settings.DEVICE_ID).startsWith("dummy"));
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
        assertNull(started(LDR));
        receiveSms("5550177", "LK@^19");
        assertFalse(locked());
    }

    @Test
    public void scheduledLocationStoredAndReported() throws Exception {
        lastKnownLocation();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("24201");
        Robolectric.buildService(LDRJobIntentService.class).create().get().onHandleWork(new Intent());
        ToolsTestSupport.alarmFor(app, LDRAlarmReceiver.class);
        Robolectric.buildService(LDRService.class, started(LDR)).create().startCommand(0, 1);
        JSONArray captured = new JSONArray(get(Settings.LDR_CAPTURED));
        assertEquals(59.91, captured.getDouble(11), 0);
        assertEquals("242", captured.getString(6));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "mobi.dallario.intent.action.TEST".equals(i.getAction())));
        shadowOf(getMainLooper()).idle();
        assertTrue(received("/device/message").contains("@^59.91@^10.75@^12.0@^"));
    }

    @Test
    public void trustedPhoneLocatesAndGetsLocationBySms() throws Exception {
        set(Settings.PASSPHRASE, "abc123");
        receiveSms("5550177", "dallario abc123 locate");
        assertTrue(lastSms().startsWith("5550177: dallaRio: locating"));
        Intent ldr = started(LDR);
        assertEquals("5550177", ldr.getStringExtra("phone"));
        lastKnownLocation();
        Robolectric.buildService(LDRService.class, ldr).create().startCommand(0, 1);
        assertTrue(lastSms().startsWith("5550177: dallaRio: device at https://maps.google.com/?q=59.91,10.75"));
    }

    @Test
    public void helpGivesUsageAndContactTheCode() throws Exception {
        set(Settings.PASSPHRASE, "abc123");
        receiveSms("5550177", "dallario help");
        assertTrue(lastSms().startsWith("5550177: dallaRio command format: dallario [your secret code]"));
        set(Settings.ALTERNATE_CONTACT, "91-5550177");
        receiveSms("5550177", "dallario help");
        assertTrue(lastSms().contains("dallario abc123 [smX"));
    }

    @Test
    public void wrongPassphraseGetsNoActionAndNoAnswer() throws Exception {
        set(Settings.PASSPHRASE, "abc123");
        receiveSms("5550177", "dallario abc124 lock");
        assertFalse(locked());
        assertNull(lastSms());
    }

    /** The system app's service, found by its action and bound in place, as on a phone that has it. */
    private void bindSystemApp() throws Exception {
        ComponentName cn = new ComponentName(app, SysAppService.class);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(cn);
        pm.addIntentFilterForService(cn, new IntentFilter("service.dallario.sysapp"));
        shadowOf(app).setComponentNameAndServiceForBindService(cn, Robolectric.setupService(SysAppService.class).onBind(null));
    }

    @Test
    public void systemAppConnectorsTalkToTheStandIn() throws Exception {
        bindSystemApp();
        SysAppService.holdCommand("LK@^31");
        final Object[] got = new Object[4];
        new GetPendingListConnector() {
            public void postGetPendingListConnector(String s) { got[0] = s; }
        }.getPendingList(app);
        Bundle x = new Bundle();
        x.putString("PASSPHRASE", "x1");
        new SetSettingConnector() {
            public void postSetSetting(int n) { got[1] = n; }
        }.sendSetting(app, x);
        shadowOf(getMainLooper()).idle();
        new GetSettingsConnector() {
            public void postGetSetting(Bundle b) { got[2] = b.getString("PASSPHRASE"); }
        }.getSetting(app);
        new PostCommandExecuteConnector() {
            public void postExecuteRes(int n) { got[3] = n; }
        }.postCommandExecute(app, x);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new Object[]{"LK@^31", 1, "x1", 1}, got);
    }

    @Test
    public void systemAppConnectorsKeepAnsweringOverTheHeldConnection() throws Exception {
        bindSystemApp();
        final List<Object> got = new java.util.ArrayList<>();
        for (String pass : new String[]{"x1", "x2"}) {
            Bundle x = new Bundle();
            x.putString("PASSPHRASE", pass);
            new SetSettingConnector() {
                public void postSetSetting(int n) { got.add("set"); }
            }.sendSetting(app, x);
            shadowOf(getMainLooper()).idle();
            new GetSettingsConnector() {
                public void postGetSetting(Bundle b) { got.add(b.getString("PASSPHRASE")); }
            }.getSetting(app);
            shadowOf(getMainLooper()).idle();
            new PostCommandExecuteConnector() {
                public void postExecuteRes(int n) { got.add("posted"); }
            }.postCommandExecute(app, x);
            shadowOf(getMainLooper()).idle();
            SysAppService.holdCommand("LK@^3" + pass);
            new GetPendingListConnector() {
                public void postGetPendingListConnector(String s) { got.add(s); }
            }.getPendingList(app);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(java.util.Arrays.asList("set", "x1", "posted", "LK@^3x1", "set", "x2", "posted", "LK@^3x2"), got);
    }
}
