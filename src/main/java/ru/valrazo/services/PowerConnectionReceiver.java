/*
 * Starts a full sync for each account that allows it whenever this receiver gets a broadcast; the
 * intent's action is only logged. An account qualifies when it is not already full-syncing, has
 * autoSync and autoSyncChargeConnected on, and passes the minimum-interval check.
 */
package ru.valrazo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import ru.melvono.common.db.DBUnavailableException;
import ru.melvono.common.logs.Logs;
import ru.valrazo.ValraZo;
import ru.valrazo.data.Queries;
import ru.valrazo.data.dao.ReadDao;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public final class PowerConnectionReceiver extends BroadcastReceiver {
    public void onReceive(final Context context, final Intent intent) {
        Logs.d("PowerConnectionReceiver", "received intent " + intent);
        try {
            ValraZo.getReadDao().processAllAccounts(context, Queries.AccountQuery.PROJECTION, new ReadDao.CursorProcessor() {
                @Override
                public void process(Cursor c) {
                    final Account account = ReadDao.readAccount(c);
                    if (!Sync.isFullSyncing(account.id)) {
                        final AccountPreferences ap = AccountPreferencesActivity.getPreferences(account.id, context);

                        // minSyncTime minutes become ms (30 gives 1800000). The check against
                        // last_updated (column 3) matters only when doNotSyncTooOften is set.
                        final long interval = 60 * 1000L * ap.minSyncTime;
                        // With minSyncTime 30 and an update 10 minutes ago, diff is 600000, below
                        // 1800000, so the sync waits when doNotSyncTooOften is on.
                        final long diff = System.currentTimeMillis() - c.getLong(3);
                        if ((diff > interval || !ap.doNotSyncTooOften) && ap.autoSync && ap.autoSyncChargeConnected) {
                            new FullSyncTask(account.id, null).execute();
                        }
                    }
                }
            });
        } catch (DBUnavailableException ignored) {}
    }
}
