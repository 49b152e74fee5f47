/*
 * Brings the status cache in line when a post is reported read. It handles READ changes only: a
 * background task compares the reported state with the local read status, then rebuilds the unread
 * counts and sends statusPostCatsIntent on the main thread.
 */
package ru.valrazo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.model.StatusCache;

public final class StatusChangeReceiver extends BroadcastReceiver {
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getSerializableExtra("status").equals(PostStatus.READ)) {
            // A post without the extra gets the id 0.
            final long postId = intent.getLongExtra("postId", 0);
            if (Logs.enabled) {
                Logs.d("StatusChange", "onReceive " + postId);
            }
            ValraZo.checkUIThread();
            new ModernAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final boolean localStatus = ValraZo.getReadDao().getLocalReadStatus(postId);
                    // hasStatus defaults to true. When it matches the database, the change is
                    // confirmed and the pending (true, READ) entry for the post is removed.
                    // Otherwise the post's feed and parent categories are cached for the count
                    // rebuild.
                    if (intent.getBooleanExtra("hasStatus", true) == localStatus) {
                        Set<StatusCache.StatusChange> set = StatusCache.map.get(postId);
                        if (set != null) {
                            set.remove(new StatusCache.StatusChange(true, PostStatus.READ));
                        }
                    } else {
                        final Long feedId = ValraZo.getReadDao().getFeedId(postId);
                        // A post with no feed returns before the rebuild, but onPostExecute still
                        // sends the broadcast.
                        if (feedId == null) return null;
                        final Set<Long> cats = ValraZo.getReadDao().getParentsByPost(postId, feedId);
                        StatusCache.postFeedMap.put(postId, feedId);
                        StatusCache.postCatsMap.put(postId, cats);
                    }
                    StatusCache.rebuildUnreadCount();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    context.sendBroadcast(Intents.statusPostCatsIntent);
                }
            }.execute();
        }
    }
}
