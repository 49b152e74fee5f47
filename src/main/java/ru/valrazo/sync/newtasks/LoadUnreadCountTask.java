package ru.valrazo.sync.newtasks;

import ru.melvono.common.task.ProgressListener;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

/**
 * Reloads the server's unread counts and the newest unread crawl.
 */
public final class LoadUnreadCountTask extends NewSyncTask {
    public static volatile boolean need;

    public LoadUnreadCountTask(long accountId, ProgressListener<SyncTaskProgress> l) {
        super(accountId, l, new SyncItem(accountId, Sync.UNREAD_COUNT));
    }

    @Override
    protected void doInBackground() throws Exception {
        ValraZo.getNewSyncDao().updateUnreadCount(getReader().getUnreadCount(), loaded);
        ValraZo.getWriteDao().updateAllStatInfo(accountId);
        ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
        ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
    }

    @Override
    protected boolean isRoot(Exception result) {
        return false;
    }

    @Override
    protected int getPriority() {
        return 101;
    }
}
