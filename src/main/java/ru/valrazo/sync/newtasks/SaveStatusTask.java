package ru.valrazo.sync.newtasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ProgressListener;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.ValraZo;

/**
 * Writes a read/starred-style status for a list of entries to the server through editTag, then
 * records in the local DAO that those ids are saved. It is not a root task and has no item, so it
 * reports no errors itself and sends no retry or syncing signals. It reports failure only through
 * its returned exception.
 */
public final class SaveStatusTask extends NewSyncTask {
    private final PostStatus status;
    private final boolean hasStatus;
    private final List<EntryId> posts;

    protected SaveStatusTask(long accountId, ProgressListener<SyncTaskProgress> progressListener, PostStatus status, boolean hasStatus, List<EntryId> posts) {
        super(accountId, progressListener, null);
        this.status = status;
        this.hasStatus = hasStatus;
        // Copies the list, so later changes to the caller's list do not affect this task.
        this.posts = new ArrayList<EntryId>(posts);
    }

    @Override
    protected boolean isRoot(Exception result) {
        return false;
    }

    @Override
    protected void doInBackground() throws Exception {
        String addGoogleTag = status.addStatusGoogleTag;
        String removeGoogleTag = status.removeStatusGoogleTag;
        // Clearing a status swaps the tags. The status's add tag is removed and its remove tag is
        // added.
        if (!hasStatus) {
            addGoogleTag = status.removeStatusGoogleTag;
            removeGoogleTag = status.addStatusGoogleTag;
        }
        Set<Long> postIds = new HashSet<Long>();
        if (Logs.enabled)
            Logs.d("Task/Sync", "updating state " + status + "=" + hasStatus + " for: " + posts);
        // An empty list makes no server call and no DAO update.
        if (posts.size() > 0)
            getReader().editTag(posts, addGoogleTag, removeGoogleTag);
        for (EntryId post : posts)
            postIds.add(post.id);
        if (Logs.enabled)
            Logs.d("Task/Sync", "SaveStatusTask status=" + status + " hasStatus=" + hasStatus + " ids=" + postIds);
        // Runs only after editTag returns, so a server failure leaves the local state unsaved.
        if (postIds.size() > 0)
            ValraZo.getNewSyncDao().markStateSaved(accountId, postIds, status, hasStatus);
    }

    @Override
    protected int getPriority() {
        return 2;
    }
}
