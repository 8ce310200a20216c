package mobi.dallario;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import mobi.dallario.enums.Settings;
import mobi.dallario.outgoing.OutgoingMsgProcessor;
import mobi.dallario.server.VendorServer;

import static android.os.Looper.getMainLooper;
import static mobi.dallario.DashboardTest.app;
import static mobi.dallario.DashboardTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** miControls sends a command to another device of my account. */
@RunWith(RobolectricTestRunner.class)
public class MiControlTest {
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        new DashboardTest().setUp();
        server = TestServer.get();
    }

    /** Opens miControls for my other device (a tablet) and chooses a command for it; returns its id. */
    private String choose(int command) throws Exception {
        String email = "mi" + command + "@example.org";
        JSONObject tablet = OutgoingMsgProcessor.postJson("/device/register_new", new JSONObject().put("email", email)
                .put("voucher_code", "TrialVoucher365").put("first_name", "Asha").put("device_name", "Tab A")
                .put("serial_no", "SN-tab" + command).put("imei", "3500007" + command));
        String tabletId = tablet.getString("DEVICE_ID");
        server.addUser(email, "pw");
        JSONObject session = OutgoingMsgProcessor.postJson("/device/login/login",
                new JSONObject().put("username", email).put("password", "pw"));
        set(Settings.SESSION_DETAILS, session.toString());

        DirectCustomDashboardActivity dashboard = DashboardTest.dashboard();
        DashboardTest.boom(dashboard, "miGroup");
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MiControlActivity.class.getName(), opened.getComponent().getClassName());

        MiControlActivity mi = Robolectric.buildActivity(MiControlActivity.class, opened).setup().get();
        ListView list = (ListView) mi.findViewById(R.id.micontrol_devices);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(command);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        return tabletId;
    }

    @Test
    public void commandReachesMyOtherDevice() throws Exception {
        String tabletId = choose(2); // Locate
        shadowOf(getMainLooper()).idle();
        assertTrue(server.pendingCommands(tabletId).get(0).startsWith("LP@^"));

        // The tablet's own pull of its pending commands receives it and starts locating.
        set(Settings.DEVICE_ID, tabletId);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new PendingIncomingMsgsTask(app).execute("");
        shadowOf(getMainLooper()).idle();
        assertTrue(server.pendingCommands(tabletId).isEmpty());
        assertEquals("LP", ToolsTestSupport.startedService(app, LDRService.class).getStringExtra("msgType"));
    }

    @Test
    public void sosReachesMyOtherDeviceAsPush() throws Exception {
        String tabletId = choose(3); // SoS, confirmed once more
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(server.pendingCommands(tabletId).isEmpty());
        set(Settings.DEVICE_ID, tabletId);
        for (String push : server.pendingPushes(tabletId))
            RemoteCommandsTest.push(push);
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "MY_SERVICE".equals(i.getAction())));
    }

    @Test
    public void expiredSessionLeadsBackToLogin() {
        set(Settings.SESSION_DETAILS, "{\"session_name\":\"SESSx\",\"sessid\":\"gone\",\"token\":\"t\"}");
        DirectCustomDashboardActivity dashboard = DashboardTest.dashboard();
        DashboardTest.boom(dashboard, "miGroup");
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(expired).getMessage()).contains("403"));
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }
}
