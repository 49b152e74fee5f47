/*
 * Cursor-backed provider that loads once through AsyncContentProvider, with fixed flags: nothing
 * is ever loading, both ends count as reached, and nothing loads automatically. afterLoad replaces
 * the held cursor, closing the old one. When a notification Uri is given, it also watches the new
 * cursor, so a content change triggers refresh unless the provider is deactivated.
 */
package ru.melvono.common.content.loading;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import ru.melvono.common.content.AsyncContentProvider;

public abstract class SimpleCursorProvider
        extends AsyncContentProvider<Cursor, Cursor>
        implements LoadingContentProvider<Cursor> {

    protected final Context ctx;
    private Cursor cursor;

    protected SimpleCursorProvider(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected void afterLoad(Cursor cursor) {
        // The previous cursor is closed and stops being observed before the new one takes its
        // place, so only one cursor is held open and watched at a time.
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor.unregisterContentObserver(observer);
        }

        Uri notificationUri = getNotificationUri();
        // With a null Uri the cursor is kept but never observed, so later content changes cause no
        // refresh.
        if (cursor != null && notificationUri != null) {
            cursor.registerContentObserver(observer);
            cursor.setNotificationUri(ctx.getContentResolver(), notificationUri);
        }

        this.cursor = cursor;
    }

    @Override
    public boolean isStartLoading() {
        return false;
    }

    @Override
    public boolean isEndLoading() {
        return false;
    }

    @Override
    public boolean isEndReached() {
        return true;
    }

    @Override
    public boolean isEndAutoLoad() {
        return false;
    }

    @Override
    public boolean isStartReached() {
        return true;
    }

    @Override
    public void loadStart() {
    }

    @Override
    public void loadEnd() {
    }

    @Override
    public Cursor get(int pos) {
        if (cursor != null) {
            // Returns the shared cursor itself moved to pos, so the caller must read the row
            // before the next get moves it. A position the cursor cannot reach throws, and a null
            // result means no cursor is loaded.
            if (cursor.moveToPosition(pos)) {
                return cursor;
            } else {
                throw new RuntimeException("Can't move cursor to pos " + pos);
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor.unregisterContentObserver(observer);
            // Clearing the field makes getCount return 0 and get return null until the next load.
            cursor = null;
        }
    }

    private final Handler handler = new Handler();
    private final ContentObserver observer = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange) {
            // Changes that arrive while deactivated are dropped. activate makes up for them with
            // one refresh.
            if (!deactivated) {
                refresh();
            }
        }
    };

    private boolean deactivated = false;

    @Override
    public void deactivate() {
        deactivated = true;
    }

    @Override
    public void activate() {
        // Refreshes only after an actual deactivate, so a resume that was not preceded by a pause
        // does not trigger an extra load.
        if (deactivated) {
            deactivated = false;
            refresh();
        }
    }

    protected abstract Uri getNotificationUri();
}
