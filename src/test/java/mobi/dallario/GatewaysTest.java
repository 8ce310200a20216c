package mobi.dallario;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityPaymentChoice;
import mobi.dallario.login.ActivityPaymentChoiceUpdated;
import mobi.dallario.login.ActivityRenew;
import mobi.dallario.login.CCAvenueWebViewActivity;
import mobi.dallario.login.CreditCardDetails;
import mobi.dallario.login.GmobiPaymentChoice;
import mobi.dallario.login.PaymentOptionsActivity;
import mobi.dallario.login.PaymentWebviewActivity;

import static mobi.dallario.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each gateway from the screen that opens it, unpaid; paid PayPal and Instamojo orders register. */
@RunWith(RobolectricTestRunner.class)
public class GatewaysTest {
    private JSONObject options;

    @Before
    public void setUp() throws Exception {
        Flow.setUp(Manifest.permission.READ_PHONE_STATE);
        set(Settings.EMAIL_ID, "pay@example.com");
        options = post("/payment/get-all-payment-options", new JSONObject());
    }

    /** The server's first payment option for a gateway. */
    private String option(String method) throws Exception {
        JSONArray all = options.getJSONArray("payment_options");
        for (int i = 0; ; i++) {
            if (method.equals(all.getJSONObject(i).getString("method"))) return all.getJSONObject(i).toString();
        }
    }

    private int registrations() {
        return server.received("/device/register_new").size() + server.received("/device/renew").size();
    }

