package ru.valrazo.ui.post;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.valrazo.beta.R;

public class TextImageButton extends LinearLayout implements View.OnLongClickListener {
	private ImageTextView img;
	protected TextView text;

	public TextImageButton(Context context) {
		super(context);
		init(null, 0);
	}

	public TextImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public TextImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Every constructor runs this; attrs is null only for the code-only constructor, which then
	 * skips the styled attributes.
	 */
	protected void init(AttributeSet attrs, int defStyle) {
		setLongClickable(true);
        setOnLongClickListener(this);

        setOrientation(VERTICAL);

		img = new ImageTextView(getContext());
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		// The image takes weight 1 and so absorbs spare height, while the caption keeps its
		// natural height.
		ip.weight = 1;
		addView(img, ip);

		text = new TextView(getContext());
		text.setMaxLines(1);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		tp.weight = 0;
		// A negative margin in raw pixels pulls the caption 3px up toward the image.
		tp.topMargin = -3;
		addView(text, tp);

		text.setGravity(Gravity.CENTER);
		setGravity(Gravity.CENTER);

		// Load attributes
		if (attrs != null) {
			final TypedArray a = getContext().obtainStyledAttributes(
					attrs, R.styleable.TextImageButton, defStyle, 0);

			// Styleable indices are 0 text, 1 image and 2 caption visibility; the defaults are a
			// visible caption and a transparent color resource.
			boolean textVisible = a.getBoolean(2, true);
			String textString = a.getString(0);
			int resId = a.getResourceId(1, ru.valrazo.R.color.transparent);
			// The values are already copied into locals, so the array can be recycled before they
			// are applied.
			a.recycle();

			setTextVisible(textVisible);
			setText(textString);
			setImageResource(resId);
		}
	}

	public void setTextVisible(boolean b) {
		text.setVisibility(b ? VISIBLE : GONE);
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	public void setText(int resId) {
		this.text.setText(resId);
	}

	public void setImageResource(int resId) {
		img.setImageResource(resId);
	}

	public void setImageDrawable(Drawable flip) {
		img.setImageDrawable(flip);
	}

	public void setTextColor(int textColor) {
		text.setTextColor(textColor);
	}

	public void setImageText(String s) {
		img.setText(s);
	}

	private boolean mChecked;

	private static final int[] CHECKED_STATE_SET = {
			android.R.attr.state_checked
	};

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so that merging the checked state fits in the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	/**
	 * @return true если состояние кнопки равно "нажато"
	 */
	public boolean isChecked() {
		return mChecked;
	}

	/**
	 * @param checked true нажато, false - не нажато
	 */
	public void setChecked(boolean checked) {
		// The drawable state is refreshed only on an actual change.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The caption is shown even when it is hidden with setTextVisible(false); returning true
		// consumes the long press.
		Toast.makeText(getContext(), text.getText(), Toast.LENGTH_SHORT).show();
		return true;
	}
}
