/*
 * Each touch gesture goes through handle: ACTION_DOWN records the start point and the edges, each
 * MOVE tries start until a swipe begins, and UP or CANCEL either executes the action or ends.
 * onInterceptTouchEvent takes the gesture from the children once handle returns true, and
 * onTouchEvent serves gestures that no child took. Between start and end the descriptor is in move
 * mode and a SwipeLabel is attached.
 */
package ru.melvono.common.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the post pager and turns drags that start at an edge of the content into the
 * descriptor's actions: finger right at the left edge gives the left action, finger left at the
 * right edge the right action, finger down at the top the down action and finger up at the bottom
 * the up action. Past the sensitivity the gesture is taken from the children and a label shows
 * the action; releasing while still past it executes the action. Other gestures go to the
 * children.
 */
public class SwipeView extends FrameLayout {
    /**
     * Default threshold of 105 raw pixels, not scaled for density.
     */
    private int sensitivity = 105;
    private SwipeDescriptor descriptor;

    private float downX, downY;
    /**
     * Edges of the content when the finger went down.
     */
    private boolean left, right, top, bottom;
    /**
     * The swipe in progress, or null.
     */
    private SwipeAction action;
    private SwipeLabel label;
    /**
     * Axis and sign chosen in start; distance measures later moves along that axis only.
     */
    private boolean horizontal, positive;

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param px drag distance in raw pixels before a swipe starts
     */
    public void setSwipeSensitivity(int px) {
        sensitivity = px;
    }

    public void setDescriptor(SwipeDescriptor d) {
        descriptor = d;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handle(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handle(ev);
        // Keeps the rest of a gesture no child took.
        return descriptor != null;
    }

    /**
     * @return true while a swipe is in progress
     */
    private boolean handle(MotionEvent ev) {
        if (descriptor == null) return false;
        final float dx = ev.getX() - downX;
        final float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                end();
                downX = ev.getX();
                downY = ev.getY();
                left = descriptor.isLeft();
                right = descriptor.isRight();
                top = descriptor.isTop();
                bottom = descriptor.isBottom();
                // Returns false so the down event still reaches the children; the edges are fixed
                // here, so content moving during the drag does not change which actions are
                // offered.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (action == null) {
                    start(dx, dy);
                } else {
                    // Dragging back under the threshold dims the label, showing that a release now
                    // cancels.
                    label.setAlpha(distance(dx, dy) > sensitivity ? 1f : 0.4f);
                }
                return action != null;
            case MotionEvent.ACTION_UP:
                // The action executes only if the finger is still more than the threshold along
                // the chosen direction; a left-edge swipe dragged back to dx 80 is cancelled.
                if (action != null && distance(dx, dy) > sensitivity) {
                    final SwipeAction a = action;
                    end();
                    // end runs first, so read mode is restored and the label removed before the
                    // action runs.
                    a.execute();
                    return true;
                }
                // not far enough: cancelled
            case MotionEvent.ACTION_CANCEL:
                final boolean swiping = action != null;
                end();
                return swiping;
        }
        return action != null;
    }

    private float distance(float dx, float dy) {
        final float d = horizontal ? dx : dy;
        return positive ? d : -d;
    }

    private void start(float dx, float dy) {
        final boolean h = Math.abs(dx) > Math.abs(dy);
        final float d = h ? dx : dy;
        // Nothing starts until the dominant component exceeds the threshold: with 105, dx 120 and
        // dy 30 start a horizontal swipe, while dx 100 does not.
        if (Math.abs(d) <= sensitivity) return;
        final boolean p = d > 0;
        final SwipeAction a = h
                ? (p ? (left ? descriptor.getLeftAction() : null) : (right ? descriptor.getRightAction() : null))
                : (p ? (top ? descriptor.getDownAction() : null) : (bottom ? descriptor.getUpAction() : null));
        // With no action for that edge and direction, or one that cannot execute now, the gesture
        // stays with the children and start is tried again on the next move.
        if (a == null || !a.canExecute()) return;
        action = a;
        horizontal = h;
        positive = p;
        descriptor.enterMoveMode();
        label = new SwipeLabel(getContext(), h);
        label.image.setImageResource(a.getIconResource());
        label.setText(a.getLabelResource());
        label.setTextColor(descriptor.getTextColor());
        label.arrow.setImageResource(descriptor.getDownArrowResource());
        // The arrow points down; turn it to the direction of the drag.
        label.arrow.setRotation(h ? (p ? -90 : 90) : (p ? 0 : 180));
        // The label fills the side where the swipe began: a full-height strip for horizontal
        // swipes, a full-width strip for vertical ones.
        addView(label, new LayoutParams(h ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                h ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                h ? (p ? Gravity.LEFT : Gravity.RIGHT) : (p ? Gravity.TOP : Gravity.BOTTOM)));
    }

    private void end() {
        if (label != null) {
            removeView(label);
            label = null;
        }
        if (action != null) {
            action = null;
            descriptor.enterReadMode();
        }
    }
}
