/*
 * Downloads every post in a stream's server id list that is not yet stored, up to the account's
 * maxUnreadFetch. It first drops the caller's read ids from the list and appends its kept-unread
 * ids. It runs LoadReadStatusesTask on those ids and waits for it to finish. It then fetches
 * missing entries in batches of up to 50, broadcasting list, widget and calc-end changes after
 * each pass, and finally deletes old items.
 */
package ru.valrazo.sync.newtasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ProgressListener;
import ru.qualatix.api.Api;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.PostsContainer;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public final class SyncFullStreamTask extends NewSyncTask {
    private final Executor executor;
    private final StreamInfo stream;
    private final PostsContainer postsContainer;
    private final int priority;
    private final Set<String> readItems;
    private final Set<String> keptUnreadItems;

    public SyncFullStreamTask(Executor executor, long accountId, ProgressListener<SyncTaskProgress> syncTaskProgressProgressListener, StreamInfo stream, PostsContainer postsContainer, int priority, Set<String> readItems, Set<String> keptUnreadItems) {
        super(accountId, syncTaskProgressProgressListener, new SyncItem(accountId, Sync.FULL_STREAM));
        this.executor = executor;
        this.stream = stream;
        this.postsContainer = postsContainer;
        this.priority = priority;
        this.readItems = readItems;
        this.keptUnreadItems = keptUnreadItems;
    }

    @Override
    protected boolean isRoot(Exception e) {
        return false;
    }

    /**
     * Copies the result into a LinkedList so the caller can remove ids while iterating; at most
     * 10000 ids are requested.
     */
    public static List<String> getIds(Api api, String streamId, boolean unreadOnly) throws Exception {
        return new LinkedList<String>(api.getIds(streamId, 10000, true, unreadOnly, null, null));
    }

    @Override
    protected void doInBackground() throws Exception {
        String atomId = ValraZo.getNewSyncDao().getAtomId(stream);
        List<String> ids = getIds(getReader(), atomId, stream.unread);
        // Both sets must be non-null here, because removeAll and addAll reject null. Kept-unread
        // ids are appended even when the server did not list them.
        ids.removeAll(readItems);
        ids.addAll(keptUnreadItems);
        LoadReadStatusesTask unreadTask = new LoadReadStatusesTask(stream, ids, null);
        unreadTask.executeOnExecutor(executor);

        unreadTask.get();
        {
            AccountPreferences ap = AccountPreferencesActivity.getPreferences(accountId, ValraZo.getCtx());
            Set<String> existingPosts = ValraZo.getNewSyncDao().fetchPostIds(stream);
            int fetched = 0;
            // Every id taken from the list counts toward fetched, stored or not, and is removed
            // from the list. With maxUnreadFetch 120 and 200 unstored ids, the passes download 50,
            // 50 and 20. A limit of zero or below downloads nothing.
            while (ids.size() > 0 && ap.maxUnreadFetch > fetched) {
                ArrayList<String> current = new ArrayList<String>();
                Iterator<String> i = ids.iterator();
                while (i.hasNext()) {
                    String id = i.next();
                    // Checked before the id is consumed, so the id that would overflow the batch
                    // stays in the list for the next pass.
                    if (current.size() >= 50)
                        break;
                    if (!existingPosts.contains(id)) {
                        current.add(id);
                    }
                    ++fetched;
                    i.remove();
                    if (ap.maxUnreadFetch == fetched)
                        break;
                }
                // When every id taken is already stored, no request is made, but the broadcasts
                // below still fire.
                if (current.size() > 0) {
                    Logs.d("Sync", "downloading " + current.size() + " items");
                    List<Entry> items = getReader().getItems(current);
                    ValraZo.getNewSyncDao().insertEntries(items, stream, postsContainer.getNewIds());
                }
                ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
                ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
                ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
            }
        }
        AsyncTools.deleteOldItems0(accountId);
    }

    @Override
    protected int getPriority() {
        return this.priority;
    }
}
