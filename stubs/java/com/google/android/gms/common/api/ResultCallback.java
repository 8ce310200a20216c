// Stand-in for Google Play services base (not served by Maven Central): receives a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
