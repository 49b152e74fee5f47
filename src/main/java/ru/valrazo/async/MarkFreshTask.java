/*
 * Marks posts under a parent of a given stream type as fresh under a progress dialog, or only the
 * posts marked with errors when errorsOnly is set. Afterwards it broadcasts a post-list and a
 * widget refresh, plus an optional caller-supplied action.
 */
package ru.valrazo.async;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

import ru.seldalin.progress.ProgressDialogTask;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.model.StreamType;

public final class MarkFreshTask extends ProgressDialogTask implements Serializable {

    private final long accountId;
    private final long parentId;
    private final StreamType type;
    private final String sendIntent;
    private final boolean errorsOnly;

    public MarkFreshTask(long accountId, final long parent, final StreamType type, boolean errorsOnly, String intentToSend) {
        this.errorsOnly = errorsOnly;
        this.sendIntent = intentToSend;
        this.accountId = accountId;
        this.parentId = parent;
        this.type = type;
    }

    @Override
    public void run(Activity ctx) {
        if (errorsOnly) {
            ValraZo.getWriteDao().markFreshErrors(accountId, parentId, type);
        } else {
            ValraZo.getWriteDao().markFresh(accountId, parentId, type);
        }
    }

    @Override
    public void onPostExecute(Activity ctx) {
        // The list change and the optional action go through the activity, while the widget change
        // goes through the application context.
        ctx.sendBroadcast(Intents.postListChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
        if (sendIntent != null) {
            ctx.sendBroadcast(new Intent(sendIntent));
        }
    }
}
