/*
 * Queries run on AsyncQueryHandler's worker thread and come back on the handler's thread, where
 * onQueryComplete forwards them; the weak reference keeps the handler from holding its listener
 * alive.
 */
package ru.melvono.common.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * AsyncQueryHandler that hands finished queries to a listener, held weakly. A cursor that arrives
 * after the listener is gone is closed.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    private final WeakReference<AsyncQueryListener> listener;

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
        super(resolver);
        // Only this weak reference holds the listener, so the caller must keep its own strong
        // reference for results to arrive.
        this.listener = new WeakReference<>(listener);
    }

    public void startQuery(int token, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        // Passes a null cookie, so the listener receives null for it.
        startQuery(token, null, uri, projection, selection, selectionArgs, orderBy);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        final AsyncQueryListener l = listener.get();
        if (l != null) {
            l.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
