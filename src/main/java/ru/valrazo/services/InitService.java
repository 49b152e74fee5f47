/*
 * Matches the auto-sync triggers to the accounts' preferences. onStart runs initAutoSync0 on a
 * background task and stops the service when it ends. initAutoSync0 scans every account and
 * decides whether the repeating timer alarm and the connectivity receiver are needed. It registers
 * or removes each one only when its static flag disagrees, so repeated starts do not stack
 * registrations.
 */
package ru.valrazo.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.ValraZo;
import ru.valrazo.data.Queries;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public final class InitService extends Service {
    /**
     * These flags last only as long as the process and record what this process has registered.
     */
    private static volatile boolean timerRegistered = false;
    private static volatile boolean connectionRegistered = false;
    /**
     * A single shared instance, so unregisterReceiver gets the same object that was registered.
     */
    private static final ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver();

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        ValraZo.checkUIThread();
        new ModernAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    initAutoSync0(ValraZo.getCtx());
                } catch (Exception ignored) {}
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopSelf();
            }
        }.execute();
    }

    private static void initAutoSync0(Context ctx) {
        Logs.d("Sync", "initAutoSync");
        // Seeds the Wi-Fi state before the receiver may be registered below, so an existing
        // connection is not taken for a new one.
        ConnectionChangeReceiver.init(ValraZo.getCtx());

        boolean registerTimers = false;
        boolean registerConnection = false;

        final Cursor c = ctx.getContentResolver().query(ContentProvider.CONTENT_URI_ACCOUNT, Queries.IdQuery.PROJECTION, null, null, null);
        try {
            while (c.moveToNext()) {
                final AccountPreferences prefs = AccountPreferencesActivity.getPreferences(c.getLong(0), ctx);
                // The timer is needed if any account auto-syncs with a nonzero interval; the
                // connection receiver needs only autoSyncWifiConnected on any account.
                if (prefs.autoSync && prefs.autoSyncTime != 0) {
                    registerTimers = true;
                }
                if (prefs.autoSyncWifiConnected) {
                    registerConnection = true;
                }
            }
        } finally {
            c.close();
        }

        Logs.d("Init", "timers: " + timerRegistered + "; need: " + registerTimers);
        final AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        // The intent is built the same way on each call, so cancel matches the alarm set earlier,
        // and a new setRepeating with an equal PendingIntent replaces the old alarm instead of
        // adding one.
        final PendingIntent timerBroadcast = PendingIntent.getBroadcast(ctx, 0, new Intent("ru.valrazo.beta.prefix.Timer"), 0);
        if (timerRegistered && !registerTimers) {
            am.cancel(timerBroadcast);
            timerRegistered = false;
        } else if (!timerRegistered && registerTimers) {
            // The first alarm fires at once.
            final long firstTime = SystemClock.elapsedRealtime();
            // check every five minutes
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 300000L, timerBroadcast);
            timerRegistered = true;
        }

        Logs.d("Init", "connection: " + connectionRegistered + "; need: " + registerConnection);
        if (connectionRegistered && !registerConnection) {
            ValraZo.getCtx().unregisterReceiver(connectionChangeReceiver);
            connectionRegistered = false;
        } else if (!connectionRegistered && registerConnection) {
            ValraZo.getCtx().registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            connectionRegistered = true;
        }
    }
}
