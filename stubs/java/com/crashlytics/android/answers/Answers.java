// Stand-in for Answers (com.crashlytics.sdk.android:answers, not served by Maven Central): each
// logged event goes to android.util.Log with its attributes.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, String.valueOf(event));
    }

    public void logContentView(ContentViewEvent event) {
        Log.i(TAG, String.valueOf(event));
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, String.valueOf(event));
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i(TAG, String.valueOf(event));
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        Log.i(TAG, String.valueOf(event));
    }
}
