// Stand-in for the BoomMenu widget (package com.boommenu, not served by Maven Central): a round
// menu button; a tap opens a dialog with the sub-buttons given to init() (icon, text, pressed and
// normal colour), and tapping one closes it and reports its index to the listener.
package com.boommenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BoomMenuButton extends FrameLayout {
    public interface OnSubButtonClickListener {
        void onClick(int buttonIndex);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSubButtonClickListener listener;
    private Drawable[] drawables;
    private String[] texts;
    private int[][] colors;
    private int textColor = Color.WHITE;
    private float shadowOffsetX;
    private float shadowOffsetY;
    private Dialog menu;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
    }

    public void setOnSubButtonClickListener(OnSubButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * drawables, texts and colors ({pressed, normal} per button) describe the sub-buttons. The
     * types and the seven trailing settings (passed as null by the dashboard) only choose the
     * animation of the real widget and are not used here.
     */
    public void init(Drawable[] drawables, String[] texts, int[][] colors, Types.ButtonType buttonType,
                     Types.BoomType boomType, Types.PlaceType placeType, Object setting1, Object setting2,
                     Object setting3, Object setting4, Object setting5, Object setting6, Object setting7) {
        this.drawables = drawables;
        this.texts = texts;
        this.colors = colors;
        invalidate();
    }

    public void setTextViewColor(int color) {
        textColor = color;
    }

    public void setSubButtonShadowOffset(float x, float y) {
        shadowOffsetX = x;
        shadowOffsetY = y;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        boom();
        return true;
    }

    private void boom() {
        if (texts == null || (menu != null && menu.isShowing())) return;
        final Dialog dialog = new Dialog(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.getInstance().dp2px(12);
        for (int i = 0; i < texts.length; i++) {
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(texts[i]);
            item.setTextColor(textColor);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(pad, pad, pad, pad);
            item.setCompoundDrawablePadding(pad);
            item.setShadowLayer(Math.max(1f, shadowOffsetX), shadowOffsetX, shadowOffsetY, Color.GRAY);
            if (drawables != null && i < drawables.length && drawables[i] != null) {
                item.setCompoundDrawablesWithIntrinsicBounds(drawables[i], null, null, null);
            }
            if (colors != null && i < colors.length) {
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colors[i][0]));
                background.addState(new int[0], new ColorDrawable(colors[i][1]));
                item.setBackground(background);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onClick(index);
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(list);
        menu = dialog;
        dialog.show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setColor(colors != null && colors.length > 0 ? colors[0][1] : Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        float dot = radius / 8f;
        for (int i = -1; i <= 1; i++) {
            canvas.drawCircle(cx + i * dot * 3, cy, dot, paint);
        }
    }
}
