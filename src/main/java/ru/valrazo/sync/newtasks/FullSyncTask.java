package ru.valrazo.sync.newtasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.brisarex.MapTools;
import ru.melvono.common.WiFiTools;
import ru.melvono.common.logs.Logs;
import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.Feed;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.model.StreamType;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.newtasks.offline.LoadContentTask;
import ru.valrazo.sync.newtasks.offline.LoadEnclosuresTask;
import ru.valrazo.sync.newtasks.offline.LoadImagesTask;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

/**
 * Syncs one account, or only toSync when it is given: pushes local statuses, then loads
 * subscriptions and counts, then the stream, then offline content. Each step waits for the last.
 */
public final class FullSyncTask extends NotificationSyncTask {
    private final StreamInfo toSync;

    public FullSyncTask(long accountId, StreamInfo toSync) {
        super(accountId, new SyncItem(accountId, Sync.FULL, null, MapTools.asMap("toSync", (Object) toSync)));
        this.toSync = toSync;
        // Slot 0 stays unfinished until onPostExecute closes it, so the summary runs once, at the end.
        listener.onProgressUpdate(new SyncTaskProgress(-1.0, 0));
    }

    @Override
    protected void doInBackground() throws Exception {
        StreamInfo stream = toSync != null ? toSync : new StreamInfo(accountId, 0, StreamType.ALL, true);
        getReader().checkConnection();
        // Filled by the push, and read by the stream sync, so the push must come first.
        Set<String> read = new HashSet<String>(), kept = new HashSet<String>();
        run(new SaveStatusesTask(executor, accountId, listener, false, false, read, kept));
        run(new LoadSubscriptionsTask(accountId, new HashMap<String, Feed>(), new HashMap<String, Cat>(), listener, false));
        run(new SyncFullStreamTask(executor, accountId, listener, stream, postsContainer, 200, read, kept));
        ValraZo.getNewSyncDao().setLastUpdated(accountId);

        AccountPreferences ap = AccountPreferencesActivity.getPreferences(accountId, ValraZo.getCtx());
        if (!ap.loadContentWifiOnly || WiFiTools.isWifiConnected(ValraZo.getCtx())) {
            // Content before images: storing content resets the images status.
            loadOffline(new LoadContentTask(listener, ap, stream));
            loadOffline(new LoadImagesTask(stream, listener, ap));
            loadOffline(new LoadEnclosuresTask(stream, listener, ap));
        }
        ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
    }

    private void run(NewSyncTask task) throws Exception {
        task.executeOnExecutor(executor);
        checkAndThrow(task.get());
    }

    /**
     * A failed offline download does not fail the sync.
     */
    private void loadOffline(NewSyncTask task) throws Exception {
        task.executeOnExecutor(executor);
        Exception e = task.get();
        if (e != null && Logs.enabled)
            Logs.d("Task/Sync", "offline load failed: " + task.getClass().getSimpleName(), e);
    }
}
