/*
 * Starts full syncs when Wi-Fi goes from disconnected to connected. init seeds the last known
 * Wi-Fi state. onReceive compares the current state with it, runs the per-account check on each
 * off-to-on change, then stores the current state.
 */
package ru.valrazo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import ru.melvono.common.WiFiTools;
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

public final class ConnectionChangeReceiver extends BroadcastReceiver {
    /**
     * This field is static, so every instance shares the last seen state; it stays false until
     * init runs.
     */
    private static boolean wifiConnected = false;

    public static void init(Context ctx) {
        wifiConnected = WiFiTools.isWifiConnected(ctx);
    }

    public void onReceive(final Context ctx, final Intent intent) {
        Logs.d("Connection", "received intent");
        final boolean newWifiConnected = WiFiTools.isWifiConnected(ctx);
        // Only the change from off to on counts, so repeated broadcasts while Wi-Fi stays up start
        // nothing.
        if (newWifiConnected && !wifiConnected) {
            try {
                ValraZo.getReadDao().processAllAccounts(ctx, Queries.AccountQuery.PROJECTION, new ReadDao.CursorProcessor() {
                    @Override
                    public void process(Cursor c) {
                        final Account account = ReadDao.readAccount(c);
                        if (!Sync.isFullSyncing(account.id)) {
                            final AccountPreferences ap = AccountPreferencesActivity.getPreferences(account.id, ctx);
                            // minSyncTime is in minutes (15 gives 900000 ms). It is compared with
                            // last_updated, column 3 of the account row.
                            final long interval = 60 * 1000L * ap.minSyncTime;
                            // With minSyncTime 15 and a last update 20 minutes ago, diff is
                            // 1200000, above 900000, so the sync may start.
                            final long diff = System.currentTimeMillis() - c.getLong(3);
                            if ((diff > interval || !ap.doNotSyncTooOften) && ap.autoSync && ap.autoSyncWifiConnected && !Sync.isFullSyncing(account.id)) {
                                new FullSyncTask(account.id, null).execute();
                            }
                        }
                    }
                });
            } catch (DBUnavailableException ignored) {}
        }
        wifiConnected = newWifiConnected;
    }
}
