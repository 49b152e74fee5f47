/*
 * Marks every post in a stream as read in the local database under a progress dialog. run collects
 * the ids of the changed posts into the changed set. onPostExecute then clears their read entries
 * from StatusCache, rebuilds the unread count, broadcasts the refreshes and, if one was given, a
 * caller-supplied action. onPostExecute relies on run having filled the set first.
 */
package ru.valrazo.async;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.seldalin.progress.ProgressDialogTask;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.StatusCache;

public final class MarkAllAsReadLocalTask extends ProgressDialogTask implements Serializable {

    /**
     * Filled by run and read by onPostExecute, so it is empty if run has not completed.
     */
    private final Set<Long> changed = new HashSet<Long>();
    private final StreamInfo stream;
    private final Long from;
    private final Long to;
    private final String intentAction;

    public MarkAllAsReadLocalTask(long accountId, String intentAction, final StreamInfo stream, final Long from, final Long to) {
        this.intentAction = intentAction;
        this.stream = stream;
        this.from = from;
        this.to = to;
    }

    @Override
    public void onPostExecute(Activity ctx) {
        StatusCache.clearRead(changed);
        StatusCache.rebuildUnreadCount();
        ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
        ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);

        if (intentAction != null) {
            ValraZo.getCtx().sendBroadcast(new Intent(this.intentAction));
        }
    }

    @Override
    public void run(Activity ctx) {
        // The final false argument is passed through to the DAO unchanged.
        changed.addAll(ValraZo.getWriteDao().markAllAsRead(stream, from, to, false));
    }
}
