package mobi.dallario;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.dallario.enums.Settings;
import mobi.dallario.googlepay.GoogleInAppPaymentActivity;
import mobi.dallario.login.ActivityRenew;
import mobi.dallario.login.ActivityThankuUpdated;
import mobi.dallario.login.PaymentChoiceSDK;
import mobi.dallario.login.PaymentChoiceWebUpdated;
import mobi.dallario.login.PaymentWebviewActivity;
import mobi.dallario.samsungpay.activity.SamsungInAppPaymentActivity;

import static mobi.dallario.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issues 8 and 20: the plan screens; the store stand-ins answer unpaid unless the test makes them pay. */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    private static final String SKU = "{\"productId\":\"dallario_basic_1y\",\"type\":\"inapp\",\"price\":\"INR 299\","
            + "\"price_amount_micros\":299000000,\"price_currency_code\":\"INR\",\"title\":\"Basic\",\"description\":\"1 year\"}";
    private String options;

    @Before
    public void setUp() throws Exception {
        Flow.setUp(Manifest.permission.READ_PHONE_STATE);
        BillingClient.resetStore();
        IapHelper.resetStore();
        options = post("/payment/get-all-payment-options", new JSONObject()).toString();
    }

    private int uploads(String path) {
        return server.received(path).size();
    }

    @Test
    public void googlePlayUnpaidRegistersNothingAndAPaidPurchaseRegistersTheServersVoucher() throws Exception {
        BillingClient.addSku(SKU);
        set(Settings.EMAIL_ID, "gp@example.com");
        GoogleInAppPaymentActivity a = open(GoogleInAppPaymentActivity.class, "paymentOptions", options);
        WebView buy = (WebView) a.findViewById(R.id.btn1);
        int before = uploads("/payment/GooglePayResponseHandler");
        a.onClick(buy);
        idle();
        assertEquals(before, uploads("/payment/GooglePayResponseHandler"));
        assertTrue(Commons.isIdDummy(get(Settings.DEVICE_ID)));

        BillingClient.setTestPurchase(true);
        a.onClick(buy);
        for (Purchase p : BillingClient.newBuilder(app).build().queryPurchases("inapp").getPurchasesList()) {
            server.markPaid(p.getPurchaseToken());
        }
        idle();
        assertEquals("gp@example.com", lastSent("/payment/GooglePayResponseHandler").get("billing_email"));
        assertNotEquals("", lastSent("/device/register_new").get("voucher_code"));
        assertTrue(!Commons.isIdDummy(get(Settings.DEVICE_ID)));
        assertEquals(ActivityThankuUpdated.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void samsungCancelShowsTheStoresMessageAndAnOwnedPaidItemIsUploadedAndRegisters() throws Exception {
        String item = "{\"itemId\":\"dallario_basic_1y\",\"itemName\":\"Basic\",\"itemPriceString\":\"INR 299\"}";
        IapHelper.addTestProduct(item);
        set(Settings.EMAIL_ID, "sam@example.com");
        SamsungInAppPaymentActivity a = Robolectric.buildActivity(SamsungInAppPaymentActivity.class,
                intent(SamsungInAppPaymentActivity.class, "paymentOptions", options).putExtra("ProductVo", new ProductVo(item))).setup().get();
        idle();
        assertEquals("Payment canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, uploads("/payment/SamsungPayResponseHandler"));

        IapHelper.setTestPayment(true);
        final PurchaseVo[] bought = new PurchaseVo[1];
        IapHelper.getInstance(app).startPayment("dallario_basic_1y", "", true, (e, p) -> bought[0] = p);
        idle();
        server.markPaid(bought[0].getPurchaseId());
        open(SamsungInAppPaymentActivity.class, "paymentOptions", options);
        assertEquals(bought[0].getPurchaseId(), ((java.util.Map<?, ?>) lastSent("/payment/SamsungPayResponseHandler").get("purchase")).get("purchase_id"));
        assertEquals("sam@example.com", lastSent("/device/register_new").get("email"));
        assertTrue(!Commons.isIdDummy(get(Settings.DEVICE_ID)));
    }

    @Test
    public void sdkAndWebPlanScreensOpenTheChosenWayToPay() throws Exception {
        set(Settings.EMAIL_ID, "pick@example.com");
        PaymentChoiceSDK sdk = open(PaymentChoiceSDK.class, "paymentOptions", options);
        sdk.onClick(sdk.findViewById(R.id.btn1));
        assertEquals("PAYTM", new JSONObject(next(sdk, PaytmPaymentActivity.class).getStringExtra("jsonObject")).getString("method"));
        PaymentChoiceWebUpdated web = open(PaymentChoiceWebUpdated.class, "paymentOptions", options);
        web.onClick(web.findViewById(R.id.btn1));
        assertTrue(next(web, PaymentWebviewActivity.class).getStringExtra("Url").contains("/payment/web?plan="));
    }

    @Test
    public void unknownPromoCodeIsRefusedWithTheServersMessageAndAKnownOneLowersThePrice() throws Exception {
        set(Settings.EMAIL_ID, "promo@example.com");
        PaymentChoiceSDK a = open(PaymentChoiceSDK.class, "paymentOptions", options);
        double before = ((JSONObject) a.findViewById(R.id.btn1).getTag()).getDouble("amount");
        type(a, R.id.voucher, "NOPE99");
        a.findViewById(R.id.ok_voucher).performClick();
        idle();
        assertEquals("Invalid promo code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(a, R.id.voucher, "WELCOME10");
        a.findViewById(R.id.ok_voucher).performClick();
        idle();
        assertTrue(((JSONObject) a.findViewById(R.id.btn1).getTag()).getDouble("amount") < before);
        a.onClick(a.findViewById(R.id.btn1));
        assertEquals("WELCOME10", next(a, PaytmPaymentActivity.class).getStringExtra("promo_code"));
    }

    @Test
    public void registeredPhoneRenewsFromThePlansVoucherLinkAndItsExpiryMovesOn() throws Exception {
        JSONObject reg = registered("again@example.com", "G1");
        GoogleInAppPaymentActivity g = open(GoogleInAppPaymentActivity.class, "paymentOptions", options);
        g.findViewById(R.id.txt_actCode).performClick();
        ActivityRenew renew = follow(next(g, ActivityRenew.class));
        server.markPaid("AGAINPAID000001");
        type(renew, R.id.code, "AGAINPAID000001");
        renew.onActive(null);
        idle();
        assertTrue(Long.parseLong(get(Settings.EXPIRY_DATE)) > reg.getLong("EXPIRY_DATE"));
    }

    @Test
    public void operatorBillingOpensTheOperatorsWebPayment() throws Exception {
        set(Settings.EMAIL_ID, "robi@example.com");
        GoogleInAppPaymentActivity g = open(GoogleInAppPaymentActivity.class, "paymentOptions", options);
        g.onClick(g.findViewById(R.id.btn6));
        idle();
        RobiActivationActivity robi = follow(next(g, RobiActivationActivity.class));
        Intent web = next(robi, PaymentWebviewActivity.class);
        assertTrue(web.getStringExtra("Url").contains("/payment/web?plan="));
        assertTrue(web.getStringExtra("redirectUrl").endsWith("/payment/web-return"));
    }
}
