// Stand-in for WaveLoadingView (me.itangqi.waveloadingview, not served by Maven Central): a view
// drawing its shape filled to the progress level (half until set) with a wave that travels once per animation duration.
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class WaveLoadingView extends View {
    public enum ShapeType { CIRCLE, SQUARE }

    private static final int WAVE_COLOR = Color.parseColor("#4DA1E5");
    private static final int BORDER_COLOR = Color.parseColor("#1E6FB5");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private final Path wave = new Path();
    private long animDuration = 2000;
    private ShapeType shapeType = ShapeType.CIRCLE;

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimDuration(long duration) {
        animDuration = duration;
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float size = Math.min(w, h);
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        shape.reset();
        if (shapeType == ShapeType.CIRCLE) {
            shape.addCircle(w / 2f, h / 2f, size / 2f, Path.Direction.CW);
        } else {
            shape.addRect(left, top, left + size, top + size, Path.Direction.CW);
        }
        float phase = animDuration > 0
                ? (SystemClock.uptimeMillis() % animDuration) / (float) animDuration : 0f;
        float level = top + size * (100 - progressValue) / 100f;
        float amplitude = size / 20f;
        wave.reset();
        wave.moveTo(left, top + size);
        for (float x = left; x <= left + size; x += 4) {
            double angle = 2 * Math.PI * ((x - left) / size + phase);
            wave.lineTo(x, level + amplitude * (float) Math.sin(angle));
        }
        wave.lineTo(left + size, top + size);
        wave.close();
        canvas.save();
        canvas.clipPath(shape);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(WAVE_COLOR);
        canvas.drawPath(wave, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(BORDER_COLOR);
        canvas.drawPath(shape, paint);
        if (animDuration > 0 && isShown()) postInvalidateDelayed(16);
    }

    private int progressValue = 50;

    /** The fill level in percent (0-100). */
    public void setProgressValue(int progress) {
        progressValue = Math.max(0, Math.min(100, progress));
        invalidate();
    }
}
