// Stand-in for the BoomMenu widget (package com.boommenu, not served by Maven Central): colour and
// size helpers.
package com.boommenu;

import android.content.res.Resources;
import android.graphics.Color;

public class Util {
    private static final Util INSTANCE = new Util();

    public static Util getInstance() {
        return INSTANCE;
    }

    /** The colour darkened by 15 %, alpha kept. */
    public int getPressedColor(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 85 / 100,
                Color.green(color) * 85 / 100, Color.blue(color) * 85 / 100);
    }

    public int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
