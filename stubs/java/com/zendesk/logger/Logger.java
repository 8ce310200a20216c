// Stand-in for the Zendesk SDK logger (com.zendesk:sdk, not served by Maven Central): debug lines
// go to android.util.Log.
package com.zendesk.logger;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
