package ru.melvono.common.styles;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class StyleProcessor {

    private int[] attrs;

    private final List<AttrProcessor> processors;

    public StyleProcessor(AttrProcessor... processors) {
        int i = 0;
        // attrs[i] and processors[i] share index i, which becomes the pos passed to apply.
        attrs = new int[processors.length];
        for (AttrProcessor processor : processors) {
            this.attrs[i++] = processor.getAttrId();
        }

        this.processors = Arrays.asList(processors);
    }

    /**
     * Applies specified style to specified view
     *
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param view View to apply style to
     * @param style resource
     */
    public void applyStyle(Context context, View view, int style) {
        // obtainStyledAttributes expects attrs in ascending id order, so processors should be
        // given in that order.
        final TypedArray array = context.obtainStyledAttributes(style, attrs);

        int i = 0;
        for (AttrProcessor processor : processors) {
            processor.apply(view, array, i++);
        }

        // Recycled after every processor has run, so no processor may keep the array.
        array.recycle();
    }
}
