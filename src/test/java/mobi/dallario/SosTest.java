package mobi.dallario;

import android.Manifest;
import android.app.*;
import android.app.admin.*;
import android.content.*;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;

import mobi.dallario.antivirus.receiver.NewInstallAppReceiver;
import mobi.dallario.enums.*;

import static android.os.Looper.getMainLooper;
import static mobi.dallario.CmdSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SoS, siren, screen message and the phone's monitors. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    @Before
    public void setUp() throws Exception {
        CmdSupport.setUp();
    }

    private static Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void dashboardButtonRaisesSos() {
        Activity d = Robolectric.setupActivity(CustomDashboardActivity.class);
        d.findViewById(R.id.fab1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2000, shadowOf(d.getSystemService(Vibrator.class)).getMilliseconds());
        assertStarted(CameraDummyActivity.class, shadowOf(d).getNextStartedActivity());
        assertEquals("DBS", started(LDR).getStringExtra("sosFrom"));
    }

    @Test
    public void shortcutRaisesSos() {
        set(Settings.SOS_DISTRESS, "ID@^41");
        set(Settings.DISPLAY_INFO, "hi0");
        assertTrue(Robolectric.setupActivity(DistressActivity.class).isFinishing());
        assertStarted(CameraDummyActivity.class, nextActivity());
        Intent ldr = started(LDR);
        assertEquals("distress", ldr.getStringExtra("locType"));
        assertEquals("HS", ldr.getStringExtra("sosFrom"));
        assertEquals("", get(Settings.DISPLAY_INFO));
        assertEquals("SOS_DISTRESS", get(Settings.P2P_TXT));
    }

    @Test
    public void silentPhotoOpensTheFrontCamera() {
        assertTrue(Robolectric.setupActivity(CameraDummyActivity.class).isFinishing());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Robolectric.setupActivity(CameraDummyActivity.class).isFinishing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(ToolsTestSupport.queued(app, MsgType.SOS_DISTRESS).isEmpty());
    }

    @Test
    public void sosSmsAlertsContactWhosePhoneRings() throws Exception {
        set(Settings.EMERGENCY_CONTACT1, "5550142");
        set(Settings.FIRST_NAME, "Ann");
        RemoteCommandsTest.lastKnownLocation();
        Robolectric.buildService(LDRService.class, new Intent().putExtra("locType", "distress")).create().startCommand(0, 1);
        String alert = lastSms();
        assertEquals("5550142: Ann has activated SoS at location https://sos.example/?q=59.91,10.75 Accuracy: 12.0 m", alert);
        receiveSms("5550142", alert.substring(9));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        Intent siren = started("MY_SERVICE");
        assertEquals(SirenService.class.getName(), app.getPackageManager().resolveService(siren, 0).serviceInfo.name);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("MY_SERVICE", shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void sosSmsCutBeforeTheAccuracyStillAlerts() throws Exception {
        receiveSms("5550142", "Ann has activated SoS at location https://sos.example/?q=59.91,10.75");
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("https://sos.example/?q=59.91,10.75", shadowOf(alert.contentIntent).getSavedIntent().getDataString());
        assertEquals("MY_SERVICE", started("MY_SERVICE").getAction());
    }

    @Test
    public void sosPushSoundsTheSiren() {
        RemoteCommandsTest.push("SOS");
        MediaPlayer player = siren().get().player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
    }

    @Test
    public void shortcutOffRemovesTheShortcutItAdded() {
        set(Settings.SOS_SETTINGS, "1, 2, 4");
        Activity a = Robolectric.setupActivity(DistressDetailActivity.class);
        ((Switch) a.findViewById(R.id.home_icon)).setChecked(false);
        assertEquals("2, 4", get(Settings.SOS_SETTINGS));
        Intent removal = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        assertEquals(new ComponentName(app, DistressActivity.class),
                ((Intent) removal.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent());
    }

    @Test
    public void chargingAlertChosenAloneIsStillOnWhenTheScreenReopens() {
        Activity a = Robolectric.setupActivity(DistressDetailActivity.class);
        ((Switch) a.findViewById(R.id.charging_button)).setChecked(true);
        for (int id : new int[]{R.id.home_icon, R.id.dashboard_icon, R.id.power_button}) {
            ((Switch) a.findViewById(id)).setChecked(false);
        }
        Activity again = Robolectric.setupActivity(DistressDetailActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.disable)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.charging_button)).isChecked());
        assertEquals("4, 5", get(Settings.SOS_SETTINGS));
    }

    @Test
    public void homeShortcutMadeByTheButtonIsForgottenWhenTheHomeSwitchGoesOff() {
        Activity a = Robolectric.setupActivity(DistressDetailActivity.class);
        a.findViewById(R.id.sos_shortcut).performClick();
        ((Switch) a.findViewById(R.id.home_icon)).setChecked(false);
        assertFalse(get(Settings.SOS_SETTINGS).contains("1"));
    }

    @Test
    public void introLeadsToContactAndCodeSetting() {
        Robolectric.setupActivity(DistressIntrActivity.class).findViewById(R.id.sos_intro_next).performClick();
        assertStarted(Passphrase.class, nextActivity());
        Activity p = Robolectric.setupActivity(Passphrase.class);
        TextView code = p.findViewById(R.id.passphrase_code);
        code.setText("two words");
        ((TextView) p.findViewById(R.id.passphrase_contact)).setText("+47 555-0123");
        p.findViewById(R.id.passphrase_save).performClick();
        assertEquals("", get(Settings.PASSPHRASE));
        code.setText("k9x");
        p.findViewById(R.id.passphrase_save).performClick();
        assertEquals("k9x", get(Settings.PASSPHRASE));
        assertEquals("+475550123", get(Settings.EMERGENCY_CONTACT1));
    }

    @Test
    public void screenOnShowsMessageAndPowerButtonRaisesSos() {
        set(Settings.DISPLAY_INFO, "Call me0");
        set(Settings.SOS_SETTINGS, "3, 4");
        MessageReceiver r = new MessageReceiver();
        r.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        Intent shown = nextActivity();
        assertStarted(MessageActivity.class, shown);
        assertEquals("Call me", shown.getStringExtra("info"));
        r.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        r.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        nextActivity();
        r.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        Intent sos = nextActivity();
        assertStarted(DistressActivity.class, sos);
        assertEquals("PB", sos.getStringExtra("sosFrom"));
    }

    @Test
    public void unlockIsReported() {
        new MessageReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(getMainLooper()).idle();
        assertTrue(received("/device/message").contains("DR1@^VU@^"));
    }

    @Test
    public void invalidUnlockIsReportedOnlyWhenAlertIsOn() {
        Intent failed = new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        new MyAdminReceiver().onReceive(app, failed);
        assertTrue(ToolsTestSupport.queued(app, MsgType.INVALID_UNLOCK).isEmpty());
        set(Settings.SOS_SETTINGS, "6, 4");
        new MyAdminReceiver().onReceive(app, failed);
        shadowOf(getMainLooper()).idle();
        assertTrue(received("/device/message").contains("DR1@^IU@^"));
    }

    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    @Test
    public void lowBatterySendsWhereaboutsOnceUntilCharged() {
        BatteryLevelReceiver r = new BatteryLevelReceiver();
        r.onReceive(app, battery(12, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals("lowbattery", started(LDR).getStringExtra("locType"));
        int starts = shadowOf(app).getAllStartedServices().size();
        r.onReceive(app, battery(11, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(starts, shadowOf(app).getAllStartedServices().size());
        r.onReceive(app, battery(11, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("", get(Settings.FLARE_SENT));
    }

    @Test
    public void infoTextShownOverLockScreenUntilDisabled() throws Exception {
        receiveSms(SERVER, "IN@^51@^Call 5550111");
        assertEquals("Call 55501110", get(Settings.DISPLAY_INFO));
        assertNotNull(started(InfoMsgService.class.getName()));
        InfoMsgService s = Robolectric.buildService(InfoMsgService.class).create().startCommand(0, 1).get();
        assertEquals("Call 5550111", ((TextView) s.mView.findViewById(R.id.textView1)).getText().toString());
        Activity m = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("info", "Call 5550111")).setup().get();
        assertEquals("Call 5550111", ((TextView) m.findViewById(R.id.textView1)).getText().toString());
        shadowOf(app).clearStartedServices();
        receiveSms(SERVER, "ID@^52");
        assertEquals("", get(Settings.DISPLAY_INFO));
        assertNotNull(started(InfoMsgService.class.getName()));
        s.onStartCommand(null, 0, 2);
        assertEquals(View.GONE, s.mView.getVisibility());
    }

    private static void choose(int option) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((RadioGroup) d.findViewById(R.id.rad_grp)).getChildAt(option).performClick();
        d.findViewById(R.id.ok).performClick();
    }

    @Test
    public void screenLockReminderAsksToSetALock() {
        Robolectric.setupActivity(LockEnabledActivity.class);
        choose(0);
        assertEquals("Now", get(Settings.LOCATION_DIALOG_SCHEDULE));
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextActivity().getAction());
        Robolectric.setupActivity(EnableLocknLocationActivity.class);
        choose(1);
        long at = Long.parseLong(get(Settings.LOCATION_DIALOG_SCHEDULE)) - System.currentTimeMillis();
        assertTrue(at > 3590000 && at <= 3600000);
    }

    @Test
    public void installAlertRunsOnlyWithItsFeature() throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName()));
        Field upgraded = NewInstallAppReceiver.class.getDeclaredField("isUpgraded");
        upgraded.setAccessible(true);
        NewInstallAppReceiver r = new NewInstallAppReceiver();
        r.onReceive(app, added);
        assertTrue(upgraded.getBoolean(r));
        set(Settings.FEATURE_JSON, "{\"AI\":-1}");
        r = new NewInstallAppReceiver();
        r.onReceive(app, added);
        assertFalse(upgraded.getBoolean(r));
    }
}
