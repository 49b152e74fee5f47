/*
 * Rebuilds and runs a sync task from a retry broadcast whose "item" and "accountId" extras were
 * made by NewSyncTask's retry intent. It creates a task according to the SyncItem type, takes
 * constructor arguments from the item's extras (and from parameters for the stream "start" flag),
 * and runs it on the shared thread pool.
 */
package ru.valrazo.sync.newtasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.sync.SyncItem;

public final class RetryIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncItem item = (SyncItem) intent.getSerializableExtra("item");
        // Defaults to 0 when the extra is missing.
        long accountId = intent.getLongExtra("accountId", 0);
        // Types not listed in the switch are ignored.
        switch (item.type) {
            case FULL:
                new FullSyncTask(accountId,
                        (StreamInfo) item.extras.get("toSync"))
                        .executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case ALL_READ:
                new MarkAllAsReadTask(
                        accountId,
                        null,
                        (StreamInfo) item.extras.get("stream"),
                        (Long) item.extras.get("crawl"),
                        (String) item.extras.get("intentAction"))
                        .executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SUBSCRIPTIONS:
                // Retries with empty maps rather than any state from the failed run.
                new LoadSubscriptionsTask(accountId,
                        new HashMap<>(),
                        new HashMap<>(), null, true)
                        .executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case STREAM:
                // "start" comes from item.parameters, while the other values come from
                // item.extras.
                new SyncStreamTask(null,
                        (StreamInfo) item.extras.get("stream"),
                        (Boolean) item.parameters.get("start"),
                        (Boolean) item.extras.get("newToOld"))
                        .executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SAVE_STATUS:
                new SaveStatusesTask(
                        ModernAsyncTask.THREAD_POOL_EXECUTOR,
                        accountId,
                        null,
                        (Boolean) item.extras.get("updateServerCount"),
                        true,
                        null,
                        null).executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }
}
