/*
 * Pushes locally changed post statuses to the server, then refreshes the counts and loads that
 * depend on them. doInBackground starts SaveStatusTask batches on the shared executor for read,
 * unread, starred, unstarred and then every other status, and all of these run at once. It then
 * awaits them together before writing unread counts locally. Google ids of posts pushed as read or
 * kept unread are added to the caller's sets. Static need flags set elsewhere decide which
 * follow-up load tasks start once saving is done.
 */
package ru.valrazo.sync.newtasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.melvono.common.task.ProgressListener;
import ru.brisarex.MapTools;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.ChangeCountInfo;
import ru.valrazo.data.dao.NewSyncDao;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.StateChangeItem;
import ru.valrazo.model.StatusCache;
import ru.valrazo.model.StreamType;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

public final class SaveStatusesTask extends NewSyncTask {
    private final Executor executor;
    private final boolean updateServerCount;
    private final boolean root;
    /**
     * Receives the google ids of posts just pushed as read; when null, nothing is recorded.
     */
    private final Set<String> readItems;
    /**
     * Receives the google ids of posts just pushed as unread; when null, nothing is recorded.
     */
    private final Set<String> keptUnreadItems;

    public SaveStatusesTask(Executor executor, long accountId, ProgressListener<SyncTaskProgress> syncTaskProgressProgressListener, boolean updateServerCount, boolean root, Set<String> readItems, Set<String> keptUnreadItems) {
        super(accountId, syncTaskProgressProgressListener, new SyncItem(accountId, Sync.SAVE_STATUS, null, MapTools.asMap("updateServerCount", (Object) updateServerCount)));
        this.executor = executor;
        this.updateServerCount = updateServerCount;
        this.root = root;
        this.readItems = readItems;
        this.keptUnreadItems = keptUnreadItems;
    }

    /**
     * Groups consecutive posts that share a status and direction into one SaveStatusTask, so the
     * grouping follows the DAO's ordering: A+, A+, B-, A+ gives three tasks of 2, 1 and 1 posts.
     * Starred tag changes are skipped here because doInBackground sends starred through
     * updateStatus, and a skipped post does not break a run.
     */
    private Collection<? extends SaveStatusTask> updateAllOtherStatuses() {
        List<StateChangeItem> posts = ValraZo.getNewSyncDao().findPostsToSyncTags(accountId);
        List<EntryId> toUpdate = new ArrayList<EntryId>();
        boolean lastHasStatus = false;
        PostStatus lastStatus = null;
        List<SaveStatusTask> set = new ArrayList<SaveStatusTask>();
        for (StateChangeItem p : posts) {
            if (p.status.addStatusGoogleTag.equals(PostStatus.STARRED.addStatusGoogleTag))
                continue;
            // On the first post lastStatus is null, so this branch is entered, but toUpdate is
            // still empty and no task starts.
            if (!p.status.equals(lastStatus) || lastHasStatus != p.hasStatus) {
                if (toUpdate.size() > 0) {
                    SaveStatusTask task = new SaveStatusTask(accountId, null, lastStatus, lastHasStatus, toUpdate);
                    task.executeOnExecutor(executor);
                    set.add(task);
                    toUpdate.clear();
                }
            }
            toUpdate.add(p.id);
            lastHasStatus = p.hasStatus;
            lastStatus = p.status;
        }
        if (toUpdate.size() > 0) {
            SaveStatusTask task = new SaveStatusTask(accountId, null, lastStatus, lastHasStatus, toUpdate);
            task.executeOnExecutor(executor);
            set.add(task);
            toUpdate.clear();
        }
        return set;
    }

