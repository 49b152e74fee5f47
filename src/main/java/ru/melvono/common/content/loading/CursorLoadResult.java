/*
 * Immutable holder that bundles a cursor with its row count and four flags: whether each end of
 * the data has been reached, and whether each end loads automatically. The constructor only copies
 * its arguments into final fields.
 */
package ru.melvono.common.content.loading;

import android.database.Cursor;

public class CursorLoadResult {

    public final Cursor cursor;
    public final int count;
    public final boolean endReached;
    public final boolean startReached;
    public final boolean endAutoLoad;
    public final boolean startAutoLoad;

    public CursorLoadResult(
            Cursor cursor,
            int count,
            boolean endReached,
            boolean startReached,
            boolean endAutoLoad,
            boolean startAutoLoad) {
        this.cursor = cursor;
        this.count = count;
        this.endReached = endReached;
        this.startReached = startReached;
        this.endAutoLoad = endAutoLoad;
        this.startAutoLoad = startAutoLoad;
    }
}
