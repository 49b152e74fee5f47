/*
 * Builds or reuses the view that shows one content item at a row.
 */
package ru.melvono.common.content;

import android.content.Context;
import android.view.View;

public interface MyContentRenderer<ContentType> {
    public View getView(Context ctx, int row, ContentType data, View readyView, boolean inNeedOfInit);
}
