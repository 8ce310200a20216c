package mobi.dallario;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.widget.EditText;

import org.json.JSONObject;

import java.util.ArrayList;

import mobi.dallario.appintro.IntroductionActivity;
import mobi.dallario.enums.Settings;
import mobi.dallario.googlepay.GoogleInAppPaymentActivity;
import mobi.dallario.login.ActivityMyDetails;
import mobi.dallario.login.ActivityStartV2;
import mobi.dallario.login.ActivityThankuUpdated;
import mobi.dallario.login.PaymentChoiceSDK;
import mobi.dallario.login.PermissionActivity;

import static mobi.dallario.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new device from the launcher through onboarding to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        Flow.setUp(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void launcherShowsIntroAndLanguageChoiceIsStored() {
        SplashScreenActivity splash = open(SplashScreenActivity.class);
        Intent intro = next(splash, IntroductionActivity.class);
        IntroductionActivity a = Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get();
        idle();
        a.findViewById(R.id.change_lang).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals("bn", get(Settings.USERLANGUAGE));
        assertEquals("bn", Commons.getLang(app));

        // the intro rebuilt in that language: slide and buttons read in Bengali
        View bn = Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get().getWindow().getDecorView();
        idle();
        for (String text : new String[]{"চোর ধরুন", "বিদ্যমান ব্যবহারকারী"}) {
            ArrayList<View> found = new ArrayList<>();
            bn.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            assertFalse(text, found.isEmpty());
        }
    }

    @Test
    public void startScreenRefusesMalformedEmailAndSendsNewUserToPlans() {
        ActivityStartV2 a = open(ActivityStartV2.class);
        EditText email = (EditText) a.findViewById(R.id.email);
        email.setText("not-an-email");
        a.attemptLogin(null);
        assertEquals(a.getString(R.string.error_invalid_email), email.getError().toString());
        assertTrue(server.received("/device/login").isEmpty() || !"not-an-email".equals(lastSent("/device/login").get("username")));

        email.setText("newcomer@example.com");
        a.attemptLogin(null);
        idle();
        assertEquals("newcomer@example.com", lastSent("/device/login").get("username"));
        next(a, PaymentChoiceSDK.class);
        assertEquals("newcomer@example.com", get(Settings.EMAIL_ID));
    }

    @Test
    public void newUserWhoChoseAPlanGetsOnePaymentScreen() {
        ActivityStartV2 a = open(ActivityStartV2.class, "sku", "dallario_premium_1y");
        type(a, R.id.email, "buyer@example.com");
        a.attemptLogin(null);
        idle();
        assertEquals("dallario_premium_1y", next(a, GoogleInAppPaymentActivity.class).getStringExtra("sku"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void signUpFetchesPlansAndOpensTheScreenTheServerNames() throws Exception {
        IntroductionActivity a = open(IntroductionActivity.class);
        a.onNextPressed();
        idle();
        Intent plans = next(a, PaymentChoiceSDK.class);
        JSONObject options = new JSONObject(plans.getStringExtra("paymentOptions"));
        assertEquals("sdk", options.getString("payment_start_screen"));
        assertTrue(options.getJSONArray("payment_options").length() > 0);
    }

    @Test
    public void freeTrialRegistersWithTheServerAndGoesToDeviceAdmin() throws Exception {
        set(Settings.EMAIL_ID, "trial@example.com");
        JSONObject options = post("/payment/get-all-payment-options", new JSONObject());
        PaymentChoiceSDK a = open(PaymentChoiceSDK.class, "paymentOptions", options.toString());
        a.findViewById(R.id.linkId).performClick();
        idle();
        assertEquals("TrialVoucher365", lastSent("/device/register_new").get("voucher_code"));
        assertEquals("register", next(a, AdminActivity.class).getStringExtra("ADMIN"));
        assertFalse(Commons.isIdDummy(get(Settings.DEVICE_ID)));
        assertTrue(Long.parseLong(get(Settings.EXPIRY_DATE)) > System.currentTimeMillis() / 1000);
    }

    @Test
    public void deviceAdminIsAskedForTheAppReceiverThenThankYou() {
        AdminActivity a = open(AdminActivity.class, "ADMIN", "register");
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(new ComponentName(app, MyAdminReceiver.class), ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        next(a, ActivityThankuUpdated.class);
    }

    @Test
    public void thankYouScreenTurnsMiVacBackOnWithTheOtherFeatures() {
        open(FeatureSettingsActivity.class).findViewById(R.id.mivacToggle).performClick();
        assertEquals("false", get(Settings.MIVAC_USER_ENABLE));
        open(ActivityThankuUpdated.class);
        assertEquals("true", get(Settings.MIVAC_USER_ENABLE));
    }

    @Test
    public void permissionsAreAskedThenBatteryExemptionThenProfile() {
        ActivityThankuUpdated thanks = open(ActivityThankuUpdated.class);
        thanks.onNext(thanks.findViewById(R.id.next));
        next(thanks, PermissionActivity.class);

        PermissionActivity a = open(PermissionActivity.class);
        a.findViewById(R.id.btn_next).performClick();
        assertTrue(shadowOf(a).getLastRequestedPermission().requestedPermissions.length > 1);
        shadowOf(app).grantPermissions(ContextCommons.checkPermissions(a).toArray(new String[0]));
        a.findViewById(R.id.btn_next).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btn_next).performClick();
        assertEquals("fromThanku", next(a, ActivityMyDetails.class).getStringExtra("NavigationKey"));
    }

    @Test
    public void renewalWithCompleteDetailsGoesFromBatteryPromptToDashboard() {
        set(Settings.FIRST_NAME, "Asha");
        set(Settings.EMAIL_ID, "asha@example.com");
        PermissionActivity a = open(PermissionActivity.class, "renewal", true);
        shadowOf(app).grantPermissions(ContextCommons.checkPermissions(a).toArray(new String[0]));
        a.findViewById(R.id.btn_next).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btn_next).performClick();
        idle();
        next(a, DirectCustomDashboardActivity.class);
    }

    @Test
    public void profileRefusesBadEmailThenIsStoredAndDashboardOpens() {
        ActivityMyDetails a = open(ActivityMyDetails.class, "NavigationKey", "fromThanku", "password", "ab12cd");
        type(a, R.id.details_name, "Asha");
        type(a, R.id.details_email, "asha@");
        a.onSave(null);
        assertEquals(a.getString(R.string.acc_invalid_email), ((EditText) a.findViewById(R.id.details_email)).getError().toString());
        assertEquals("", get(Settings.FIRST_NAME));

        type(a, R.id.details_email, "asha@example.com");
        type(a, R.id.details_mobile, "5550123");
        a.onSave(null);
        next(a, DirectCustomDashboardActivity.class);
        assertEquals("Asha", get(Settings.FIRST_NAME));
        assertEquals("asha@example.com", get(Settings.EMAIL_ID));
        assertEquals("5550123", get(Settings.CONTACT));
    }
}
