// Stand-in for Google Play Billing Library 1.x (not served by Maven Central). There is no Play
// Store here, so this class is the store, kept in memory for the process:
// - setup always succeeds;
// - product details exist only for products a test registered with addSku(json);
// - nothing is owned and the purchase history is empty;
// - a purchase flow ends USER_CANCELED (not paid), unless a test called setTestPurchase(true):
//   then the flow buys the product (OK with a new Purchase, or ITEM_ALREADY_OWNED while an
//   unconsumed purchase of it exists), and the purchase is owned until consumed.
// Every answer reaches its listener on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Map<String, List<Purchase>> history = new HashMap<>();
    private static boolean testPurchasePays;

    /** Test hook: registers a product, from its store JSON (productId, type, price, ...). */
    public static synchronized void addSku(String skuDetailsJson) throws JSONException {
        SkuDetails sku = new SkuDetails(skuDetailsJson);
        catalog.put(sku.getSku(), sku);
    }

    /** Test hook: whether purchase flows pay (false, the default, means the user cancels). */
    public static synchronized void setTestPurchase(boolean pays) {
        testPurchasePays = pays;
    }

    /** Test hook: forgets products, purchases and the pay switch. */
    public static synchronized void resetStore() {
        catalog.clear();
        owned.clear();
        history.clear();
        testPurchasePays = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String id : params.skus) {
                SkuDetails sku = catalog.get(id);
                if (sku != null && sku.getType().equals(params.skuType)) {
                    found.add(sku);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<Purchase> list = copy(history, skuType);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(BillingResponse.OK, list);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, copy(owned, skuType));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code;
        final List<Purchase> bought;
        synchronized (BillingClient.class) {
            SkuDetails sku = params.skuDetails;
            if (!testPurchasePays) {
                code = BillingResponse.USER_CANCELED;
                bought = null;
            } else if (ownedSku(sku.getType(), sku.getSku())) {
                code = BillingResponse.ITEM_ALREADY_OWNED;
                bought = null;
            } else {
                Purchase purchase = newPurchase(activity.getPackageName(), sku.getSku());
                add(owned, sku.getType(), purchase);
                add(history, sku.getType(), purchase);
                code = BillingResponse.OK;
                bought = new ArrayList<>();
                bought.add(purchase);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(code, bought);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int result = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (List<Purchase> list : owned.values()) {
                for (Purchase p : list) {
                    if (p.getPurchaseToken().equals(purchaseToken)) {
                        list.remove(p);
                        result = BillingResponse.OK;
                        break;
                    }
                }
            }
        }
        final int code = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static Purchase newPurchase(String packageName, String sku) {
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.standin-" + token.substring(0, 8))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean ownedSku(String type, String sku) {
        List<Purchase> list = owned.get(type);
        if (list != null) {
            for (Purchase p : list) {
                if (p.getSku().equals(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void add(Map<String, List<Purchase>> map, String type, Purchase purchase) {
        if (!map.containsKey(type)) {
            map.put(type, new ArrayList<Purchase>());
        }
        map.get(type).add(purchase);
    }

    private static synchronized List<Purchase> copy(Map<String, List<Purchase>> map, String type) {
        List<Purchase> list = map.get(type);
        return list != null ? new ArrayList<>(list) : new ArrayList<Purchase>();
    }
}
