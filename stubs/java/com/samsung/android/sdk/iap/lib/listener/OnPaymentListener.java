// Stand-in for Samsung In-App Purchase SDK (IAP Helper; no Maven artifact exists): answers startPayment; purchaseVo is null unless the payment went through.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
