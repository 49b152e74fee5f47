/*
 * Applies the platform background attribute by reading its resource id at the given index; an
 * absent value yields 0, which clears the view's background.
 */
package ru.melvono.common.styles;

import android.content.res.TypedArray;
import android.view.View;

public class BackgroundProcessor extends AbstractAttrProcessor {

    public BackgroundProcessor() {
        super(android.R.attr.background);
    }

    @Override
    public void apply(View view, TypedArray ta, int pos) {
        view.setBackgroundResource(ta.getResourceId(pos, 0));
    }
}
