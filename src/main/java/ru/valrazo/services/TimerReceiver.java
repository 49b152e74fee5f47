/*
 * Checks every account on each broadcast and starts a full sync for each one whose auto-sync
 * conditions all hold. The nested checks run in order: autoSync is on, and no full sync is
 * running. A nonzero autoSyncTime must have passed since the last update. The active network must
 * be connected, and Wi-Fi when autoSyncWifiOnly is set. The battery must be charging or full when
 * autoSyncChargeOnly is set.
 */
package ru.valrazo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import ru.melvono.common.logs.Logs;
import ru.valrazo.ValraZo;
import ru.valrazo.data.Queries;
import ru.valrazo.data.dao.ReadDao;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public final class TimerReceiver extends BroadcastReceiver {
    public void onReceive(final Context context, final Intent intent) {
        // Fetched once and shared by the checks for all accounts.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Logs.d(null, "AutoSyncService#onStart");
        try {
            ValraZo.getReadDao().processAllAccounts(context, Queries.AccountQuery.PROJECTION, new ReadDao.CursorProcessor() {
                @Override
                public void process(Cursor c) {
                    final Account account = ReadDao.readAccount(c);
                    final AccountPreferences ap = AccountPreferencesActivity.getPreferences(account.id, context);
                    final boolean autoSync = ap.autoSync;
                    if (autoSync) {
                        final boolean notRunning = !Sync.isFullSyncing(account.id);
                        if (Logs.enabled) {
                            Logs.d("TimerReceiver", "Checking if running: " + !notRunning + "; acc#" + account.id);
                        }
                        if (notRunning) {
                            if (ap.autoSyncTime != 0) {
                                final long interval = 60 * 1000L * ap.autoSyncTime;
                                // Column 3 holds the account's last update time. With autoSyncTime
                                // 60 the interval is 3600000, so an update 45 minutes ago
                                // (2700000) is too recent.
                                final long diff = System.currentTimeMillis() - c.getLong(3);
                                if (diff > interval) {
                                    final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                                    if (info != null && info.isConnected() && (!ap.autoSyncWifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI)) {
                                        if (ap.autoSyncChargeOnly) {
                                            final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                            // A null receiver registers nothing and returns the
                                            // current sticky battery intent.
                                            final Intent battery = ValraZo.getCtx().registerReceiver(null, ifilter);
                                            final int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                            // Any other status, or -1 when the extra is missing,
                                            // counts as not charging.
                                            final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                                                                    || status == BatteryManager.BATTERY_STATUS_FULL;
                                            // Returns from process for this account only, without
                                            // starting its sync.
                                            if (!isCharging) return;
                                        }
                                        new FullSyncTask(account.id, null).execute();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception ignored) {}
    }
}
