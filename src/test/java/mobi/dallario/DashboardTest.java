package mobi.dallario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityForgot;
import mobi.dallario.login.PaymentChoiceSDK;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of a registered device. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    static Application app;

    @Before
    public void setUp() throws Exception {
        ToolsTestSupport.freshStatics();
        TestServer.get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        set(Settings.DEVICE_ID, "DR1");
        set(Settings.EMAIL_ID, "asha@example.org");
    }

    static void set(Settings key, String value) {
        InsertQueries.setSetting(app, key, value);
    }

    static DirectCustomDashboardActivity dashboard() {
        ActivityController<DirectCustomDashboardActivity> c = Robolectric.buildActivity(DirectCustomDashboardActivity.class).setup();
        c.windowFocusChanged(true);
        shadowOf(getMainLooper()).idle();
        return c.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Taps one button of the boom menu. */
    static void boom(Activity a, String label) {
        a.findViewById(R.id.bmb).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        shadowOf(getMainLooper()).idle();
    }

    static boolean click(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsLastLocationScanAndBackup() throws Exception {
        long now = System.currentTimeMillis();
        String[] ldr = new String[18];
        Arrays.fill(ldr, "NA");
        ldr[11] = "23.81";
        ldr[12] = "90.41";
        ldr[13] = "25.0";
        ldr[17] = "\"" + now + "\"";
        set(Settings.LDR_CAPTURED, String.join(",", ldr));
        set(Settings.BACKUPRUNTIME, now + "");
        // A finished miVac scan: its report file and the queued report pointing to it.
        File report = new File(Constants.IMG_PATH, "LB_test.txt");
        report.getParentFile().mkdirs();
        FileWriter w = new FileWriter(report);
        w.write("{\"type\":\"scan\",\"startTime\":\"" + (now - 60000) + "\",\"endTime\":\"" + now
                + "\",\"scanType\":\"FastScan\",\"sonBackcanCount\":40,\"resultScan\":[{\"virusname\":\"Trojan\"}]}");
        w.close();
        MessageEntity m = new MessageEntity();
        m.type = MsgType.ANTIVIRUSSCAN;
        m.content = new ArrayList<>(Arrays.asList(report.getPath(), "now"));
        InsertQueries.insertMsg(app, m);

        DirectCustomDashboardActivity a = dashboard();
        assertEquals("25 mtr", text(a, R.id.range));
        assertNotNull("the map fragment handed its map to the dashboard", a.miMap);
        assertEquals("Last miVac run ", text(a, R.id.mivac_status));
        assertTrue(text(a, R.id.mivac_dt).endsWith(": 1 risks found"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.device_status_risk).getVisibility());
        assertEquals("xFit run is pending", text(a, R.id.xfit_status));
        assertEquals("Last miBkup run   ", text(a, R.id.mibkup_status));
        assertEquals(Commons.getMillisecToDate(now + ""), text(a, R.id.mibkup_dt));
    }

    @Test
    public void remindsOfTheScreenLockUntilAReminderTimeIsChosen() {
        Intent remind = shadowOf(dashboard()).getNextStartedActivity();
        assertEquals(LockEnabledActivity.class.getName(), remind.getComponent().getClassName());
        Robolectric.buildActivity(LockEnabledActivity.class, remind).setup();
        Dialog choice = ShadowDialog.getLatestDialog();
        ((ViewGroup) choice.findViewById(R.id.rad_grp)).getChildAt(1).performClick();
        choice.findViewById(R.id.ok).performClick();

        assertNull(shadowOf(dashboard()).getNextStartedActivity());
    }

    @Test
    public void menusOpenTheScreensTheyName() throws Exception {
        DirectCustomDashboardActivity a = dashboard();
        a.findViewById(R.id.content_hamburger).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the side menu opened", a.isOpen);
        Object[][] side = {{R.id.armoury_group, ArmouryActivity.class}, {R.id.help_group, HelpNewListActivity.class},
                {R.id.setting_group, SettingsListActivity.class}, {R.id.about_group, AboutUsActivity.class},
                {R.id.notification_group, NotificationListActivity.class}};
        for (Object[] item : side) {
            a.customMenu.findViewById((Integer) item[0]).performClick();
            assertEquals(((Class<?>) item[1]).getName(), next(a));
        }
        a.customMenu.findViewById(R.id.renew_group).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(PaymentChoiceSDK.class.getName(), next(a));
        // Back closes the menu instead of leaving the dashboard.
        a.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(a.isOpen);
        assertFalse(a.isFinishing());
        assertEquals(View.INVISIBLE, a.customMenu.getVisibility());

        Object[][] boom = {{"miVac", miVac_IntroActivity.class}, {"xFit", xFit_IntroActivity.class},
                {"miBkup", BackupIntroActivity.class}, {"joinGroup", ActivityGroup.class}, {"forgot", ActivityForgot.class}};
        for (Object[] item : boom) {
            boom(a, (String) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), next(a));
        }
    }

    @Test
    public void warnsWhenAdminIsOffAndTheAppIsBelowTheMinimumVersion() {
        set(Settings.MIN_APP_CODE, "99999");
        DirectCustomDashboardActivity a = dashboard();
        boolean adminWarning = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            adminWarning |= d instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Device administrator has been disabled");
        }
        assertTrue(adminWarning);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(update).getMessage()).startsWith("Please update DALLARIO App"));
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith(a.getPackageName()));
    }
}
