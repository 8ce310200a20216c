// Stand-in for Samsung In-App Purchase SDK (IAP Helper; no Maven artifact exists): the result of consuming one
// purchase, read from its JSON (purchaseId, statusCode, statusString). Plain fields for Gson.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeVo {
    private final String purchaseId;
    private final int statusCode;
    private final String statusString;
    private final String jsonString;

    public ConsumeVo(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            purchaseId = json.optString("purchaseId");
            statusCode = json.optInt("statusCode");
            statusString = json.optString("statusString");
            this.jsonString = jsonString;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusString() {
        return statusString;
    }

    public String getJsonString() {
        return jsonString;
    }

    @Override
    public String toString() {
        return "ConsumeVo" + jsonString;
    }
}
