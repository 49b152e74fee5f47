/*
 * Horizontal bar view that fills its width from the left in proportion to a fractional progress
 * value, in a fill colour that can be changed. Calling setProgress stores the value and redraws
 * the view.
 */
package ru.melvono.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SimpleProgressBar extends View {
    private double progress;
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    private void init() {
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.parseColor("#99ccff"));
    }

    public void setColor(int color) {
        mPaintFill.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Progress is used as a fraction of the measured width. For example, a width of 200 and
        // progress 0.25 give a filled rectangle from 0 to 50. The product is truncated to int
        // before drawing.
        double w = getMeasuredWidth() * progress;
        canvas.drawRect(0, 0, (int) w, getMeasuredHeight(), mPaintFill);
    }
}
