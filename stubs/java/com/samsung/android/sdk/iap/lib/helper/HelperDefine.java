// Stand-in for Samsung In-App Purchase SDK (IAP Helper; no Maven artifact exists): modes and error codes.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_ITEM_UNAVAILABLE = 2;
    public static final int IAP_ERROR_NOT_OWNED = 3;

    public enum OperationMode {
        OPERATION_MODE_PRODUCTION
    }
}
