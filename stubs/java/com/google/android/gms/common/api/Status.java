// Stand-in for Google Play services base (not served by Maven Central): a status code, where 0
// (and below) means success.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;
    /** Generic failure code used by the stand-ins (an I/O problem, a missing item). */
    public static final int ERROR = 13;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (isSuccess() ? "SUCCESS" : "ERROR " + statusCode) + "}";
    }
}
