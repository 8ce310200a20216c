// Stand-in for TapTargetView (com.getkeepsafe.taptargetview, served only as an AndroidX build):
// one highlighted view with its title and description. Colours are colour resource ids.
package com.getkeepsafe.taptargetview;

import android.graphics.Typeface;
import android.view.View;

public class TapTarget {
    final View view;
    final CharSequence title;
    final CharSequence description;
    int outerCircleColorRes;
    float outerCircleAlpha = 0.96f;
    int targetCircleColorRes;
    int titleTextSize = 20;
    int titleTextColorRes;
    int descriptionTextSize = 18;
    int descriptionTextColorRes;
    Typeface typeface;
    int dimColorRes;
    boolean drawShadow;
    boolean cancelable = true;
    boolean transparentTarget;

    private TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    public TapTarget outerCircleColor(int colorRes) {
        outerCircleColorRes = colorRes;
        return this;
    }

    public TapTarget outerCircleAlpha(float alpha) {
        outerCircleAlpha = alpha;
        return this;
    }

    public TapTarget targetCircleColor(int colorRes) {
        targetCircleColorRes = colorRes;
        return this;
    }

    public TapTarget titleTextSize(int sp) {
        titleTextSize = sp;
        return this;
    }

    public TapTarget titleTextColor(int colorRes) {
        titleTextColorRes = colorRes;
        return this;
    }

    public TapTarget descriptionTextSize(int sp) {
        descriptionTextSize = sp;
        return this;
    }

    public TapTarget descriptionTextColor(int colorRes) {
        descriptionTextColorRes = colorRes;
        return this;
    }

    public TapTarget textColor(int colorRes) {
        titleTextColorRes = colorRes;
        descriptionTextColorRes = colorRes;
        return this;
    }

    public TapTarget textTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TapTarget dimColor(int colorRes) {
        dimColorRes = colorRes;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget transparentTarget(boolean transparentTarget) {
        this.transparentTarget = transparentTarget;
        return this;
    }
}
