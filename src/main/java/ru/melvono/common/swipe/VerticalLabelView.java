/*
 * Measures and draws its text rotated, so width and height are swapped; setText requests both
 * layout and redraw because the size depends on the text, while setTextColor only redraws.
 */
package ru.melvono.common.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import ru.melvono.common.UiTools;

/**
 * A bold one-line label drawn rotated 90 degrees, reading bottom to top. Its measured width is the
 * text height and its height the text width.
 */
public class VerticalLabelView extends View {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public VerticalLabelView(Context context) {
        super(context);
        // 16 dp is converted to pixels once, at construction, using the context's density.
        paint.setTextSize(UiTools.dpToPix(16, context));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setText(int resId) {
        text = getContext().getString(resId);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private int textHeight() {
        // Full line height from the ascent, which is negative, to the descent, rounded up; this
        // becomes the width.
        return (int) Math.ceil(paint.descent() - paint.ascent());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize(textHeight() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) Math.ceil(paint.measureText(text)) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centred in the view; after rotating by -90 the baseline runs upwards and the ascent
        // points left.
        canvas.save();
        // x puts the baseline one ascent-depth to the right of the centred block's left edge; y is
        // the bottom of the centred run, since the text grows upwards from it. Example: with
        // height 100 and text width 60, the text runs from 80 up to 20.
        canvas.translate((getWidth() - textHeight()) / 2f - paint.ascent(), (getHeight() + paint.measureText(text)) / 2f);
        canvas.rotate(-90);
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }
}
