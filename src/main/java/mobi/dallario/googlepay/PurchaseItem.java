/*
 * Pairs a billing Purchase with its optional SkuDetails and an order id; this is the value
 * GoogleInAppBillingHelper stores for each purchase token.
 */
package mobi.dallario.googlepay;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

public class PurchaseItem {

    private long dallaRioOrderId;
    private SkuDetails sku;
    private Purchase purchase;

    public PurchaseItem(Purchase purchase, SkuDetails sku, long dallaRioOrderId){
        this.sku = sku;
        this.dallaRioOrderId = dallaRioOrderId;
        this.purchase = purchase;
    }

    /**
     * The shorter constructors leave the order id at 0, which GoogleInAppBillingHelper treats as
     * not yet consumed.
     */
    public PurchaseItem(Purchase purchase, SkuDetails sku){
        this.purchase = purchase;
        this.sku = sku;
    }

    public PurchaseItem(Purchase purchase){
        this.purchase =purchase;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public long getDallaRioOrderId() {
        return dallaRioOrderId;
    }

    public void setDallaRioOrderId(long dallaRioOrderId) {
        this.dallaRioOrderId = dallaRioOrderId;
    }

    public SkuDetails getSku() {
        return sku;
    }

    public void setSku(SkuDetails sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        // Serializes the fields with Gson, the same conversion the helper uses when it stores
        // these items.
        return new Gson().toJson(this);
    }
}
