/*
 * Keeps one stream's posts in a cursor that is queried off the UI thread and, when online, grows
 * at either end by starting a stream sync. A broadcast receiver registered in the constructor
 * reacts to four actions. List changes, status saves and CalcEnd re-run the query. Status changes
 * only rebind the rows. While the provider is deactivated these only mark it dirty, and activate
 * replays them once. loadStart and loadEnd raise a loading flag and start Sync.syncStream; only a
 * CalcEnd clears that flag, and only once Sync.isSyncing says that direction has stopped.
 * afterLoad swaps in the new cursor and compares row counts around an end load to detect the
 * stream's end. close unregisters the receiver and closes the cursor.
 */
package ru.valrazo.ui.posts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import ru.brisarex.MapTools;
import ru.melvono.common.content.AsyncContentProvider;
import ru.melvono.common.content.loading.CursorLoadResult;
import ru.melvono.common.content.loading.LoadingContentProvider;
import ru.melvono.common.lists.ContentDescriptor;
import ru.valrazo.data.Queries;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.data.dao.NewSyncDao;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

/**
 * Posts of one stream in one cursor. Offline both ends are reached; online the ends load through
 * a stream sync, and the placeholder row shows until the sync reports CalcEnd.
 */
public class SyncContentProvider extends AsyncContentProvider<Cursor, CursorLoadResult>
        implements LoadingContentProvider<Cursor> {

    private final Context ctx;
    private final StreamInfo info;
    private final boolean newToOld;
    private final boolean online;

    private Cursor cursor;
    private int count;
    /**
     * Both ends start as reached, so before the first afterLoad neither end reports that more can
     * be loaded.
     */
    private boolean endReached = true;
    private boolean startReached = true;
    private boolean endAutoLoad = false;
    private boolean startLoading = false;
    private boolean endLoading = false;
    private boolean deactivated = false;
    private boolean dirty = false;
    /**
     * Set once by close; afterLoad then discards late results, and a second close does nothing.
     */
    private boolean closed = false;
    /** Rows before the last load at the end; as many after it (endDone) means the stream has no more. */
    private int countBeforeEnd;
    /**
     * endDone is set by a CalcEnd that finishes an end load, and afterLoad consumes it on the next
     * reload; noMore is only ever ORed, so once true it stays true for the provider's life.
     */
    private boolean endDone = false;
    private boolean noMore = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ru.valrazo.beta.prefix.CalcEnd".equals(action)) {
                // Ends the loads started here whose sync has ended; every CalcEnd re-reads the rows,
                // since a sync started elsewhere (the online Refresh) may send no list change.
                final boolean start = startLoading && syncing(true), end = endLoading && syncing(false);
                // endDone is set only when this CalcEnd ends the end load while no start load is
                // pending.
                endDone = endLoading && !end && !startLoading;
                startLoading = start;
                endLoading = end;
            } else if (!"ru.valrazo.beta.prefix.PostListChange".equals(action)) {
                // Reached only for StatusesSave and PostStatusChange, which a subclass can silence
                // through refreshOnStatusRefresh.
                if (!refreshOnStatusRefresh())
                    return;
                // Rows read StatusCache when bound, so a rebind is enough.
                if ("ru.valrazo.beta.prefix.PostStatusChange".equals(action)) {
                    notifyListenersReady();
                    return;
                }
            }
            // While deactivated, broadcasts only set dirty, so several of them cost a single
            // refresh when activate runs.
            if (deactivated)
                dirty = true;
            else
                refresh();
        }
    };

    /**
     * The super constructor runs afterCreate before these fields are set, so afterCreate does
     * nothing and the first refresh runs here.
     */
    public SyncContentProvider(Context ctx, StreamInfo info, boolean newToOld, boolean online,
                               boolean refreshOnCreate) {
        this.ctx = ctx;
        this.info = info;
        this.newToOld = newToOld;
        this.online = online;
        final IntentFilter filter = new IntentFilter("ru.valrazo.beta.prefix.PostListChange");
        filter.addAction("ru.valrazo.beta.prefix.CalcEnd");
        filter.addAction("ru.valrazo.beta.prefix.StatusesSave");
        filter.addAction("ru.valrazo.beta.prefix.PostStatusChange");
        ctx.registerReceiver(receiver, filter);
        refresh();
        // Offline, loadStart would do nothing anyway; this only starts the first start-end sync.
        if (refreshOnCreate && online)
            loadStart();
    }

    @Override
    protected void afterCreate() {
    }

    /**
     * Subclasses return false to ignore status broadcasts and react only to list changes and
     * CalcEnd.
     */
    protected boolean refreshOnStatusRefresh() {
        return true;
    }

    /**
     * The uri is the post item uri extended by accountId, type name and id. An unread stream keeps
     * only rows with read_status below 2, and the order follows newToOld.
     */
    protected ContentDescriptor getDescriptor(StreamInfo info, boolean newToOld) {
        return new ContentDescriptor(ContentProvider.CONTENT_URI_POST_ITEM.buildUpon()
                .appendPath(Long.toString(info.accountId)).appendPath(info.type.name()).appendPath(Long.toString(info.id)).build(),
                ContentProvider.CONTENT_URI_POST_ITEM,
                Queries.PostQuery.PROJECTION,
                info.unread ? "read_status < 2" : null,
                null,
                NewSyncDao.getOrderByString(newToOld));
    }

    @Override
    protected CursorLoadResult loadInBackground() {
        final ContentDescriptor d = getDescriptor(info, newToOld);
        // The resolver may return null; the result then carries a count of 0.
        final Cursor c = ctx.getContentResolver().query(d.uri, d.projection, d.selection, d.selectionArgs, d.orderBy);
        // getCount runs the query here, on the worker thread.
        return new CursorLoadResult(c, c != null ? c.getCount() : 0, !online, true, online, false);
    }

    @Override
    protected void afterLoad(CursorLoadResult result) {
        // A load that finishes after close owns its cursor, so it closes it and leaves the fields
        // alone.
        if (closed) {
            if (result.cursor != null)
                result.cursor.close();
            return;
        }
        // Each loaded cursor is owned here; the previous one is closed when it is replaced.
        if (cursor != null)
            cursor.close();
        cursor = result.cursor;
        count = result.count;
        // Example: loadEnd saw 40 rows; CalcEnd sets endDone and the reload still has 40, so
        // noMore becomes true. Had it found 45, noMore would stay false. endDone is cleared so
        // that later reloads are not compared.
        noMore |= endDone && countBeforeEnd == count;
        endDone = false;
        // noMore overrides the loader's answer, so an exhausted online stream stops offering end
        // loads.
        endReached = result.endReached || noMore;
        startReached = result.startReached;
        endAutoLoad = result.endAutoLoad;
        // The loading flags stay set until CalcEnd, so a refresh during a sync keeps the
        // placeholder row.
    }

    @Override
    public Cursor get(int row) {
        // Null for a placeholder row or before the first load.
        return cursor != null && cursor.moveToPosition(row) ? cursor : null;
    }

    @Override
    public long getItemId(int row) {
        final Cursor c = get(row);
        // Reads column 0 of the post projection; -1 marks a row with no data.
        return c != null ? c.getLong(0) : -1;
    }

    @Override
    public int getCount() {
        // count was taken on the worker thread and is only meaningful while a cursor is held.
        return cursor != null ? count : 0;
    }

    @Override
    public boolean isStartLoading() {
        return startLoading;
    }

    @Override
    public boolean isEndLoading() {
        return endLoading;
    }

    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public boolean isEndAutoLoad() {
        return endAutoLoad;
    }

    @Override
    public boolean isStartReached() {
        return startReached;
    }

    /** Sync.syncStream runs one stream sync per account and start flag. */
    private boolean syncing(boolean start) {
        // A start sync and an end sync of the same account are checked separately through the
        // start flag in the item's map.
        return Sync.isSyncing(new SyncItem(info.accountId, Sync.STREAM, MapTools.asMap("start", (Object) start), null));
    }

    @Override
    public void loadStart() {
        // While a start load is pending, repeated calls start no second sync.
        if (online && !startLoading) {
            startLoading = true;
            // Listeners are told before the sync starts, so the placeholder row appears at once.
            notifyListenersReady();
            Sync.syncStream(info, newToOld, true);
        }
    }

    @Override
    public void loadEnd() {
        if (online && !endLoading) {
            endLoading = true;
            // Snapshot for afterLoad's comparison that decides noMore.
            countBeforeEnd = count;
            notifyListenersReady();
            Sync.syncStream(info, newToOld, false);
        }
    }

    @Override
    public void activate() {
        deactivated = false;
        // Replays at most one refresh, however many broadcasts arrived while deactivated.
        if (dirty) {
            dirty = false;
            refresh();
        }
    }

    @Override
    public void deactivate() {
        deactivated = true;
    }

    @Override
    public void close() {
        // Guarded because unregistering the same receiver twice throws IllegalArgumentException.
        if (!closed) {
            closed = true;
            ctx.unregisterReceiver(receiver);
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }
}
