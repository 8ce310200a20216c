// Stand-in for Google Play Billing Library 1.x (not served by Maven Central): one product as the
// store describes it, kept as its JSON text (a plain String field, so Gson can store it).
// toString() is "SkuDetails: " + json, which the app strips to parse the JSON again.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        new JSONObject(jsonSkuDetails);
        mOriginalJson = jsonSkuDetails;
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

    public String getType() {
        return json().optString("type");
    }

    public String getPrice() {
        return json().optString("price");
    }

    public long getPriceAmountMicros() {
        return json().optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json().optString("price_currency_code");
    }

    public String getTitle() {
        return json().optString("title");
    }

    public String getDescription() {
        return json().optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mOriginalJson;
    }
}
