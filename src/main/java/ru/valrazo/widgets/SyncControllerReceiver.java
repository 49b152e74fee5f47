/*
 * Broadcast receiver that toggles a full sync of an account from a widget click: it stops a
 * running full sync, or else starts one. Without a type extra the type is ALL, which syncs the
 * whole account with no stream. Any other type syncs just the stream built from accountId,
 * parentId and the unread flag.
 */
package ru.valrazo.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.StreamType;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.sync.newtasks.NewSyncTask;

/**
 * Sync controller that handle clicks on widget
 */
public final class SyncControllerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final long accountId = intent.getLongExtra("accountId", -1), parentId = intent.getLongExtra("parentId", -1);
        final String stype = intent.getStringExtra("type");
        final boolean unread = intent.getBooleanExtra("unread", true);
        final StreamType type = stype != null ? StreamType.valueOf(stype) : StreamType.ALL;

        // Sync state is keyed by account and FULL, so a running full sync of this account counts
        // whichever stream it covers.
        SyncItem item = new SyncItem(accountId, Sync.FULL);
        if (Sync.isSyncing(item)) {
            NewSyncTask.stopTask(item);
        } else if (type == StreamType.ALL) {
            new FullSyncTask(accountId, null).execute();
        } else {
            new FullSyncTask(accountId, new StreamInfo(accountId, parentId, type, unread)).execute();
        }
    }
}
