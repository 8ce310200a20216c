// Stand-in for Google Play Billing Library 1.x (not served by Maven Central): which products to
// describe, and of which type.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;
    final String skuType;

    private SkuDetailsParams(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();
        private String skuType;

        public Builder setSkusList(List<String> skusList) {
            skus = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(@BillingClient.SkuType String type) {
            skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, skuType);
        }
    }
}