    @Test
    public void payPalCancelledLeavesItsMessageAndVerifiesNothing() throws Exception {
        int before = registrations(), verified = server.received("/payment/verifypaypalpayment").size();
        PayPalPaymentActivity a = open(PayPalPaymentActivity.class, "jsonObject", option("PAYPAL"), "user", "pay@example.com");
        a.onPayPalClick(a.findViewById(R.id.paypal_btn));
        Intent paypal = shadowOf(a).getNextStartedActivity();
        assertTrue(paypal.getComponent().getClassName().startsWith("com.paypal"));
        shadowOf(a).receiveResult(paypal, Activity.RESULT_CANCELED, null);
        assertEquals("User canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(verified, server.received("/payment/verifypaypalpayment").size());
        assertEquals(before, registrations());
    }

    @Test
    public void payPalConfirmationIsVerifiedAndFinishRegistersThisPhone() throws Exception {
        PayPalPaymentActivity a = open(PayPalPaymentActivity.class, "jsonObject", option("PAYPAL"));
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        Constructor<PaymentConfirmation> confirm = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        proof.setAccessible(true);
        confirm.setAccessible(true);
        server.markPaid("PAY-PAID-1");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                confirm.newInstance("live", null, proof.newInstance("approved", "PAY-PAID-1", "2024-01-01T00:00:00Z", "sale", ""))));
        idle();
        a.onPayPalClick(a.findViewById(R.id.paypal_btn));
        idle();
        assertEquals("pay@example.com", lastSent("/device/register_new").get("email"));
        assertFalse(Commons.isIdDummy(get(Settings.DEVICE_ID)));
    }

    @Test
    public void payPalPromoCodeLowersThePriceToAWholeAmount() throws Exception {
        PayPalPaymentActivity a = open(PayPalPaymentActivity.class, "jsonObject", option("PAYPAL"));
        type(a, R.id.voucher, "FRIENDS25");
        a.findViewById(R.id.ok_voucher).performClick();
        idle();
        assertEquals("224", ((TextView) a.findViewById(R.id.final_txt)).getText().toString());
    }

    @Test
    public void paytmOrderCarriesThePromoCodeAndTheCancelledTransactionRegistersNothing() throws Exception {
        int before = registrations();
        PaytmPaymentActivity a = open(PaytmPaymentActivity.class, "jsonObject", option("PAYTM"), "promo_code", "WELCOME10", "query_id", "Q1");
        assertEquals(Commons.encodePostParameterforPaytm("WELCOME10"), lastSent("/payment/getPaytmPaymentRequest").get("promo_code"));
        assertEquals(a.getString(R.string.payment_transaction_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(before, registrations());
    }

    @Test
    public void instamojoOpensTheServersPaymentPageWithThePromoCode() throws Exception {
        InstaMojoActivity a = open(InstaMojoActivity.class, "jsonObject", option("INSTA"), "promo_code", "FRIENDS25");
        InstaMojoWebviewActivity page = follow(next(a, InstaMojoWebviewActivity.class));
        assertEquals("FRIENDS25", lastSent("/payment/getInstamojoPaymentRequest").get("promo_code"));
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("/payment/InstamojoResponseHandler"));
    }

    @Test
    public void instamojoOpenedWithoutAPlanStillHandsOverToItsPaymentPage() {
        next(open(InstaMojoActivity.class, "justRenew", true, "user", "pay@example.com"), InstaMojoWebviewActivity.class);
    }

    @Test
    public void paidInstamojoPageHandsItsVoucherToFinishWhichRegisters() throws Exception {
        InstaMojoActivity a = open(InstaMojoActivity.class, "jsonObject", option("INSTA"));
        InstaMojoWebviewActivity page = follow(next(a, InstaMojoWebviewActivity.class));
        WebView view = (WebView) page.findViewById(R.id.webview);
        String url = shadowOf(view).getLastLoadedUrl();
        String voucher = server.markPaid(Uri.parse(url).getQueryParameter("order_id"));
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        java.lang.reflect.Method setVoucher = bridge.getClass().getMethod("setVoucher", String.class);
        setVoucher.setAccessible(true);
        setVoucher.invoke(bridge, voucher);
        page.findViewById(R.id.next).performClick();
        idle();
        assertEquals(voucher, lastSent("/device/register_new").get("voucher_code"));
        assertFalse(Commons.isIdDummy(get(Settings.DEVICE_ID)));
    }

    @Test
    public void cardNumberLeftEmptyIsRefusedAndTheCardDataIsEncryptedWithTheServersKey() throws Exception {
        CreditCardDetails card = open(CreditCardDetails.class);
        type(card, R.id.name, "Asha");
        card.onNext(null);
        assertEquals(card.getString(R.string.error_field_required), ((TextView) card.findViewById(R.id.credit1)).getError().toString());
        assertNull(shadowOf(card).getNextStartedActivity());

        CCAvenueWebViewActivity cc = open(CCAvenueWebViewActivity.class, "billing_email", "pay@example.com", "card_number",
                "4111111111111111", "cvv_number", "123", "amount", "299", "currency", "INR", "expiry_month", "12", "expiry_year", "2030");
        assertEquals("pay@example.com", lastSent("/payment/getRSA").get("billing_email"));
        Field enc = CCAvenueWebViewActivity.class.getDeclaredField("encVal");
        enc.setAccessible(true);
        assertEquals(256, Base64.decode((String) enc.get(cc), Base64.DEFAULT).length);
    }

    @Test
    public void webPaymentPageReportingFailureRegistersNothing() throws Exception {
        JSONObject web = new JSONObject(option("web"));
        int before = registrations();
        PaymentWebviewActivity a = open(PaymentWebviewActivity.class, "Url", web.getString("button_url"),
                "redirectUrl", options.getString("web_redirect"), "user", "pay@example.com");
        WebView view = (WebView) a.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(view);
        assertEquals(web.getString("button_url"), page.getLastLoadedUrl());
        Object bridge = page.getJavascriptInterface("Android");
        java.lang.reflect.Method setStatus = bridge.getClass().getMethod("setStatus", String.class);
        setStatus.setAccessible(true);
        setStatus.invoke(bridge, "failure");
        page.getWebViewClient().onPageFinished(view, options.getString("web_redirect"));
        idle();
        assertEquals(before, registrations());
    }

    @Test
    public void gmobiChooserForwardsTheAcceptedPromoCode() throws Exception {
        GmobiPaymentChoice a = open(GmobiPaymentChoice.class);
        assertEquals(12270, ((Number) lastSent("/payment/get-payment-options").get("app_version_code")).intValue());
        type(a, R.id.voucher, "WELCOME10");
        a.findViewById(R.id.ok_voucher).performClick();
        idle();
        a.onClick(a.findViewById(R.id.paytm));
        assertEquals("WELCOME10", next(a, PaytmPaymentActivity.class).getStringExtra("promo_code"));
    }

    @Test
    public void olderChoosersOpenTheirScreens() throws Exception {
        ActivityPaymentChoice a = open(ActivityPaymentChoice.class, "justRenew", true);
        Object[][] steps = {{R.id.buy, ActivityPayment.class, PaymentOptionsActivity.class},
                {R.id.group, ActivityNewGroup.class, ActivityGroup.class}, {R.id.have, ActivityNewKey.class, ActivityRenew.class},
                {R.id.insta_mojo, InstaMojoActionbarActivity.class, InstaMojoActivity.class},
                {R.id.paypal, PayPalBeautifyActivity.class, PayPalPaymentActivity.class}};
        for (Object[] s : steps) {
            a.onClick(a.findViewById((Integer) s[0]));
            Activity forward = open((Class<? extends Activity>) s[1], "justRenew", true, "user", "pay@example.com");
            assertTrue(next(forward, (Class<?>) s[2]).getBooleanExtra("justRenew", false));
            next(a, (Class<?>) s[1]);
        }
        ActivityPaymentChoiceUpdated u = open(ActivityPaymentChoiceUpdated.class);
        u.onClick(u.findViewById(R.id.paytm));
        next(u, PaytmPaymentActivity.class);
    }

    @Test
    public void cardScreenRefusingAMistypedPromoCodeStaysOpenForAnother() {
        PaymentOptionsActivity a = open(PaymentOptionsActivity.class, "user", "pay@example.com");
        type(a, R.id.voucher, "WELCOM10");
        a.findViewById(R.id.ok_voucher).performClick();
        idle();
        assertEquals("WELCOM10", lastSent("/payment/validatePromoCodeWebService").get("promo_code"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void promoCodeFromTheChooserReachesTheCardScreensCheck() {
        PaymentOptionsActivity a = open(PaymentOptionsActivity.class, "promo_code", "FRIENDS25", "query_id", "Q9", "user", "pay@example.com");
        assertEquals("FRIENDS25", lastSent("/payment/validatePromoCodeWebService").get("promo_code"));
        assertEquals("pay@example.com", lastSent("/payment/getPurchaseDetails").get("email"));
    }
}
