// Stand-in for Crashlytics (com.crashlytics.sdk.android, not served by Maven Central): the kit
// object handed to Fabric.with; Fabric then logs uncaught exceptions through android.util.Log.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
