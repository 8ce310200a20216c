// Stand-in for TapTargetView (com.getkeepsafe.taptargetview, served only as an AndroidX build):
// shows the targets one after another in a full-screen dialog that dims the screen and circles
// the target view with its title and description. A tap inside the outer circle (or a click)
// moves on, reporting whether the target itself was hit; a tap outside it or Back cancels the
// sequence when the target is cancelable.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;

public class TapTargetSequence {
    public interface Listener {
        void onSequenceFinish();

        void onSequenceStep(TapTarget lastTarget, boolean targetClicked);

        void onSequenceCanceled(TapTarget lastTarget);
    }

    private final Activity activity;
    private final LinkedList<TapTarget> targets = new LinkedList<TapTarget>();
    private Listener listener;

    public TapTargetSequence(Activity activity) {
        this.activity = activity;
    }

    public TapTargetSequence targets(TapTarget... targets) {
        Collections.addAll(this.targets, targets);
        return this;
    }

    public TapTargetSequence listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        showNext();
    }

    private void showNext() {
        final TapTarget target = targets.poll();
        if (target == null) {
            if (listener != null) listener.onSequenceFinish();
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(target.cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) listener.onSequenceCanceled(target);
            }
        });
        dialog.setContentView(new TargetView(activity, target) {
            @Override
            void onTargetTapped(boolean targetClicked) {
                dialog.dismiss();
                if (listener != null) listener.onSequenceStep(target, targetClicked);
                showNext();
            }

            @Override
            void onOutsideTapped() {
                if (target.cancelable) dialog.cancel();
            }
        });
        dialog.show();
    }

    private abstract static class TargetView extends FrameLayout {
        private final TapTarget target;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] location = new int[2];
        private final int[] ownLocation = new int[2];
        private float cx, cy, targetRadius, outerRadius;

        TargetView(Context context, TapTarget target) {
            super(context);
            this.target = target;
            setWillNotDraw(false);
            setClickable(true);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(text(context, target.title, target.titleTextSize, target.titleTextColorRes, Typeface.BOLD));
            texts.addView(text(context, target.description, target.descriptionTextSize, target.descriptionTextColorRes, Typeface.NORMAL));
            int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
            texts.setPadding(pad, pad, pad, pad);
            addView(texts, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private TextView text(Context context, CharSequence value, int sp, int colorRes, int style) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(sp);
            view.setTextColor(color(colorRes, Color.WHITE));
            view.setTypeface(target.typeface, style);
            return view;
        }

        private int color(int colorRes, int fallback) {
            return colorRes != 0 ? ContextCompat.getColor(getContext(), colorRes) : fallback;
        }

        abstract void onTargetTapped(boolean targetClicked);

        abstract void onOutsideTapped();

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            getLocationOnScreen(ownLocation);
            View view = target.view;
            if (view != null) {
                view.getLocationOnScreen(location);
                cx = location[0] - ownLocation[0] + view.getWidth() / 2f;
                cy = location[1] - ownLocation[1] + view.getHeight() / 2f;
                targetRadius = Math.max(view.getWidth(), view.getHeight()) / 2f + 16 * getResources().getDisplayMetrics().density;
            } else {
                cx = getWidth() / 2f;
                cy = getHeight() / 2f;
                targetRadius = 44 * getResources().getDisplayMetrics().density;
            }
            outerRadius = Math.max(getWidth(), getHeight()) * 0.6f;
            View texts = getChildAt(0);
            int textTop = cy < getHeight() / 2f ? (int) (cy + targetRadius) : (int) (cy - targetRadius) - texts.getMeasuredHeight();
            texts.layout(0, textTop, texts.getMeasuredWidth(), textTop + texts.getMeasuredHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setShadowLayer(0, 0, 0, 0);
            canvas.drawColor(color(target.dimColorRes, Color.BLACK) & 0x00ffffff | 0x30000000);
            if (target.drawShadow) paint.setShadowLayer(8, 0, 4, 0x80000000);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(target.outerCircleColorRes, Color.BLUE));
            paint.setAlpha((int) (255 * target.outerCircleAlpha));
            canvas.drawCircle(cx, cy, outerRadius, paint);
            paint.setShadowLayer(0, 0, 0, 0);
            paint.setColor(color(target.targetCircleColorRes, Color.WHITE));
            paint.setStyle(target.transparentTarget ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
            canvas.drawCircle(cx, cy, targetRadius, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            double distance = Math.hypot(event.getX() - cx, event.getY() - cy);
            if (distance <= outerRadius) {
                onTargetTapped(distance <= targetRadius);
            } else {
                onOutsideTapped();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            onTargetTapped(true);
            return true;
        }
    }
}
