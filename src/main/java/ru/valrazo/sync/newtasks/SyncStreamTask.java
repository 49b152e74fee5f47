/*
 * Loads one part of a stream's posts, then decides whether read statuses and the unread count need
 * reloading. doInBackground picks the starting point: none when start is set, otherwise the saved
 * Inter or a fresh one. It then has loadOnePart fetch up to 20 unstored posts. Afterwards it
 * compares the highest crawl among them with the stored unread crawl. The static loadOnePart walks
 * the ids, downloads and inserts entries, and saves the new stop.
 */
package ru.valrazo.sync.newtasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ProgressListener;
import ru.brisarex.MapTools;
import ru.qualatix.api.Api;
import ru.qualatix.greader.model.AtomResult;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.PostsContainer;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.Inter;
import ru.valrazo.data.dao.NewSyncDao;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Account;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

public final class SyncStreamTask extends NewSyncTask {
    /**
     * Shared by all instances, so read statuses are fully reloaded at most once per 15 minutes
     * across every stream sync; the starting value 0 makes the first run reload.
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
            // Continues where the last part stopped; without a stored stop, after the last stored post.
            Inter stored = ValraZo.getReadDao().getInter(stream, newToOld);
            prev = stored != null ? stored : new Inter(stream, newToOld, null);
        }

        PostsContainer postsContainer = new PostsContainer();
        // The returned SyncResult is not used; afterwards only the container's max crawl is read.
        loadOnePart(getReader(), stream, loaded, newToOld, prev, postsContainer, 20, null, false);
        long unreadCrawl = ValraZo.getNewSyncDao().getUnreadCrawl(accountId);
        {
            long now = System.currentTimeMillis();
            // 15 * 60 * 1000 ms is 15 minutes: a run 10 minutes after the last reload skips it,
            // while one 16 minutes after reloads and resets the timestamp.
            if (now - lastFullUnreadUpdate > 15 * 60 * 1000) {
                Sync.getReadStatuses(accountId);
                lastFullUnreadUpdate = now;
            }
        }
        {
            if (Logs.enabled) {
                Logs.d("Task/Sync", "Comparing max crawl: current=" + unreadCrawl + "; new crawl=" + postsContainer.getMaxCrawl());
            }
            // Only a loaded post crawled later than the stored unread crawl starts the unread
            // count reload.
            if (postsContainer.getMaxCrawl() > unreadCrawl) {
                Sync.getUnreadCount(accountId);
            }
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        // The broadcasts run after the base handling, whether or not e is set.
        super.onPostExecute(e);
        ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
    }

    @Override
    protected int getPriority() {
        return 201;
    }

    /**
     * Pairs the stop marker to continue from with the loaded entries and whether more ids remain.
     */
    public static class SyncResult {
        public final Inter inter;
        public final AtomResult atomResult;

        public SyncResult(Inter inter, AtomResult atomResult) {
            this.inter = inter;
            this.atomResult = atomResult;
        }
    }

    /**
     * Downloads up to fetch posts of the stream that are not stored, walking the server's id list in
     * reading order. Without previous the walk covers the top fetch ids. With it, the walk starts
     * after previous.continuation (the last id walked before), or else after the last stored post in
     * the list, the id window grows until it holds enough posts, and the new stop is saved.
     */
    public static SyncResult loadOnePart(Api reader, StreamInfo stream, Account account, boolean newToOld, Inter previous, PostsContainer postsContainer, int fetch, Long firstLastCrawl, boolean fullSync) throws Exception {
        NewSyncDao dao = ValraZo.getNewSyncDao();
        Set<String> stored = dao.fetchPostIds(stream);
        String atomId = dao.getAtomId(stream);
        // Without previous, one window of fetch ids is enough; with it, the window must also cover
        // the stored posts before the stop. For example, 30 stored and fetch 20 start at 50,
        // capped at 10000.
        int n = previous == null ? fetch : Math.min(10000, stored.size() + fetch);
        List<String> ids;
        List<String> missing;
        int from, next;
        boolean more, grow;
        do {
            ids = reader.getIds(atomId, n, newToOld, stream.unread, firstLastCrawl, null);
            from = 0;
            if (previous != null) {
                // indexOf gives -1 when the saved id is no longer listed, which falls back to the
                // last stored id. When neither is found, stop stays -1 and the walk starts at 0.
                int stop = previous.continuation == null ? -1 : ids.indexOf(previous.continuation);
                for (int i = ids.size() - 1; stop == -1 && i >= 0; i--) {
                    if (stored.contains(ids.get(i)))
                        stop = i;
                }
                from = stop + 1;
            }
            missing = new ArrayList<String>();
            for (next = from; next < ids.size() && missing.size() < fetch; next++) {
                if (!stored.contains(ids.get(next)))
                    missing.add(ids.get(next));
            }
            // more is true when the walk stopped before the end or the server filled the whole
            // window, which may hide further ids.
            more = next < ids.size() || ids.size() == n;
            // Widening repeats the request: a window of 50 with only 5 missing after the stop
            // retries with 100, then 200. It stops once fetch is met, the server returns fewer
            // than n, or 10000 is reached. Without previous it never repeats.
            grow = previous != null && missing.size() < fetch && ids.size() == n && n < 10000;
            n = Math.min(10000, n * 2);
        } while (grow);
        // Skips the network call when nothing is missing; insertEntries still receives the empty
        // list.
        List<Entry> items = missing.isEmpty() ? Collections.<Entry>emptyList() : reader.getItems(missing);
        dao.insertEntries(items, stream, postsContainer.getNewIds());
        for (Entry e : items)
            postsContainer.updateMaxCrawl(e.crawl);
        Inter inter = previous;
        // The new stop is the last id walked, stored or not, so the next part resumes after it.
        // When nothing was walked, the old marker is returned and nothing is saved.
        if (previous != null && next > from) {
            inter = new Inter(stream, newToOld, ids.get(next - 1));
            ValraZo.getReadDao().saveInter(inter);
        }
        return new SyncResult(inter, new AtomResult(items, false, more));
    }
}
