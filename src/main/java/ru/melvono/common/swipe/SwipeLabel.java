/*
 * Builds a label strip from an arrow image, a text label and a second image in that order, each
 * with 10-pixel margins. The constructor's vertical flag chooses the layout: horizontal uses a
 * bold, vertically centered TextView, vertical uses a VerticalLabelView, and the label of the
 * other kind stays null. setText and setTextColor forward to whichever label exists, so callers
 * need not know the orientation. arrow and image are public so callers set their pictures
 * directly.
 */
package ru.melvono.common.swipe;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SwipeLabel extends LinearLayout {

    private final VerticalLabelView vLabel;
    private final TextView label;
    public final ImageView arrow;
    public final ImageView image;

    /**
     * After construction exactly one of label and vLabel is non-null, so checking label alone
     * picks the branch.
     */
    public final void setText(int resourceId) {
        if (label != null) {
            label.setText(resourceId);
        } else {
            vLabel.setText(resourceId);
        }
    }

    public final void setTextColor(int color) {
        if (label != null) {
            label.setTextColor(color);
        } else {
            vLabel.setTextColor(color);
        }
    }

    public SwipeLabel(Context context, boolean vertical) {
        super(context);

        if (!vertical) {
            setOrientation(HORIZONTAL);
            arrow = new ImageView(context);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            // Margins are raw pixels and are not scaled by screen density.
            arrowParams.setMargins(10, 10, 10, 10);
            arrowParams.weight = 0;
            addView(arrow, arrowParams);
            label = new TextView(context);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            // Weight 1 on the label against 0 on both images gives the label all spare width,
            // keeping the images at their content size at either end.
            labelParams.weight = 1;
            labelParams.setMargins(10, 10, 10, 10);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            addView(label, labelParams);
            image = new ImageView(context);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            imageParams.setMargins(10, 10, 10, 10);
            imageParams.weight = 0;
            addView(image, imageParams);
            // Left null so the text setters fall through to the plain TextView.
            vLabel = null;
        } else {
            // Vertical mode swaps the sizes: children fill the width and wrap their height, and
            // the label's weight now takes the spare height.
            setOrientation(VERTICAL);
            arrow = new ImageView(context);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowParams.setMargins(10, 10, 10, 10);
            arrowParams.weight = 0;
            addView(arrow, arrowParams);
            vLabel = new VerticalLabelView(context);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 1;
            labelParams.setMargins(10, 10, 10, 10);
            addView(vLabel, labelParams);
            image = new ImageView(context);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageParams.setMargins(10, 10, 10, 10);
            imageParams.weight = 0;
            addView(image, imageParams);
            // Left null so the text setters fall through to the vertical label.
            label = null;
        }
    }
}
