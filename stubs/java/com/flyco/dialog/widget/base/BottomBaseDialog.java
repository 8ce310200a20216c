// Stand-in for FlycoDialog_Lib (com.flyco.dialog.widget.base, not served by Maven Central): a
// full-width Dialog at the bottom of the screen. Its content comes from onCreateView(); each show
// calls setUiBeforShow(), slides the content up and plays getWindowInAs() on the animate view
// (the page behind); dismiss plays getWindowOutAs() on it, and dismissWithAnim first slides the
// content down.
package com.flyco.dialog.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.flyco.animation.BaseAnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public abstract class BottomBaseDialog<T extends BottomBaseDialog<T>> extends Dialog {
    protected DisplayMetrics mDisplayMetrics;
    private final View animateView;
    private View content;
    private boolean dismissing;

    public BottomBaseDialog(Context context) {
        this(context, null);
    }

    public BottomBaseDialog(Context context, View animateView) {
        super(context);
        this.animateView = animateView;
        mDisplayMetrics = context.getResources().getDisplayMetrics();
    }

    public abstract View onCreateView();

    public abstract void setUiBeforShow();

    protected BaseAnimatorSet getWindowInAs() {
        return null;
    }

    protected BaseAnimatorSet getWindowOutAs() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = onCreateView();
        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        dismissing = false;
        setUiBeforShow();
        new Slide(mDisplayMetrics.heightPixels, 0).playOn(content, null);
        BaseAnimatorSet windowIn = getWindowInAs();
        if (animateView != null && windowIn != null) windowIn.playOn(animateView, null);
    }

    @Override
    public void dismiss() {
        BaseAnimatorSet windowOut = getWindowOutAs();
        if (isShowing() && animateView != null && windowOut != null) windowOut.playOn(animateView, null);
        super.dismiss();
    }

    public void dismissWithAnim() {
        if (dismissing) return;
        dismissing = true;
        new Slide(0, mDisplayMetrics.heightPixels).playOn(content, new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static class Slide extends BaseAnimatorSet {
        private final float from;
        private final float to;

        Slide(float from, float to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public void setAnimation(View view) {
            animatorSet.playTogether(ObjectAnimator.ofFloat(view, "translationY", from, to).setDuration(300));
        }
    }
}