    /**
     * Takes the posts whose status needs pushing from the DAO, adds pending changes held in
     * StatusCache, sends them in batches and returns the started tasks without waiting for them.
     * info goes to the DAO, so both read passes can share one ChangeCountInfo.
     */
    private Set<SaveStatusTask> updateStatus(PostStatus status, boolean hasStatus, ChangeCountInfo info) throws Exception {
        NewSyncDao dao= ValraZo.getNewSyncDao();
        List<EntryId> all;
        all= dao.findPostsToSync(accountId, status, hasStatus, info);
        HashSet<SaveStatusTask> set = new HashSet<SaveStatusTask>();
        {
            Set<Long> postIds = new HashSet<Long>();
            // A cached change in the same direction adds its post, after checkIfAlreadyUpdated
            // filters it. A change in the opposite direction calls remove with an EntryId holding
            // only the post id, so what gets dropped rests on EntryId.equals.
            for (Long postId : StatusCache.map.keySet()) {
                Set<StatusCache.StatusChange> change = StatusCache.map.get(postId);
                for (StatusCache.StatusChange sc : change) {
                    if (sc.status.equals(status)) {
                        if (sc.hasStatus == hasStatus)
                            postIds.add(postId);
                        else
                            all.remove(new EntryId(postId, null, null));
                    }
                }
            }
            if (postIds.size() > 0) {
                postIds = ValraZo.getNewSyncDao().checkIfAlreadyUpdated(postIds, status, hasStatus);
                all.addAll(ValraZo.getNewSyncDao().getEntryIds(accountId, postIds));
            }
        }
        Set<String> googleIds = new HashSet<String>();
        {
            List<EntryId> postsToUpdate = new ArrayList<EntryId>(50);
            for (EntryId p : all) {
                postsToUpdate.add(p);
                googleIds.add(p.googleId);
                // The size check follows the add, so each full batch carries 51 posts: 120 posts
                // go out as 51, 51 and 18.
                if (postsToUpdate.size() > 50) {
                    SaveStatusTask task = new SaveStatusTask(accountId, null, status, hasStatus, postsToUpdate);
                    task.executeOnExecutor(executor);
                    set.add(task);
                    postsToUpdate.clear();
                }
            }
            if (postsToUpdate.size() > 0) {
                SaveStatusTask task = new SaveStatusTask(accountId, null, status, hasStatus, postsToUpdate);
                task.executeOnExecutor(executor);
                set.add(task);
            }
        }
        // Only READ passes record ids; starred results reach neither set.
        if (status == PostStatus.READ && hasStatus && readItems != null)
            readItems.addAll(googleIds);
        else if (status == PostStatus.READ && !hasStatus && keptUnreadItems != null)
            keptUnreadItems.addAll(googleIds);
        return set;
    }

    @Override
    protected boolean isRoot(Exception e) {
        return root;
    }

    @Override
    protected void doInBackground() throws Exception {
        Set<SaveStatusTask> tasks = new HashSet<SaveStatusTask>();
        Map<Long, Set<Long>> feedsByCats = ValraZo.getNewSyncDao().getFeedsByCats();
        {
            ChangeCountInfo infoRead = new ChangeCountInfo();
            tasks.addAll(updateStatus(PostStatus.READ, true, infoRead));
            tasks.addAll(updateStatus(PostStatus.READ, false, infoRead));
            tasks.addAll(updateStatus(PostStatus.STARRED, true, null));
            tasks.addAll(updateStatus(PostStatus.STARRED, false, null));
            tasks.addAll(updateAllOtherStatuses());
            // Waits for every batch. The first failure met, in HashSet order, is rethrown, which
            // skips the local unread count update and every follow-up task below, while other
            // batches may still be running.
            for (SaveStatusTask task : tasks) {
                Exception e = task.get();
                if (e != null)
                    throw e;
            }
            // infoRead, filled by both READ passes, is merged with the feed-to-category map before
            // the DAO writes unread counts.
            infoRead.mergeCatChanges(feedsByCats);
            ValraZo.getNewSyncDao().updateUnreadCountAfterSave(accountId, infoRead);
        }
        // Parsed as (updateServerCount && tasks.size() > 0) || need, so a pending need flag alone
        // also starts the reload.
        if (updateServerCount && tasks.size() > 0 || LoadUnreadCountTask.need) {
            if (Logs.enabled) Logs.d("Task/Sync", "LoadUnreadTask() from SaveStatuses");
            // Each flag is cleared before its task starts, so one request starts one task.
            LoadUnreadCountTask.need = false;
            new LoadUnreadCountTask(accountId, null).executeOnExecutor(executor);
        }
        if (LoadReadStatusesTask.need) {
            LoadReadStatusesTask.need = false;
            new LoadReadStatusesTask(new StreamInfo(accountId, 0, StreamType.ALL, true), null, null).executeOnExecutor(executor);
        }
        if (LoadSubscriptionsTask.need) {
            LoadSubscriptionsTask.need = false;
            // Runs on the shared thread pool, not on the executor passed in.
            new LoadSubscriptionsTask(accountId, new HashMap<>(), new HashMap<>(), null, true).executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (tasks.size() > 0) {
            ValraZo.getCtx().sendBroadcast(Intents.statusesSaveIntent);
        }
    }

    @Override
    protected int getPriority() {
        return 1;
    }
}
