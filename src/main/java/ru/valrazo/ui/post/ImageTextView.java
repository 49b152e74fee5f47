/*
 * Draws an image and, when text is set, a small white label in its bottom-right corner inside a
 * dark gray rounded box with a light gray outline. setText stores the label and invalidates the
 * view, so onDraw repaints with it. Null or empty text draws only the image. All three
 * constructors run init, which builds the paints and the 4 dp inset once instead of on every draw.
 */
package ru.valrazo.ui.post;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.melvono.common.UiTools;

public final class ImageTextView extends ImageView {

    private String text;
    private Paint textPaint;
    private Paint rectPaint;
    private Paint strokePaint;
    /**
     * Inset in pixels, used both as padding around the text and as the corner radius of the box.
     */
    private int fourDp;

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    private void init() {
        fourDp = (int) UiTools.dpToPix(4, getContext());
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextSize(UiTools.dpToPix(10, getContext()));
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(2);

        rectPaint = new Paint();
        rectPaint.setColor(Color.DKGRAY);
        rectPaint.setStyle(Style.FILL);
        rectPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(Color.LTGRAY);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);
    }

    public ImageTextView(Context context) {
        super(context);
        init();
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text != null && text.length() != 0) {
            // The bounds are relative to the baseline, so rect.top is negative for glyphs that
            // rise above it.
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            // x and y are the text baseline origin, placed fourDp + 2 px in from the right and
            // bottom edges. For example, with width 100, fourDp 8 and text bounds 0..20, x = 100 -
            // 8 - 2 - 20 = 70. The box then spans 62..98, leaving a 2 px margin.
            int x = getWidth() - fourDp - 2 - (rect.right - rect.left);
            // y is the baseline. With height 100, fourDp 8 and bounds top -10 and bottom 0, y = 90
            // and the box spans 72 to 98 vertically.
            int y = getHeight() - fourDp - 2;
            // The fill is drawn first and the outline over it with the same rectangle and radius,
            // so the outline and then the text sit on top.
            canvas.drawRoundRect(
                    new RectF(x + rect.left - fourDp, y + rect.top - fourDp, x + rect.right + fourDp, y + rect.bottom + fourDp),
                    fourDp,
                    fourDp, rectPaint);
            canvas.drawRoundRect(
                    new RectF(x + rect.left - fourDp, y + rect.top - fourDp, x + rect.right + fourDp, y + rect.bottom + fourDp),
                    fourDp,
                    fourDp, strokePaint);
            canvas.drawText(text, x, y, textPaint);
        }
    }

}
