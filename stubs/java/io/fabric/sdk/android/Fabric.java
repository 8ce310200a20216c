// Stand-in for Fabric (io.fabric.sdk.android, not served by Maven Central): with() starts the
// Crashlytics kit once, which reports uncaught exceptions to android.util.Log and then hands them
// on to the handler that was installed before.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static final String TAG = "Fabric";
    private static boolean started;

    public static synchronized void with(Context context, Crashlytics kit) {
        if (started) return;
        started = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Crashlytics", "Uncaught exception in thread " + thread.getName(), e);
                if (previous != null) previous.uncaughtException(thread, e);
            }
        });
        Log.i(TAG, "Crashlytics started for " + context.getPackageName());
    }
}
