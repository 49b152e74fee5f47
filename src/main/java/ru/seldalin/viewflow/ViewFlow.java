/*
 * A horizontally paging adapter view: each adapter position fills one full-width slot laid out at
 * position times width, and the content scrolls sideways between slots. Touch events go through
 * processTouchEvent, which drags the content and on release picks a target for snapToScreen; the
 * Scroller animates there, and computeScroll commits mNextScreen into mCurrentScreen and calls
 * postViewSwitched. postViewSwitched keeps only the current position and its two neighbours
 * attached, reusing views by their tagged item id or from the recycled pool, then notifies the
 * indicator and listener. SavedState carries the position and the selected widget's bundle across
 * restarts, and data changes re-locate the current item by id through FindTask.
 */
package ru.seldalin.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.melvono.common.content.AsyncAdapter;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.seldalin.AdapterViewTools;
import ru.valrazo.ValraZo;
import ru.valrazo.R;

public class ViewFlow extends AdapterView<ViewFlowAdapter> {
	private static final String TAG = "ViewFlow";
	/**
	 * Fling speed in pixels per second, as produced by computeCurrentVelocity(1000, ...), above
	 * which a release moves to the neighbouring screen instead of the nearest one.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private final DataSetObserver mDataSetObserver;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMaximumVelocity;
	private float mLastMotionX;
	private FlowIndicator mIndicator;
    /**
     * -1 means no selection (no adapter, adapter not ready, or position out of range); otherwise
     * an adapter index whose slot starts at mCurrentScreen * getWidth().
     */
    private volatile int mCurrentScreen;
    /**
     * Target of an in-flight snap, or -1 when none; computeScroll copies it into mCurrentScreen
     * only after the Scroller finishes.
     */
    private int mNextScreen = -1;
	private ViewFlowAdapter mAdapter;
	private ViewSwitchListener mViewSwitchListener;
	private View.OnTouchListener touchListener;
    private boolean active = true;
    private volatile int mTouchState = TOUCH_STATE_REST;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * Adapter id of the item last marked ACTIVE; the data-set observer uses it to find the same
     * item again after the data changes.
     */
    private Long mCurrentItemId;
    /**
     * Restored widget bundle and position, kept until makeAndAddView builds the current screen;
     * while both are still set, onSaveInstanceState saves them again, so an early second save
     * keeps them.
     */
    private Bundle savedState;
    private Integer savedScreen;
    /**
     * Children currently attached with an assigned position; after postViewSwitched these are at
     * most the current position and its two neighbours.
     */
    private final HashSet<View> loadedViews;
	/**
	 * Detached views that makeAndAddView can hand to the adapter as convertView; postViewSwitched
	 * empties this pool at its end.
	 */
	private final HashSet<View> recycled;
	{
		// On a data change with a current selection, the current item is looked up again by its id
		// so the selection follows it to its new index.
		mDataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
                if (Logs.enabled) {
                    Logs.d(TAG, "dataSet onChanged()");
                }
                if (mAdapter != null && mCurrentScreen != -1) {
                    findItem(mCurrentScreen, mCurrentItemId);
                }
			}
		};
	}

	/**
	 * When false, setAdapter ignores any remembered screen and selects position 0.
	 */
	public void setActive(boolean active) {
        this.active = active;
	}

    private boolean scrollingEnabled = true;

    /**
     * When false, touch handling falls back to the AdapterView defaults and the pages cannot be
     * dragged.
     */
    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
        Logs.d(TAG, "ViewFlow()");
		mScroller = new Scroller(getContext());
        // Capacity 3 fits the current page plus one neighbour on each side.
        loadedViews = new HashSet<View>(3);
        recycled = new HashSet<View>(3);
		init();
	}

	private void init() {
		// One tracker is obtained here; processTouchEvent replaces it after each completed drag so
		// the next drag's velocity starts empty.
		mVelocityTracker = VelocityTracker.obtain();
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

    @Override
    protected Parcelable onSaveInstanceState() {
        View sel = getSelectedView();
        Bundle b = new Bundle();
        // The selected page, if it is a SavingStateWidget, writes its own state into the bundle
        // stored alongside the position.
        if (sel instanceof SavingStateWidget) {
            ((SavingStateWidget) sel).saveFlowState(b);
        }
        final SavedState state;
        // Restored state not yet applied to a page is saved again unchanged, so saving before the
        // pages load keeps it.
        if (savedState != null && savedScreen != null) {
            state = new SavedState(super.onSaveInstanceState(), savedScreen, savedState);
        } else {
            state = new SavedState(super.onSaveInstanceState(),
                    AdapterViewTools.getDataPos(mAdapter, mCurrentScreen), b);
        }
        if (Logs.enabled) {
            Logs.d(TAG, "onSaveInstanceState state=" + state);
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (Logs.enabled) {
            Logs.d(TAG, "onRestoreInstanceState " + state);
        }
        // Only SavedState is restored; with an adapter already set the position is selected now,
        // otherwise setAdapter picks up savedScreen later.
        if (state instanceof SavedState) {
            final SavedState s = (SavedState)state;
            super.onRestoreInstanceState(s.getSuperState());
            savedState = s.state;
            savedScreen = s.position;
            if (mAdapter != null) {
                AdapterViewTools.selectOnLoad(this, s.position);
            }
        }
    }

    /**
	 * Set the touch slop
	 * 
	 * @param touchSlop
	 */
	public void setTouchSlop(int touchSlop){
		mTouchSlop = touchSlop;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        if (Logs.enabled) {
			Logs.d(TAG, "ViewFlow.onSizeChanged. webViewWidth=" + w);
		}
		// The scroll offset is position times width, so a width change must realign the content to
		// the current screen.
		scrollToPosition();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured only when both specs are EXACTLY (or in the layout editor); each
		// child gets the pager's own specs, so one page fills the whole view.
		if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY && !isInEditMode()) {
            return;
        }
		if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY && !isInEditMode()) {
            return;
        }
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each loaded page sits at position * its width; for example width 480 and position 2 give
        // left 960 and right 1440. Pooled views are not laid out.
        for (View child : loadedViews) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(lp.position * childWidth, 0, (lp.position + 1) * childWidth, child.getMeasuredHeight());
            }
		}
	}

    public boolean isScrolling() {
        return mTouchState == TOUCH_STATE_SCROLLING;
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a snap animation runs, every event is intercepted, so children receive nothing and
        // onTouchEvent consumes the rest. The optional touch listener sees every event, but its
        // result is not used.
        if (!mScroller.isFinished()) {
            return true;
        }
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return scrollingEnabled ? processTouchEvent(ev, false) : super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
        if (!mScroller.isFinished()) {
            return true;
        }
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return scrollingEnabled ? processTouchEvent(ev, true) : super.onTouchEvent(ev);
	}

    /**
     * def is returned unless a drag starts: intercept passes false so children keep events until
     * movement exceeds the slop, onTouchEvent passes true. With no children or with several
     * pointers nothing is handled.
     */
    private boolean processTouchEvent(MotionEvent ev, boolean def) {
        if (getChildCount() == 0) {
			return false;
		}
		if (ev.getPointerCount() > 1) {
			return false;
		}

		mVelocityTracker.addMovement(ev);
		final int action = ev.getAction();
        final float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
            // A running animation is stopped where it stands, and the new gesture is measured from
            // this x.
            if (!mScroller.isFinished()){
                mScroller.abortAnimation();
            }
            mLastMotionX = x;
            mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
            break;
		case MotionEvent.ACTION_MOVE:
            // If the selected page scrolls by itself and has not reached its edge in the drag
            // direction, the anchor follows the finger and the distance is zeroed, so the pager
            // only starts dragging once the page is at that edge.
            int xDiff = (int) Math.abs(x - mLastMotionX);
            final View selected = getSelectedView();
            if (selected instanceof ScrollableWidget) {
                ScrollableWidget w = (ScrollableWidget) selected;
                if (x < mLastMotionX) {
                    final boolean right = w.isRight();
                    if (!right) {
                        mLastMotionX = x;
                        xDiff = 0;
                    }
                }  else {
                    final boolean left = w.isLeft();
                    if (!left) {
                        mLastMotionX = x;
                        xDiff = 0;
                    }
                }
            }
            // Once the slop is exceeded the state stays SCROLLING until UP or CANCEL.
            boolean xMoved = xDiff > mTouchSlop;
            if (xMoved) {
                mTouchState = TOUCH_STATE_SCROLLING;
            }
            if (mTouchState == TOUCH_STATE_SCROLLING) {
                // deltaX is positive when the finger moves left. The scroll is clamped between 0
                // and the last slot's start; for example width 480, three items and scrollX 900
                // with deltaX 100 scroll only 960 - 900 = 60.
                final int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                final int scrollX = getScrollX();
                if (deltaX < 0) {
                    scrollBy(Math.max(-scrollX, deltaX), 0);
                } else if (deltaX > 0) {
                    scrollBy(Math.min(deltaX, getWidth() * (mAdapter.getCount() - 1) - scrollX), 0);
                }
                // Returning true makes onInterceptTouchEvent take the gesture from the children.
                def = true;
            }
            break;
		case MotionEvent.ACTION_UP:
            if (mTouchState == TOUCH_STATE_SCROLLING) {
			    final VelocityTracker velocityTracker = mVelocityTracker;
                // Velocity in pixels per second, capped at the system's maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int velocityX = (int) velocityTracker.getXVelocity();
                // A fast rightward fling goes to the previous screen and a fast leftward one to
                // the next, only if that neighbour exists. Dividing by 600 gives the speed passed
                // to snapToScreen in pixels per millisecond; for example 3000 px/s gives 5, so a
                // 480 px move takes 96 ms.
                if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    snapToScreen(mCurrentScreen - 1, (Math.abs(velocityX) / 600));
                } else if (velocityX < -SNAP_VELOCITY &&
                        mCurrentScreen < mAdapter.getCount() - 1) {
					snapToScreen(mCurrentScreen + 1, (Math.abs(velocityX) / 600));
                } else {
                    // Slow releases, or flings toward a missing neighbour, settle on whichever
                    // screen covers the viewport centre.
                    snapToDestination();
                }
				mVelocityTracker.recycle();
				mVelocityTracker = VelocityTracker.obtain();
			}
            mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
            mTouchState = TOUCH_STATE_REST;
			break;
		}
		return def;
    }

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		// The indicator gets the raw scroll; each ViewFlowWidget is told whether any part of it
		// overlaps the viewport. With width 480 and scrollX 240, pages at left 0 and 480 overlap,
		// while one at 960 does not because 960 is not below 720.
		if (mIndicator != null) {
			mIndicator.onScrolled(h, v, oldh, oldv);
        }
        for (View loadedView : loadedViews) {
            if (!(loadedView instanceof ViewFlowWidget)) {
                continue;
            }
            final int left = loadedView.getLeft();
            final int scrollX = getScrollX();
            final int width = getWidth();
            // The pager width stands in for the child width here, matching the full-width slots
            // set in onLayout.
            final boolean toSet = left < (scrollX + width) && (left + width) > scrollX;
            ViewFlowWidget vfw = (ViewFlowWidget) loadedView;
            if (vfw.isVisible() != toSet) {
                vfw.setVisible(toSet);
            }
        }
    }

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest screen: with width 480, scrollX 700 gives (700 + 240) / 480 = 1
		// and scrollX 730 gives 970 / 480 = 2.
		final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		snapToScreen(whichScreen, 0);
	}

	private void snapToScreen(int whichScreen, double velocity) {
        // A snap is ignored while another is still animating.
        if (!mScroller.isFinished()) {
            return;
        }
		mNextScreen = Math.max(0, whichScreen);
		int newX = mNextScreen * getWidth();
		int delta = newX - getScrollX();
		// With velocity 0 the duration in milliseconds equals the distance in pixels; otherwise it
		// is distance divided by velocity in pixels per millisecond.
		int time = Math.abs(delta);
		if (velocity != 0) {
			time = (int) (Math.abs(delta) / velocity);
		}
        // With zero width nothing is animated, but mNextScreen is already set, so a later
        // computeScroll still commits the target.
        if (getWidth() == 0) {
            return;
        }
		mScroller.startScroll(getScrollX(), 0, delta, 0, time);
		// The redraw calls computeScroll, which drives the animation frame by frame.
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame while the Scroller runs, the offset is applied and another frame is
		// requested; once it finishes, a pending target is committed once and the pages are
		// rebuilt. Nothing happens with an empty or missing adapter.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != -1) {
			mCurrentScreen = Math.max(0, mNextScreen);
            mNextScreen = -1;
			postViewSwitched(false);
		}
	}

	/**
	 * Set some listener for event when View Switched
	 * 
	 * @param l
	 */
	public void setOnViewSwitchListener(ViewSwitchListener l) {
		mViewSwitchListener = l;
	}

	@Override
	public ViewFlowAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * The page is marked DETACHED, which notifies the adapter. A SavingStateWidget recycled 50 or
	 * more times is destroyed and removed instead of pooled. Exceptions from detaching are
	 * swallowed.
	 */
	private void recycleView(View view) {
		final LayoutParams lp = (LayoutParams) view.getLayoutParams();
        if (Logs.enabled) {
            Logs.d(TAG, "recycleView( pos = " + lp.position + " )");
        }
        changeViewState(view, lp, ViewState.DETACHED);
        boolean recycle = true;
        if (view instanceof SavingStateWidget) {
            recycle = ((SavingStateWidget) view).getRecycleCount() < 50;
            ((SavingStateWidget) view).onRecycle();
            if (!recycle) {
                ((SavingStateWidget) view).onDestroy();
            }
        }
        if (recycle) {
            recycled.add(view);
        }
        loadedViews.remove(view);
        try {
            // A pooled view is only detached here. Views left in the pool are removed at the end of
            // postViewSwitched.
            detachViewFromParent(view);
            if (!recycle) {
                removeDetachedView(view, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an arbitrary pooled view (HashSet order), or null when the pool is empty so the
     * adapter creates a new view.
     */
    private View getRecycled() {
        View view = null;
        if (recycled.size() > 0) {
            view = recycled.iterator().next();
			recycled.remove(view);
		}
        return view;
    }

    @Override
	public void setAdapter(ViewFlowAdapter adapter) {
        if (Logs.enabled) {
            Logs.d(TAG, "setAdapter() invoked");
        }
        if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
            savedScreen = mCurrentScreen;
        }
        mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
            ArrayList<View> views = new ArrayList<View>(loadedViews);
            for (View child : views) {
                recycleView(child);
            }
            if (savedScreen != null && active) {
                AdapterViewTools.selectOnLoad(this, savedScreen);
            } else {
                setSelection(0);
            }
        }
	}

    /**
     * Linear search of loaded pages by layout position; returns null for any position outside the
     * current page and its neighbours.
     */
    public View getActiveView(final int pos) {
        View view = null;
        for (View v : loadedViews) {
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            if (lp.position == pos) {
                view = v;
                break;
            }
        }
        return view;
    }

    @Override
	public View getSelectedView() {
		return mCurrentScreen == -1 ? null : getActiveView(mCurrentScreen);
	}

	/**
	 * Set framework flow indicator to ViewFlow
	 * 
	 * @param flowIndicator
	 */
	public void setFlowIndicator(FlowIndicator flowIndicator) {
		// The indicator is linked back to this pager immediately, so it must be non-null.
		mIndicator = flowIndicator;
		mIndicator.setViewFlow(this);
	}
	
	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}
	
	/**
	 * Stops any animation and jumps to the current slot unless the user is dragging; if already
	 * there, it only redraws. With zero width nothing moves, and onSizeChanged realigns later.
	 * Afterwards only the widget at the current position is marked visible.
	 */
	public void scrollToPosition() {
		if (mCurrentScreen == -1 || mAdapter == null || mCurrentScreen >= mAdapter.getCount()) {
            return;
        }
        mScroller.forceFinished(true);
        final int width = getWidth();
        if (width == 0) {
            return;
        }
        final int newX = mCurrentScreen * width;
        if (getScrollX() == newX) {
            invalidate();
        } else if (!isScrolling()) {
            scrollTo(newX, 0);
        }
        for (View loadedView : loadedViews) {
            if (!(loadedView instanceof ViewFlowWidget)) {
                continue;
            }
            LayoutParams lp = (LayoutParams) loadedView.getLayoutParams();
            final boolean toSet = lp.position == mCurrentScreen;
            ViewFlowWidget vfw = (ViewFlowWidget) loadedView;
            if (vfw.isVisible() != toSet) {
                vfw.setVisible(toSet);
            }
        }
    }

	@Override
    public void setSelection(int position) {
		setSelection(position, false, false);
	}

	public void setSelection(int position, boolean scroll) {
        setSelection(position, false, scroll);
    }

	/**
	 * A not-ready AsyncAdapter or an out-of-range position clears the selection to -1 without
	 * rebuilding pages. With scroll the move is animated and committed later by computeScroll;
	 * otherwise it jumps at once and rebuilds with refreshAll passed on.
	 */
	public void setSelection(int position, boolean refreshAll, boolean scroll) {
        if (Logs.enabled) {
            Logs.d(TAG, "setSelection(" + position + ", " + refreshAll + ", " + scroll + ")");
        }
        if (mAdapter instanceof AsyncAdapter && !((AsyncAdapter)mAdapter).isReady()) {
            mCurrentScreen = -1;
		} else if (mAdapter == null || position >= mAdapter.getCount() || position < 0) {
			mCurrentScreen  = -1;
		} else if (scroll) {
            snapToScreen(position, 0);
        } else {
            // Pages are rebuilt even when the position is unchanged, so they reflect the adapter's
            // current data.
            if (mCurrentScreen != position) {
                mCurrentScreen = position;
                scrollToPosition();
            }
			postViewSwitched(refreshAll);
		}
	}

    /**
     * Without an id this is a plain selection; with one, the search runs in a FindTask, which must
     * be started on the UI thread.
     */
    public void findItem(int pos, Long itemId) {
        if (Logs.enabled) {
            Logs.d(TAG, "findItem(" + pos + ", " + itemId + ")");
        }
        if (itemId == null) {
            setSelection(pos);
        } else {
            ValraZo.checkUIThread();
            new FindTask(pos, itemId).execute();
        }
    }

    /**
     * The window is clamped to the data: current 0 with five items gives 0..1, current 4 gives
     * 3..4, and a single item gives 0..0. Pages whose item id is in the window are rebound in
     * place, the rest go to the pool, and gaps are filled from the pool.
     */
    private void postViewSwitched(boolean refresh) {
        if (Logs.enabled) {
            Logs.d(TAG, "postViewSwitched( pos = " + mCurrentScreen + " )");
        }
        boolean changed = false;
        Set<View> reusedViews = new HashSet<View>();
        Set<Integer> okViews = new HashSet<Integer>();

        final int start = Math.max(mCurrentScreen - 1, 0);
        final int end = Math.min(mCurrentScreen + 1, getCount() - 1);
        for (int i = start; i <= end; i++) {
            long id = mAdapter.getItemId(i);
            View reused = null;
            for (View loaded : loadedViews) {
                // setupChild stores the adapter item id under this tag, which is how a page is
                // matched to its item after the data shifts.
                Long itemId = (Long) loaded.getTag(R.id.id_title);
                if (itemId != null && id == itemId) {
                    reused = loaded;
                    break;
                }
            }
            if (reused != null) {
                LayoutParams lp = (LayoutParams)reused.getLayoutParams();
                // A matched page at a new index counts as a change, so listeners are notified even
                // when the selected index stays the same.
                if (lp.position != i) {
                    changed = true;
                }
                makeAndAddView(i, reused);
                reusedViews.add(reused);
                okViews.add(i);
            }
        }

        List<View> toRecycle = new ArrayList<View>(3);
        for (View loadedView : loadedViews) {
            if (reusedViews.contains(loadedView)) {
                continue;
            }
            toRecycle.add(loadedView);
        }

        for (View view : toRecycle) {
            recycleView(view);
        }

        for (int i = start; i <= end; i++) {
            if (okViews.contains(i)) {
                continue;
            }
            final View view = getRecycled();
            makeAndAddView(i, view);
        }

        // Listeners fire only when pages moved or the selected index differs from the last one
        // notified, so repeated rebuilds don't repeat notifications.
        if (changed || lastNotified != mCurrentScreen) {
            // notify flow listeners
            View current = null;
            for (View view : loadedViews) {
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                if (lp.position == mCurrentScreen) {
                    current = view;
                    changeViewState(view, lp, ViewState.ACTIVE);
                } else {
                    changeViewState(view, lp, ViewState.INACTIVE);
                }
            }

            if (mIndicator != null) {
                mIndicator.onSwitched(mCurrentScreen, current);
            }
            if (mViewSwitchListener != null) {
                mViewSwitchListener.onSwitched(mCurrentScreen, current);
            }
            lastNotified = mCurrentScreen;
		}
        // Pooled views not reused in this pass, already detached in recycleView, are removed for
        // good, so the pool is empty between calls.
        for (View view : recycled) {
            Logs.d(TAG, "removeDetachedView() " + view);
            removeDetachedView(view, false);
        }
        recycled.clear();

        // Pages were added without a layout request, so one request here positions them all.
        requestLayout();
    }

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0);
	}
	
	private int lastNotified = -1;

	/**
	 * Ensures ViewFlow LayoutParams, records the slot and item id, and attaches the view if it is
	 * not a child; pooled views were detached, so they are added again. The state is ACTIVE only
	 * for the current position.
	 */
	private void setupChild(View child, int pos) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        LayoutParams lp = p instanceof LayoutParams ? (LayoutParams) p : null;
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
		lp.position = pos;
        child.setTag(R.id.id_title, mAdapter.getItemId(pos));
        child.setLayoutParams(lp);
        if (indexOfChild(child) == -1) {
            addViewInLayout(child, -1, lp, true);
        }
        changeViewState(child, lp, pos == mCurrentScreen ? ViewState.ACTIVE : ViewState.INACTIVE);
    }

    /**
     * The adapter hears about a state only when it changes. ACTIVE records the id of the item at
     * mCurrentScreen, not necessarily the child's own position.
     */
    private void changeViewState(View child, LayoutParams lp, ViewState state) {
        if (lp.state != state) {
            lp.state = state;
            if (state == ViewState.ACTIVE) {
                mCurrentItemId = mAdapter.getItemId(mCurrentScreen);
            }
            mAdapter.onChangeViewState(child, lp.state, lp.position);
        }
    }

    /**
	 * Make a ViewFlow view and add it to list view
	 * 
	 * @param position item position
	 * @param convertView convertView to attempt re-using
	 */
	private void makeAndAddView(int position, View convertView) {
        if (Logs.enabled) {
            Logs.d(TAG, "makeAndAddView(" + position + ", convert=" + (convertView != null) + ");");
        }
        // The adapter binds the position, possibly into a reused or pooled view. Pending restored
        // state goes to the current page only once, and savedScreen is cleared so later saves use
        // live state.
        View view = mAdapter.getView(position, convertView, this);
        if (position == mCurrentScreen) {
            if (savedState != null && view instanceof SavingStateWidget) {
                ((SavingStateWidget) view).restoreFlowState(savedState);
                savedState = null;
            }
            savedScreen = null;
        }
        loadedViews.add(view);
        setupChild(view, position);
    }

    /**
     * Searches outward from start, lower index first: with start 5 and eight items it tries 5, 5,
     * 4, 6, 3, 7, 2, 1, 0. Returns -1 when the id is absent or the adapter throws.
     */
    public int findItemPos(int start, long id) {
        Logs.d(TAG, "findItemPos start=" + start + "; itemId=" + id);
        int pos = -1;
        try {
            final int count = mAdapter.getCount();
            int diff = 0;
            while (start - diff >= 0 ||
                    start + diff < count) {
                boolean ok = false;
                if (start - diff >= 0) {
                    ok = true;
                    long pid = id(start - diff);
                    Logs.d(TAG, "findItemPos trying pos=" + (start - diff) + "; id=" + pid);
                    if (pid == id) {
                        pos = start - diff;
                        break;
                    }
                }
                if (start + diff < count) {
                    ok = true;
                    long pid = id(start + diff);
                    Logs.d(TAG, "findItemPos trying pos=" + (start + diff) + "; id=" + pid);
                    if (pid == id) {
                        pos = start + diff;
                        break;
                    }
                }
                if (!ok) {
                    break;
                }
                diff++;
            }
        } catch (Exception ignored) {
        }
        Logs.d(TAG, "findItemPos result=" + pos);
        return pos;
    }

    /**
     * Shorthand used by the search loop for the adapter's item id at a position.
     */
    private long id(int pos) {
        return mAdapter.getItemId(pos);
    }

    /**
     * Returns -1 when nothing is selected.
     */
    @Override
    public int getSelectedItemPosition() {
        return mCurrentScreen;
    }

    /**
	 * ViewFlow extends LayoutParams
	 */
	public class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Slot index used by onLayout for the horizontal offset and by lookups such as
		 * getActiveView.
		 */
		private int position;
        /**
         * Last state reported to the adapter; the copy constructor leaves it null, so the first
         * changeViewState always reports.
         */
        private ViewState state;

        public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			state = ViewState.DETACHED;
		}

		public LayoutParams(int w, int h) {
			super(w, h);
			state = ViewState.DETACHED;
		}

        public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

        @Override
        public String toString() {
            return "ViewFlow/LP: " + position + "; " + state;
        }
    }

    /**
     * Destroys every SavingStateWidget, loaded or pooled; the views stay in place.
     */
    public void onDestroy() {
        for (View loadedView : loadedViews) {
            if (loadedView instanceof SavingStateWidget) {
                SavingStateWidget ssw = (SavingStateWidget) loadedView;
                ssw.onDestroy();
            }
        }
        for (View view : recycled) {
            if (view instanceof SavingStateWidget) {
                SavingStateWidget ssw = (SavingStateWidget) view;
                ssw.onDestroy();
            }
        }
    }

    /**
     * Parcel layout is the superclass state, then position, then the widget bundle; both
     * constructors and writeToParcel must keep this order.
     */
    static class SavedState extends BaseSavedState {
        int position;
        Bundle state;

        public SavedState(Parcelable superState, int position, Bundle state) {
            super(superState);
            this.position = position;
            this.state = state;
        }

        @SuppressWarnings("WeakerAccess")
        public SavedState(Parcel source) {
            super(source);
            position = source.readInt();
            state = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeBundle(state);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        @Override
        public String toString() {
            return "State: position=" + position + "; state=" + state;
        }
    }

    /**
     * doInBackground returns -1 only without an adapter, falls back to position 0 when the id is
     * not found, and lets the adapter's findPosOnChanged adjust the result given the current
     * screen.
     */
    class FindTask extends ModernAsyncTask<Void,Void,Integer> {
        private final int startPos;
        private final Long itemId;

        public FindTask(int startPos, Long itemId) {
            this.startPos = startPos;
            this.itemId = itemId;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if (mAdapter == null) {
                return -1;
            }
            int pos;
            if (itemId == null) {
                pos = startPos;
            } else {
                pos = findItemPos(startPos, itemId);
            }
            if (pos == -1) {
                pos = 0;
            }
            if (Logs.enabled) {
                Logs.d("ModernAsyncTask", "FindTask found pos=" + pos);
            }
            return mAdapter.findPosOnChanged(pos, mCurrentScreen, ViewFlow.this);
        }

        @Override
        protected void onPostExecute(Integer pos) {
            super.onPostExecute(pos);
            // The result is applied without animation and with refreshAll set; -1 leaves the
            // selection as it is.
            if (pos != -1) {
                setSelection(pos, true, false);
            }
        }
    }
}
