// Stand-in for Google Play Billing Library 1.x (not served by Maven Central): callback interface.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
