// Stand-in for Google Play services base (not served by Maven Central): every API result carries
// a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
