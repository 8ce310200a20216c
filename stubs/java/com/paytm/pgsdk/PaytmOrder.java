// Stand-in for the Paytm payment gateway SDK (com.paytm:pgplussdk, not served by Maven Central): the order parameters
// (MID, ORDER_ID, TXN_AMOUNT, ...) signed by the merchant's server.
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {
    final Map<String, String> params;

    public PaytmOrder(Map<String, String> params) {
        this.params = new HashMap<>(params);
    }
}
