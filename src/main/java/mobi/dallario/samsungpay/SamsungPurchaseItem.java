/*
 * Holds one Samsung in-app purchase together with its consume result and a server-side order id as
 * a mutable bean. Each field can be replaced through its setter. toString renders all three fields
 * as JSON through Gson.
 */
package mobi.dallario.samsungpay;

import com.google.gson.Gson;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public class SamsungPurchaseItem {
    private PurchaseVo purchase;
    private ConsumeVo sku;
    /**
     * Set only by the three-argument constructor or by setDallaRioOrderId.
     */
    private long dallaRioOrderId;

    public SamsungPurchaseItem(ConsumeVo sku, PurchaseVo purchase, long dallaRioOrderId) {
        this.sku = sku;
        this.dallaRioOrderId = dallaRioOrderId;
        this.purchase = purchase;
    }

    /**
     * dallaRioOrderId stays 0 here. The single-argument constructor also leaves sku null.
     */
    public SamsungPurchaseItem(ConsumeVo sku, PurchaseVo purchase) {
        this.purchase = purchase;
        this.sku = sku;
    }

    public SamsungPurchaseItem(PurchaseVo purchase) {
        this.purchase = purchase;
    }

    public PurchaseVo getPurchase() {
        return purchase;
    }

    public void setPurchase(PurchaseVo purchase) {
        this.purchase = purchase;
    }

    public long getDallaRioOrderId() {
        return dallaRioOrderId;
    }

    public void setDallaRioOrderId(long dallaRioOrderId) {
        this.dallaRioOrderId = dallaRioOrderId;
    }

    public ConsumeVo getSku() {
        return sku;
    }

    public void setSku(ConsumeVo sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        // A new Gson instance is built on every call, and with Gson's default settings any null
        // field, such as a missing sku, is left out of the JSON.
        return new Gson().toJson(this);
    }
}
