/*
 * A custom view that draws a grey full ring and, over it, a red arc whose sweep is progress/max of
 * 360 degrees. Each setter triggers a redraw.
 */
package com.jalrivik.dctrail.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress grows.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke and inset scale with the width: a width of 120 gives a stroke of 10 and an oval
        // from 10 to 110.
        float stroke = getWidth() / 12f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0xFFE0E0E0);
        canvas.drawOval(oval, paint);
        paint.setColor(0xFFC62828);
        // -90 starts the arc at twelve o'clock. Example: progress 25 of max 100 sweeps 90 degrees
        // clockwise.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
