package mobi.dallario;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Map;

import mobi.dallario.enums.Settings;
import mobi.dallario.gcm.MyInstanceIDListenerService;
import mobi.dallario.gcm.RegistrationIntentService;
import mobi.dallario.login.ActivityExistingUser;
import mobi.dallario.login.ActivityForgot;
import mobi.dallario.login.ActivityRenew;
import mobi.dallario.login.ActivityThanku;

import static mobi.dallario.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs, each from the screen the app reaches it by, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        Flow.setUp(Manifest.permission.READ_PHONE_STATE);
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void existingUserAddsThisPhoneWithTheAccountsVoucher() throws Exception {
        server.addUser("known@example.com", "pw");
        server.markPaid("KNOWN0000000001");
        ActivityExistingUser a = open(ActivityExistingUser.class, "user", "known@example.com");
        a.findViewById(R.id.existing_voucher).performClick();
        ActivityRenew renew = follow(next(a, ActivityRenew.class));
        type(renew, R.id.code, "KNOWN0000000001");
        renew.onActive(null);
        idle();
        assertEquals("register", next(renew, AdminActivity.class).getStringExtra("ADMIN"));
        Map<String, Object> sent = lastSent("/device/register_new");
        assertEquals("known@example.com", sent.get("email"));
        assertEquals("KNOWN0000000001", sent.get("voucher_code"));
        assertFalse(Commons.isIdDummy(get(Settings.DEVICE_ID)));
    }

    @Test
    public void webLoginShowsServerRefusalThenStoresSessionAndOpensMiControls() throws Exception {
        registered("web@example.com", "W1");
        server.addUser("web@example.com", "right");
        LoginActivity a = open(LoginActivity.class, "fromDashboard", true);
        type(a, R.id.login_password, "wrong");
        a.findViewById(R.id.login_button).performClick();
        idle();
        assertEquals("Invalid username or password", error(a, R.id.login_password));
        assertEquals("", get(Settings.SESSION_DETAILS));

        type(a, R.id.login_password, "right");
        a.findViewById(R.id.login_button).performClick();
        idle();
        assertTrue(new JSONObject(get(Settings.SESSION_DETAILS)).has("sessid"));
        assertEquals(1, new JSONObject(get(Settings.DEVICE_INFO_JSON)).getJSONArray("devices").length());
        next(a, MiControlActivity.class);
    }

    @Test
    public void forgotPasswordShowsItOnlyForTheRegisteredEmail() throws Exception {
        JSONObject reg = registered("forgot@example.com", "F1");
        ActivityForgot a = open(ActivityForgot.class, "isUninstall", true);
        assertEquals(a.getString(R.string.acc_forgot_uninstall), ((TextView) a.findViewById(R.id.forgot_header)).getText().toString());
        type(a, R.id.forgot_email, "other@example.com");
        a.onRecover(null);
        assertEquals(a.getString(R.string.acc_email_not_registered), error(a, R.id.forgot_email));
        type(a, R.id.forgot_email, "Forgot@example.com");
        a.onRecover(null);
        assertTrue(((TextView) a.findViewById(R.id.forgot_result)).getText().toString().contains(reg.getString("PASSWORD")));
    }

    @Test
    public void olderRegistrationScreensVerifyWaitAndSendTheToken() throws Exception {
        registered("old@example.com", "O1");
        ActivityThanku thanks = open(ActivityThanku.class);
        thanks.onNext(thanks.findViewById(R.id.vmsg));
        VerifyActivity verify = follow(next(thanks, VerifyActivity.class));
        assertTrue(((TextView) verify.findViewById(R.id.verify_text)).getText().toString().contains("old@example.com"));

        MyInstanceIDListenerService ids = Robolectric.buildService(MyInstanceIDListenerService.class).create().get();
        ids.onTokenRefresh();
        Intent service = shadowOf(ids).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        int sent = server.received("/device/settings").size();
        RegistrationIntentService s = Robolectric.buildService(RegistrationIntentService.class).create().get();
        s.onStartCommand(service.putExtra("ADMIN", "register"), 0, 1);
        assertEquals(WaitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ToolsTestSupport.await(() -> server.received("/device/settings").size() > sent);
        assertEquals(get(Settings.TOKEN), lastSent("/device/settings").get("fcm_token"));
        ToolsTestSupport.await(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && AdminActivity.class.getName().equals(i.getComponent().getClassName());
        });
    }

    @Test
    public void unknownVoucherIsRefusedThenAPaidOneRenewsThisDevice() throws Exception {
        JSONObject reg = registered("renew@example.com", "R1");
        ActivityRenew a = open(ActivityRenew.class, "renewal", true, "user", "renew@example.com");
        type(a, R.id.code, "NOSUCHVOUCHER01");
        a.onActive(null);
        idle();
        assertEquals("This voucher code is not valid or has not been paid", error(a, R.id.code));
        server.markPaid("RENEWPAID000001");
        type(a, R.id.code, "RENEWPAID000001");
        a.onActive(null);
        idle();
        next(a, DirectCustomDashboardActivity.class);
        assertTrue(Long.parseLong(get(Settings.EXPIRY_DATE)) > reg.getLong("EXPIRY_DATE"));
    }

    @Test
    public void joiningAGroupSendsEachSimsNetworkCodes() throws Exception {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("404").setMnc("45").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("405").setMnc("86").buildSubscriptionInfo());
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        server.markPaid("GROUPCODE000001");
        set(Settings.EMAIL_ID, "group@example.com");
        ActivityGroup a = open(ActivityGroup.class, "user", "group@example.com");
        type(a, R.id.code, "GROUPCODE000001");
        a.onActive(null);
        idle();
        Map<String, Object> sent = lastSent("/device/register_new");
        assertEquals("GROUPCODE000001", sent.get("group_name"));
        assertEquals("45", String.valueOf(sent.get("mnc1")));
        assertEquals("86", String.valueOf(sent.get("mnc2")));
        assertEquals("register", next(a, AdminActivity.class).getStringExtra("ADMIN"));
    }

    @Test
    public void familyDevicesAreListedAndOneIsAddedToTheVoucher() throws Exception {
        server.markPaid("famtoken");
        String voucher = post("/payment/GooglePayResponseHandler",
                new JSONObject().put("purchase_token", "famtoken").put("sku", "dallario_premium_1y")).getString("voucher");
        post("/device/register_new", new JSONObject().put("email", "fam@example.com").put("voucher_code", voucher).put("serial_no", "FA"));
        String thisPhone = registered("fam@example.com", "FB").getString("DEVICE_ID");
        session("fam@example.com");

        GroupActivity group = open(GroupActivity.class);
        group.selectItem(group.findViewById(R.id.share_group));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent invite = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        Intent send = invite.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("group code FB"));
        group.selectItem(group.findViewById(R.id.view_group));
        ViewGroupActivity view = follow(next(group, ViewGroupActivity.class));
        AddDeviceActivity devices = follow(next(view, AddDeviceActivity.class));
        ListView list = (ListView) devices.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(thisPhone, ((AddDeviceEntity) list.getAdapter().getItem(1)).deviceId);
        list.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.Yes).performClick();
        idle();
        assertEquals(voucher, lastSent("/appdashboard/add-device").get("voucher"));
        assertEquals(thisPhone, lastSent("/appdashboard/add-device").get("device_id"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("added successfully"));

        server.endSessions();
        ViewGroupActivity expired = open(ViewGroupActivity.class);
        next(expired, LoginActivity.class);
    }

    @Test
    public void logoutClearsDataAndRestartsAtTheLauncherAndUninstallRemovesTheGrantedAdmin() throws Exception {
        registered("bye@example.com", "B1");
        SettingsListActivity settings = open(SettingsListActivity.class);
        settings.selectItem(settings.findViewById(R.id.logout));
        settings.logoutDialog.findViewById(R.id.txt_yes).performClick();
        Intent restart = next(settings, SplashScreenActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ToolsTestSupport.freshStatics();
        assertEquals("", get(Settings.DEVICE_ID));

        HelpListActivity help = open(HelpListActivity.class);
        ComponentName admin = new ComponentName(app, MyAdminReceiver.class);
        DevicePolicyManager dpm = help.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        help.selectItem(help.findViewById(R.id.uninstall_group));
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(help).getNextStartedActivity().getAction());
    }
}
