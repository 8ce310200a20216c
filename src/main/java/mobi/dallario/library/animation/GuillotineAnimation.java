package mobi.dallario.library.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewParent;

import mobi.dallario.library.interfaces.GuillotineListener;

/**
 * A side menu that drops over the page like a guillotine blade: closed it stands rotated a
 * quarter turn out of sight around its own hamburger button; the page's hamburger swings it down
 * and the menu's hamburger swings it back up. When it has closed, the action bar gives a small
 * knock as if hit by the blade.
 */
public class GuillotineAnimation {
    private static final float CLOSED_ROTATION = -90f;
    private static final long DURATION = 600;
    private static final long KNOCK_DURATION = 200;

    private final View mGuillotineView;
    private final View mCloseView;
    private final View mActionBarView;
    private final long mDelay;
    private final GuillotineListener mListener;
    private boolean isRunning;

    private GuillotineAnimation(GuillotineBuilder builder) {
        mGuillotineView = builder.guillotineView;
        mCloseView = builder.closeView;
        mActionBarView = builder.actionBarView;
        mDelay = builder.startDelay;
        mListener = builder.listener;
        builder.openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        if (builder.closedOnStart) {
            mGuillotineView.setRotation(CLOSED_ROTATION);
            mGuillotineView.setVisibility(View.INVISIBLE);
        }
    }

    public void open() {
        if (isRunning) {
            return;
        }
        mGuillotineView.setVisibility(View.VISIBLE);
        rotate(0f, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGuillotineOpened();
                }
            }
        });
    }

    public void close() {
        if (isRunning) {
            return;
        }
        rotate(CLOSED_ROTATION, new Runnable() {
            @Override
            public void run() {
                mGuillotineView.setVisibility(View.INVISIBLE);
                knockActionBar();
                if (mListener != null) {
                    mListener.onGuillotineClosed();
                }
            }
        });
    }

    private void rotate(float to, final Runnable atEnd) {
        hingeOnCloseView();
        ObjectAnimator animator = ObjectAnimator.ofFloat(mGuillotineView, "rotation", mGuillotineView.getRotation(), to);
        animator.setStartDelay(mDelay);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isRunning = false;
                atEnd.run();
            }
        });
        isRunning = true;
        animator.start();
    }

    /** The menu turns around the centre of its own hamburger button. */
    private void hingeOnCloseView() {
        float x = mCloseView.getWidth() / 2f;
        float y = mCloseView.getHeight() / 2f;
        View v = mCloseView;
        while (v != mGuillotineView) {
            x += v.getLeft();
            y += v.getTop();
            ViewParent parent = v.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            v = (View) parent;
        }
        mGuillotineView.setPivotX(x);
        mGuillotineView.setPivotY(y);
    }

    private void knockActionBar() {
        if (mActionBarView == null) {
            return;
        }
        mActionBarView.setPivotX(0);
        mActionBarView.setPivotY(0);
        ObjectAnimator knock = ObjectAnimator.ofFloat(mActionBarView, "rotation", 0f, 3f, 0f);
        knock.setDuration(KNOCK_DURATION);
        knock.start();
    }

    public static class GuillotineBuilder {
        private final View guillotineView;
        private final View closeView;
        private final View openView;
        private View actionBarView;
        private long startDelay;
        private boolean closedOnStart;
        private GuillotineListener listener;

        /**
         * @param guillotineView the menu
         * @param closeView      the hamburger inside the menu, which closes it
         * @param openView       the hamburger on the page, which opens it
         */
        public GuillotineBuilder(View guillotineView, View closeView, View openView) {
            this.guillotineView = guillotineView;
            this.closeView = closeView;
            this.openView = openView;
        }

        public GuillotineBuilder setStartDelay(long delay) {
            startDelay = delay;
            return this;
        }

        public GuillotineBuilder setActionBarViewForAnimation(View view) {
            actionBarView = view;
            return this;
        }

        public GuillotineBuilder setClosedOnStart(boolean closed) {
            closedOnStart = closed;
            return this;
        }

        public GuillotineBuilder setGuillotineListener(GuillotineListener guillotineListener) {
            listener = guillotineListener;
            return this;
        }

        public GuillotineAnimation build() {
            return new GuillotineAnimation(this);
        }
    }
}
