/*
 * Recomputes the stored statistics for one account on a background thread, then broadcasts
 * calcEndIntent through the given context.
 */
package ru.valrazo.async;

import android.content.Context;

import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;

public final class RefreshCalculatedFieldsTask extends ModernAsyncTask<Void, Void, Void> {

    private final long accountId;
    private final Context ctx;

    public RefreshCalculatedFieldsTask(long accountId, Context ctx) {
        this.ctx = ctx;
        this.accountId = accountId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ValraZo.getWriteDao().updateAllStatInfo(accountId);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Sent only after updateAllStatInfo returns, because onPostExecute runs after
        // doInBackground.
        ctx.sendBroadcast(Intents.calcEndIntent);
    }
}
