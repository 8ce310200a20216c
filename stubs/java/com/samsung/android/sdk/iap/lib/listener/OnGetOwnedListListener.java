// Stand-in for Samsung In-App Purchase SDK (IAP Helper; no Maven artifact exists): answers getOwnedList with the owned (not yet consumed) purchases.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

public interface OnGetOwnedListListener {
    void onGetOwnedProducts(ErrorVo errorVo, ArrayList<PurchaseVo> ownedList);
}
