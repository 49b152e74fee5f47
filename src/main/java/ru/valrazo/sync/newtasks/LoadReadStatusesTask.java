package ru.valrazo.sync.newtasks;

import java.util.List;

import ru.melvono.common.task.ProgressListener;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

/**
 * Makes the stream's local read statuses match the server's unread list. unreadIds are used only
 * for an unread stream, since only then are they the unread set; otherwise the list is fetched.
 */
public final class LoadReadStatusesTask extends NewSyncTask {
    public static volatile boolean need;

    private final StreamInfo stream;
    private final List<String> unreadIds;

    public LoadReadStatusesTask(StreamInfo stream, List<String> unreadIds, ProgressListener<SyncTaskProgress> l) {
        super(stream.accountId, l, new SyncItem(stream.accountId, Sync.READ_STATUSES));
        this.stream = stream;
        this.unreadIds = unreadIds;
    }

    @Override
    protected void doInBackground() throws Exception {
        List<String> ids = unreadIds != null && stream.unread ? unreadIds
                : SyncFullStreamTask.getIds(getReader(), ValraZo.getNewSyncDao().getAtomId(stream), true);
        ValraZo.getNewSyncDao().updateAllUnread(stream, ids);
        ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
    }

    @Override
    protected boolean isRoot(Exception result) {
        return false;
    }

    @Override
    protected int getPriority() {
        return 202;
    }
}
