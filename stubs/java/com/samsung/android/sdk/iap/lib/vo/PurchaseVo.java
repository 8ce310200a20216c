// Stand-in for Samsung In-App Purchase SDK (IAP Helper; no Maven artifact exists): one purchase, read from
// its JSON (kept as getJsonString()). Plain String fields, so Gson can store it.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVo {
    private final String itemId;
    private final String paymentId;
    private final String purchaseId;
    private final String purchaseDate;
    private final String verifyUrl;
    private final String passThroughParam;
    private final String itemImageUrl;
    private final String itemDownloadUrl;
    private final String reserved1;
    private final String reserved2;
    private final String orderId;
    private final String udpSignature;
    private final String type;
    private final String jsonString;

    public PurchaseVo(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            itemId = json.optString("itemId");
            paymentId = json.optString("paymentId");
            purchaseId = json.optString("purchaseId");
            purchaseDate = json.optString("purchaseDate");
            verifyUrl = json.optString("verifyUrl");
            passThroughParam = json.optString("passThroughParam");
            itemImageUrl = json.optString("itemImageUrl");
            itemDownloadUrl = json.optString("itemDownloadUrl");
            reserved1 = json.optString("reserved1");
            reserved2 = json.optString("reserved2");
            orderId = json.optString("orderId");
            udpSignature = json.optString("udpSignature");
            type = json.optString("type");
            this.jsonString = jsonString;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    public String getItemImageUrl() {
        return itemImageUrl;
    }

    public String getItemDownloadUrl() {
        return itemDownloadUrl;
    }

    public String getReserved1() {
        return reserved1;
    }

    public String getReserved2() {
        return reserved2;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getUdpSignature() {
        return udpSignature;
    }

    public String getType() {
        return type;
    }

    public String getJsonString() {
        return jsonString;
    }

    @Override
    public String toString() {
        return "PurchaseVo" + jsonString;
    }
}
