// Stand-in for the Paytm payment gateway SDK (com.paytm:pgplussdk, not served by Maven Central): the gateway. There is no
// Paytm here, so every transaction ends not paid: onTransactionCancel, on the main thread, with a
// TXN_FAILURE response naming the order.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {
    private static final PaytmPGService PRODUCTION = new PaytmPGService();
    private PaytmOrder order;

    private PaytmPGService() {
    }

    public static PaytmPGService getProductionService() {
        return PRODUCTION;
    }

    public synchronized void initialize(PaytmOrder order, PaytmClientCertificate certificate) {
        this.order = order;
    }

    public synchronized void startPaymentTransaction(Context context, boolean hideHeader,
                                                     boolean sendAllChecksumResponseParamsToPG,
                                                     final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        if (order != null) {
            response.putString("ORDERID", order.params.get("ORDER_ID"));
            response.putString("MID", order.params.get("MID"));
            response.putString("TXNAMOUNT", order.params.get("TXN_AMOUNT"));
        }
        response.putString("STATUS", "TXN_FAILURE");
        response.putString("RESPMSG", "Transaction cancelled by the user");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionCancel("Transaction cancelled by the user", response);
            }
        });
    }
}
