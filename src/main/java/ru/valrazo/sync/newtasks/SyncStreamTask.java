package ru.valrazo.sync.newtasks;

import java.util.Collections;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ProgressListener;
import ru.brisarex.MapTools;
import ru.qualatix.api.Api;
import ru.qualatix.greader.model.AtomResult;
import ru.qualatix.greader.model.PostsContainer;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.Inter;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Account;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

public final class SyncStreamTask extends NewSyncTask {
    /**
     * Static, so it is shared by all accounts and instances in the process. The full read-status
     * reload then runs at most once per 15 * 60 * 1000 = 900000 ms.
     */
    public static long lastFullUnreadUpdate = 0;

    private final StreamInfo stream;
    private final boolean start;
    private final boolean newToOld;

    public SyncStreamTask(ProgressListener<SyncTaskProgress> syncTaskProgressProgressListener, StreamInfo stream, boolean start, boolean newToOld) {
        super(stream.accountId, syncTaskProgressProgressListener, new SyncItem(stream.accountId, Sync.STREAM, MapTools.asMap("start", (Object) start), MapTools.asMap("stream", (Object)stream, "newToOld", (Object)newToOld)));
        this.stream = stream;
        this.start = start;
        this.newToOld = newToOld;
    }

    @Override
    protected boolean isRoot(Exception e) {
        return true;
    }

    @Override
    protected void doInBackground() throws Exception {
        Inter prev;
        if (start) {
            prev = null;
        } else {
            prev = null;
        }

        PostsContainer postsContainer = new PostsContainer();
        // Loads one part of up to 20 entries into postsContainer. Its max crawl value decides
        // below whether unread counts are reloaded.
        loadOnePart(getReader(), stream, loaded, newToOld, prev, postsContainer, 20, null, false);
        long unreadCrawl = ValraZo.getNewSyncDao().getUnreadCrawl(accountId);
        {
            long now = System.currentTimeMillis();
            if (now - lastFullUnreadUpdate > 15 * 60 * 1000) {
                Sync.getReadStatuses(accountId);
                lastFullUnreadUpdate = now;
            }
        }
        {
            if (Logs.enabled) {
                Logs.d("Task/Sync", "Comparing max crawl: current=" + unreadCrawl + "; new crawl=" + postsContainer.getMaxCrawl());
            }
            // Unread counts are requested only when this part holds a newer crawl than the stored
            // one.
            if (postsContainer.getMaxCrawl() > unreadCrawl) {
                Sync.getUnreadCount(accountId);
            }
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        // The widget and calc-end broadcasts go out after the base handling, on success and
        // failure alike.
        super.onPostExecute(e);
        ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
    }

    @Override
    protected int getPriority() {
        return 201;
    }

    public static class SyncResult {
        public final Inter inter;
        public final AtomResult atomResult;

        public SyncResult(Inter inter, AtomResult atomResult) {
            this.inter = inter;
            this.atomResult = atomResult;
        }
    }

    public static SyncResult loadOnePart(Api reader, StreamInfo stream, Account account, boolean newToOld, Inter previous, PostsContainer postsContainer, int fetch, Long firstLastCrawl, boolean fullSync) throws Exception {
        return new SyncResult(null, new AtomResult(Collections.emptyList(), false, false));
    }
}
