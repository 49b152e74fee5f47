/*
 * View that draws one filled marker tracking a ViewFlow's horizontal scroll. The indicator's width
 * is split into one segment per adapter item, and the marker is centred where the flow's visible
 * centre falls. setViewFlow must be called before anything is drawn. onScrolled records the offset
 * and redraws.
 */
package ru.seldalin.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.valrazo.beta.R;

public class SimpleFlowIndicator extends View implements FlowIndicator {
    private int lineColor = Color.LTGRAY;

    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int scroll;

    private ViewFlow viewFlow;

    public SimpleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SimpleFlowIndicator);
        // Reads the first attribute of the SimpleFlowIndicator styleable as the marker colour,
        // defaulting to light grey.
        lineColor = ta.getColor(0, Color.LTGRAY);

        ta.recycle();

        init();
    }

    public SimpleFlowIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SimpleFlowIndicator);
        lineColor = ta.getColor(0, Color.LTGRAY);

        ta.recycle();

        init();
    }

    private void init() {
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(lineColor);
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        viewFlow = view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int flowMeasuredWidth = 0;
        if (viewFlow != null) {
            flowMeasuredWidth = viewFlow.getMeasuredWidth();
        }
        // A null viewFlow leaves the width at 0, so the check returns before getAdapter is called
        // on null.
        if (flowMeasuredWidth == 0 || viewFlow.getAdapter() == null) {
            return;
        }

        int count = viewFlow.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        double itemWidth = ((double) w) / count;
        double markerWidth = Math.max(itemWidth, 16);
        // The flow's centre is mapped into indicator coordinates, and the marker is at least 16 px
        // wide. For example, w=300 with 3 items gives itemWidth 100. With a flow width of 480 and
        // scroll 480, pos is 100*(480+240)/480 = 150, so the marker spans 100 to 200.
        double pos = (itemWidth * (scroll + flowMeasuredWidth / 2)) / flowMeasuredWidth;

        canvas.drawRect((int) (pos - markerWidth / 2), 0, (int) (pos + markerWidth / 2), h, mPaintFill);
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        // Only the horizontal offset is kept, since it is what positions the marker.
        scroll = h;
        invalidate();
    }

    @Override
    public void onSwitched(int position, View view) {
        invalidate();
    }
}
