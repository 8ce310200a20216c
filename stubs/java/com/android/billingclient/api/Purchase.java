// Stand-in for Google Play Billing Library 1.x (not served by Maven Central): one purchase, kept
// as its JSON text and signature (plain String fields, so Gson can store it).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    private JSONObject json() {
        try {
            return new JSONObject(mOriginalJson);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return json().optString("productId");
    }

    public String getPurchaseToken() {
        JSONObject json = json();
        return json.optString("token", json.optString("purchaseToken"));
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchaseList) {
            this.responseCode = responseCode;
            this.purchaseList = purchaseList;
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }

        @Override
        public String toString() {
            return "PurchasesResult{responseCode=" + responseCode + ", purchases=" + purchaseList + "}";
        }
    }
}
