/*
 * Recomputes an account's statistics off the main thread when a broadcast arrives, then sends
 * calcEndIntent.
 */
package ru.valrazo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;

public final class UpdateStatsReceiver extends BroadcastReceiver {
    public void onReceive(final Context context, final Intent intent) {
        // A missing accountId becomes 0 and is passed on as it is.
        final long accountId = intent.getLongExtra("accountId", 0);
        // Kept for the broadcast in onPostExecute, which runs after onReceive has returned.
        final Context ctx = context.getApplicationContext();
        ValraZo.checkUIThread();
        new ModernAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ValraZo.getWriteDao().updateAllStatInfo(accountId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ctx.sendBroadcast(Intents.calcEndIntent);
            }
        }.execute();
    }
}
