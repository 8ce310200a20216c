// Stand-in for OneSignal (com.onesignal:OneSignal, not served by Maven Central with its
// dependencies): startInit(context).init() only logs; no push service is reachable here.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public void init() {
            Log.i("OneSignal", "init for " + context.getPackageName());
        }
    }
}
