// Stand-in for Samsung In-App Purchase SDK (IAP Helper; no Maven artifact exists): the outcome of a request; code 0 means no error.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    @Override
    public String toString() {
        return "ErrorVo{" + errorCode + ", " + errorString + "}";
    }
}
