package ru.valrazo.sync.newtasks;

import android.content.Intent;

import java.util.Set;

import ru.brisarex.MapTools;
import ru.melvono.common.task.ProgressListener;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.StatusCache;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

/**
 * Marks the stream read on the server, then locally as already sent. crawl is an exclusive upper
 * bound; null means everything.
 */
public final class MarkAllAsReadTask extends NewSyncTask {
    private final StreamInfo stream;
    private final Long crawl;
    private final String intentAction;
    private Set<Long> ids;

    public MarkAllAsReadTask(long accountId, ProgressListener<SyncTaskProgress> l, StreamInfo stream, Long crawl, String intentAction) {
        super(accountId, l, new SyncItem(accountId, Sync.ALL_READ, null,
                MapTools.asMap("stream", (Object) stream, "crawl", (Object) crawl, "intentAction", (Object) intentAction)));
        this.stream = stream;
        this.crawl = crawl;
        this.intentAction = intentAction;
    }

    @Override
    protected void doInBackground() throws Exception {
        getReader().markAllAsRead(ValraZo.getNewSyncDao().getAtomId(stream), crawl);
        // Read status 3 keeps unread_local at unread_server, so the server's new counts come first.
        ValraZo.getNewSyncDao().updateUnreadCount(getReader().getUnreadCount(), loaded);
        ids = ValraZo.getWriteDao().markAllAsRead(stream, null, crawl, true);
    }

    @Override
    protected void onPostExecute(Exception result) {
        super.onPostExecute(result);
        if (result == null) {
            StatusCache.clearRead(ids);
            StatusCache.rebuildUnreadCount();
            ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
            ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
            ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
            if (intentAction != null)
                ValraZo.getCtx().sendBroadcast(new Intent(intentAction));
        }
    }

    @Override
    protected boolean isRoot(Exception result) {
        return true;
    }

    @Override
    protected int getPriority() {
        return 210;
    }
}
