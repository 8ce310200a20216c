package mobi.dallario.antivirus.utils;

import android.os.SystemClock;

/**
 * Tells a repeated tap apart: a tap on the same view within the interval after the last accepted
 * tap is a double tap, to be ignored.
 */
public class ClickUtils {

    private static int lastViewId;
    private static long lastClickTime = -1;

    public static synchronized boolean isFastDoubleClick(int viewId, int intervalMs) {
        long now = SystemClock.elapsedRealtime();
        if (viewId == lastViewId && lastClickTime >= 0 && now - lastClickTime < intervalMs) {
            return true;
        }
        lastViewId = viewId;
        lastClickTime = now;
        return false;
    }
}
