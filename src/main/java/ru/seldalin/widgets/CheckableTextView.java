/*
 * Holds two flags that add extra drawable states for text selectors, one from list choice mode and
 * one set by the app. Changing either flag triggers refreshDrawableState, which makes the view
 * rebuild its state through onCreateDrawableState.
 */
package ru.seldalin.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import ru.valrazo.R;

/**
 * A TextView with the checked state of a list choice and a read state, both exposed as drawable
 * states (state_checked, state_read) for selectors.
 */
public class CheckableTextView extends TextView implements Checkable {
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	private static final int[] READ_STATE_SET = {R.attr.state_read};

	private boolean checked;
	private boolean read;

	public CheckableTextView(Context context) {
		super(context);
	}

	public CheckableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for two extra slots, one per custom state. mergeDrawableStates fills the free tail
		// of the array and needs that room.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
		if (checked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		if (read) {
			mergeDrawableStates(drawableState, READ_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Drawable state is refreshed only on an actual change.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		// Goes through setChecked, so a toggle refreshes the drawable state in the same way.
		setChecked(!checked);
	}

	/**
	 * Same rule as setChecked: the drawable state is rebuilt only when the read flag actually
	 * changes.
	 */
	public void setRead(boolean read) {
		if (this.read != read) {
			this.read = read;
			refreshDrawableState();
		}
	}
}
