// Stand-in for Samsung In-App Purchase SDK (IAP Helper; no Maven artifact exists). There is no
// Galaxy Store here, so this class is the store, kept in memory for the process:
// - product details exist only for products a test registered with addTestProduct(json);
// - nothing is owned;
// - a payment ends IAP_PAYMENT_IS_CANCELED (not paid), unless a test called setTestPayment(true):
//   then a registered product is bought and owned until consumed.
// Every answer reaches its listener on the main thread.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapHelper {
    private static final Map<String, ProductVo> products = new LinkedHashMap<>();
    private static final List<PurchaseVo> owned = new ArrayList<>();
    private static boolean testPaymentPays;
    private static IapHelper instance;

    /** Test hook: registers a product (JSON with itemId, itemName, itemDesc, itemPriceString, type). */
    public static synchronized void addTestProduct(String productJson) {
        ProductVo product = new ProductVo(productJson);
        products.put(product.getItemId(), product);
    }

    /** Test hook: whether payments go through (false, the default, means the user cancels). */
    public static synchronized void setTestPayment(boolean pays) {
        testPaymentPays = pays;
    }

    /** Test hook: forgets products, purchases and the pay switch. */
    public static synchronized void resetStore() {
        products.clear();
        owned.clear();
        testPaymentPays = false;
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode mode;

    private IapHelper() {
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    /** itemIds: comma-separated ids, or "" for every product. */
    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> found = new ArrayList<>();
        List<String> wanted = Arrays.asList(itemIds.split("\\s*,\\s*"));
        synchronized (IapHelper.class) {
            for (ProductVo p : products.values()) {
                if (itemIds.trim().isEmpty() || wanted.contains(p.getItemId())) {
                    found.add(p);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), found);
            }
        });
    }

    /** productType: a product type, or "all". */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<PurchaseVo> found = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (PurchaseVo p : owned) {
                if ("all".equals(productType) || productType.equals(p.getType())) {
                    found.add(p);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetOwnedProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), found);
            }
        });
    }

    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        final ErrorVo error;
        PurchaseVo purchase = null;
        synchronized (IapHelper.class) {
            ProductVo product = products.get(itemId);
            if (!testPaymentPays) {
                error = new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment canceled");
            } else if (product == null) {
                error = new ErrorVo(HelperDefine.IAP_ERROR_ITEM_UNAVAILABLE, "Item unavailable: " + itemId);
            } else {
                try {
                    String id = UUID.randomUUID().toString().replace("-", "");
                    purchase = new PurchaseVo(new JSONObject()
                            .put("itemId", itemId)
                            .put("paymentId", "P" + id.substring(0, 12))
                            .put("purchaseId", id)
                            .put("purchaseDate", Long.toString(System.currentTimeMillis()))
                            .put("passThroughParam", passThroughParam)
                            .put("orderId", "O" + id.substring(12, 24))
                            .put("type", product.getType())
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.add(purchase);
                error = new ErrorVo(HelperDefine.IAP_ERROR_NONE, "");
            }
        }
        final PurchaseVo result = purchase;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(error, result);
            }
        });
    }

    /** purchaseIds: comma-separated; each owned one is consumed (no longer owned). */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> results = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String id : purchaseIds.split("\\s*,\\s*")) {
                PurchaseVo found = null;
                for (PurchaseVo p : owned) {
                    if (p.getPurchaseId().equals(id)) {
                        found = p;
                    }
                }
                owned.remove(found);
                try {
                    results.add(new ConsumeVo(new JSONObject()
                            .put("purchaseId", id)
                            .put("statusCode", found != null ? HelperDefine.IAP_ERROR_NONE : HelperDefine.IAP_ERROR_NOT_OWNED)
                            .put("statusString", found != null ? "success" : "not owned")
                            .toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumePurchasedItems(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), results);
            }
        });
    }
}
