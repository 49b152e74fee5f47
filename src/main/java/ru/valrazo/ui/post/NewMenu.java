package ru.valrazo.ui.post;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal button bar for the post screen.
 */
public abstract class NewMenu extends LinearLayout {

    protected final PostActivity activity;

    public NewMenu(PostActivity activity) {
        super(activity);
        this.activity = activity;
        this.setOrientation(LinearLayout.HORIZONTAL);
    }

    protected void addButton(View view) {
        // MATCH_PARENT makes buttons fill the height, and they share the width equally. BottomMenu
        // overrides this with a fixed height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight=1;
        addView(view, lp);
    }

}
