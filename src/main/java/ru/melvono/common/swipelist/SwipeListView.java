/*
 * Wraps a descendant ListView with id android.R.id.list and turns horizontal drags on its rows
 * into swipes. onInterceptTouchEvent records the down event and the row under it, and takes over
 * the gesture once the horizontal drag passes four touch slops. onTouchEvent then scrolls that row
 * with the finger, layers the handler's drawable for the drag direction over the row's background
 * past a threshold, and on release restores the row and reports the swipe to the handler. The row,
 * its saved background and padding, and the current swipe type live in fields shared across these
 * calls; setHandler must be called before a swipe layer is shown.
 */
package ru.melvono.common.swipelist;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SwipeListView extends LinearLayout {

    /**
     * Filled lazily by getList on first use.
     */
    private ListView list;

    /**
     * Row under the down event, or null when the touch missed every visible row.
     */
    private ViewGroup currentChildView;

    /**
     * The row's own background and padding, captured before a swipe layer goes on and used to
     * restore the row afterwards.
     */
    private Drawable childBackgroundDrawable;
    private int savedPaddingTop;
    private int savedPaddingBottom;
    private int savedPaddingRight;
    private int savedPaddingLeft;
    private SwipeListHandler handler;
    /**
     * Swipe layer now shown on the row, null when none; a request for the same type does nothing.
     */
    private Swipe type;

    public void setHandler(SwipeListHandler handler) {
        this.handler = handler;
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    /**
     * Maps an adapter position to its on-screen child, returning null for rows scrolled off screen
     * or for INVALID_POSITION, since -1 minus the first visible position is negative.
     */
    private View getChildView(int wantedPosition) {
        ListView list = getList();
        int firstPosition = list.getFirstVisiblePosition(); // This is the same as child #0
        int wantedChild = wantedPosition - firstPosition;
        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        // So that means your view is child #2 in the ViewGroup:
        if (wantedChild < 0 || wantedChild >= list.getChildCount()) {
            return null;
        }
        return list.getChildAt(wantedChild);
    }

    /**
     * If the down point now maps to another row, e.g. after the list scrolled, the old row is
     * scrolled back and stripped of its layer before the new row gets the type; a null new row
     * stops further updates for this gesture.
     */
    private void updateCurrentChildView(Swipe type) {
        if (currentChildView != null) {
            ViewGroup newView = (ViewGroup) getChildView(getList().pointToPosition((int) downStart.getX(), (int) downStart.getY()));
            if (!currentChildView.equals(newView)) {
                setCurrentListViewDistance(0, currentChildView);
                updateCurrentChildView(null, currentChildView);
                currentChildView = newView;
                updateCurrentChildView(type, currentChildView);
            } else {
                updateCurrentChildView(type, currentChildView);
            }
        }
    }

    /**
     * Anchors a bitmap swipe drawable to the edge the drag uncovers: a left swipe shows it at the
     * right edge, a right swipe at the left; the drawable is changed in place and other drawable
     * kinds pass through unchanged.
     */
    private Drawable getSwipeDrawable(Drawable drawable, Swipe type) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmapDrawable.setGravity(type == Swipe.LEFT ? Gravity.RIGHT : Gravity.LEFT);
        }
        return drawable;
    }

    private void updateCurrentChildView(Swipe type, ViewGroup view) {
        // The type check means the layer is rebuilt only when the direction changes, not on every
        // move event.
        if (view != null && this.type != type) {
            Drawable background = view.getBackground();
            // A LayerDrawable background is treated as a swipe layer already installed, so the
            // saved background and padding are captured from the plain background and never
            // overwritten with a layer.
            if (!(background instanceof LayerDrawable)) {
                this.childBackgroundDrawable = background;
                this.savedPaddingTop = view.getPaddingTop();
                this.savedPaddingBottom = view.getPaddingBottom();
                this.savedPaddingRight = view.getPaddingRight();
                this.savedPaddingLeft = view.getPaddingLeft();
            }

            if (type == Swipe.LEFT) {
                view.setBackgroundDrawable(new LayerDrawable(new Drawable[]{childBackgroundDrawable, getSwipeDrawable(handler.getSwipeLeftDrawable(), type)}));
                // Padding is reapplied because setting a new background drawable can replace the
                // view's padding with the drawable's own.
                view.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight, savedPaddingBottom);
            } else if (type == Swipe.RIGHT) {
                view.setBackgroundDrawable(new LayerDrawable(new Drawable[]{childBackgroundDrawable, getSwipeDrawable(handler.getSwipeRightDrawable(), type)}));
                view.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight, savedPaddingBottom);
            } else {
                // With no saved background nothing is restored, though the type still becomes null
                // below.
                if (childBackgroundDrawable != null) {
                    view.setBackgroundDrawable(childBackgroundDrawable);
                    view.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight, savedPaddingBottom);
                }
            }
            this.type = type;
        }
    }

    /**
     * A copy made with MotionEvent.obtain, so it stays valid after the framework reuses the
     * original; row lookups and drag distances are all measured from it.
     */
    public MotionEvent downStart = null;

    /**
     * Re-resolves the row from the down point the same way as updateCurrentChildView, resetting
     * the old row when it changed.
     */
    private void setCurrentListViewDistance(int pos) {
        if (currentChildView != null) {
            ViewGroup newView = (ViewGroup) getChildView(getList().pointToPosition((int) downStart.getX(), (int) downStart.getY()));
            if (!currentChildView.equals(newView)) {
                setCurrentListViewDistance(0, currentChildView);
                updateCurrentChildView(null, currentChildView);
                currentChildView = newView;
                setCurrentListViewDistance(pos, currentChildView);
            } else {
                setCurrentListViewDistance(pos, currentChildView);
            }
        }
    }

    private void setCurrentListViewDistance(int pos, ViewGroup view) {
            if (view != null) {
                // A negative scroll shifts content along the drag: a drag of +50 pixels scrolls to
                // -50, moving the row's children 50 pixels to the right.
                currentChildView.scrollTo(-pos, 0);
            }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the list is hidden every event is intercepted; otherwise the result is false
        // unless a horizontal drag passes the slop.
        boolean res = true;
        ListView list = getList();
        if (list.getVisibility() == View.VISIBLE) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downStart = MotionEvent.obtain(ev);
                    // The row is fixed at touch-down; a point between rows or an off-screen
                    // position leaves currentChildView null.
                    currentChildView = (ViewGroup) getChildView(list.pointToPosition((int) downStart.getX(), (int) downStart.getY()));
                    break;
                case MotionEvent.ACTION_MOVE:
                    float d = ev.getX() - downStart.getX();
                    // Four times the slop, e.g. 32 pixels for a slop of 8 in either direction,
                    // claims the gesture so the following events go to onTouchEvent.
                    if (Math.abs(d) > ViewConfiguration.getTouchSlop() * 4) {
                        return true;
                    }
                    break;
            }
            res = false;
        }
        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = false;
        ListView list = getList();
        // When the list is hidden or no down has been recorded the event is just consumed;
        // otherwise the result stays false except while a swipe layer is shown.
        if (list.getVisibility() == View.VISIBLE && downStart != null) {
            // Threshold to show and commit a swipe: a third of the width, capped at 120 pixels,
            // e.g. 300 wide gives 100 and 480 wide gives 120.
            float dist = Math.min(120, getWidth() / 3);
            float d = ev.getX() - downStart.getX();

            // The row follows the finger on every event, including up and cancel, before the reset
            // below.
            setCurrentListViewDistance((int) d);
            boolean show = Math.abs(d) > dist;
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                // On release or cancel the row snaps back and drops its swipe layer; only a release
                // calls the handler, after that.
                setCurrentListViewDistance(0);
                updateCurrentChildView(null);
                if (show && ev.getAction() == MotionEvent.ACTION_UP) {
                    // Position and id come from the down point, not the release point, so the
                    // handler gets the row that was first touched.
                    int pos = list.pointToPosition((int) downStart.getX(), (int) downStart.getY());
                    long id = list.pointToRowId((int) downStart.getX(), (int) downStart.getY());
                    if (d > 0) {
                        handler.onSwipe(pos, id, Swipe.RIGHT);
                    } else {
                        handler.onSwipe(pos, id, Swipe.LEFT);
                    }
                }
            } else if (show) {
                // A positive distance is a rightward drag; past the threshold the matching layer
                // is shown and the event is consumed.
                if (d > 0) {
                    updateCurrentChildView(Swipe.RIGHT);
                } else {
                    updateCurrentChildView(Swipe.LEFT);
                }
                res = true;
            } else {
                // Dragging back inside the threshold removes the layer while the row keeps
                // following the finger.
                updateCurrentChildView(null);
            }
        } else res = true;

        return res;
    }

    private ListView getList() {
        if (this.list == null) {
            // A null result is not cached, so the lookup repeats on each call until a ListView
            // with that id is found.
            this.list = (ListView) findViewById(android.R.id.list);
        }
        return this.list;
    }
}
