// Stand-in for FlycoAnimation_Lib (com.flyco.animation, not served by Maven Central): a subclass
// fills the nineoldandroids AnimatorSet in setAnimation(view); playOn builds a fresh set, fills it
// and starts it, running onEnd (if any) when it ends.
package com.flyco.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;

public abstract class BaseAnimatorSet {
    protected AnimatorSet animatorSet = new AnimatorSet();

    public abstract void setAnimation(View view);

    public void playOn(View view, final Runnable onEnd) {
        animatorSet = new AnimatorSet();
        setAnimation(view);
        if (onEnd != null) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEnd.run();
                }
            });
        }
        animatorSet.start();
    }
}
