package ru.valrazo.sync.newtasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.melvono.common.task.ProgressListener;
import ru.qualatix.api.Api;
import ru.qualatix.greader.AtomHandler;
import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

/**
 * Reloads unread counts, categories, subscriptions and their ordering. feedMap and catMap receive
 * the stored feeds and categories by id.
 */
public final class LoadSubscriptionsTask extends NewSyncTask {
    private static final String STARRED = "state/com.google/starred";
    public static volatile boolean need;

    private final Map<String, Feed> feedMap;
    private final Map<String, Cat> catMap;
    private final boolean root;

    public LoadSubscriptionsTask(long accountId, Map<String, Feed> feedMap, Map<String, Cat> catMap, ProgressListener<SyncTaskProgress> l, boolean root) {
        super(accountId, l, new SyncItem(accountId, Sync.SUBSCRIPTIONS));
        this.feedMap = feedMap;
        this.catMap = catMap;
        this.root = root;
    }

    @Override
    protected void doInBackground() throws Exception {
        Api api = getReader();
        Map<String, Long> unread = api.getUnreadCount();
        SortInfo info = new SortInfo(new HashMap<String, String>(), new HashMap<String, Integer>());
        List<Cat> tags = new ArrayList<Cat>();
        boolean starred = false;
        for (String id : api.getTags(info)) {
            String catId = AtomHandler.getSimpleId(id);
            if (catId.startsWith("label/") || catId.startsWith("category/") || catId.startsWith("tag/")
                    || catId.equals(STARRED) || catId.equals("state/com.google/broadcast-friends")) {
                Long count = unread.get(catId);
                tags.add(new Cat(0, catId, catId.substring(catId.lastIndexOf('/') + 1), count == null ? 0 : count));
                starred |= catId.equals(STARRED);
            }
        }
        // Starred posts are linked to this category, so it must exist for every account type.
        if (!starred)
            tags.add(new Cat(0, STARRED, "starred", 0));
        List<Feed> feeds = api.getSubscriptions(info, unread);
        Map<String, String> ordering = api.getOrdering();
        ValraZo.getNewSyncDao().updateFeeds(accountId, feeds, feedMap, catMap, tags, info, ordering);
        ValraZo.getNewSyncDao().updateUnreadCount(unread, loaded);
        ValraZo.getWriteDao().updateAllStatInfo(accountId);
        ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
        ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
    }

    @Override
    protected boolean isRoot(Exception result) {
        return root;
    }

    @Override
    protected int getPriority() {
        return 100;
    }
}
