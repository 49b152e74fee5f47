package ru.valrazo.ui.posts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.StatusCache;
import ru.valrazo.model.StreamType;

/**
 * Keeps a stream's title and unread count up to date. setInfo registers for the change broadcasts
 * and loads the count; onDestroy unregisters, and a later setInfo registers again.
 */
public final class PostsTitleUpdater {

    public interface Listener {
        void onRefresh(String title, int unreadCount);
    }

    private final Listener listener;
    private StreamInfo stream;
    private String parentTitle;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    public PostsTitleUpdater(Listener listener) {
        this.listener = listener;
    }

    /**
     * showAll does not change the count, which is always the stream's unread count.
     */
    public void setInfo(StreamInfo stream, String parentTitle, Boolean showAll) {
        this.stream = stream;
        this.parentTitle = parentTitle;
        if (!registered) {
            final IntentFilter filter = new IntentFilter("ru.valrazo.beta.prefix.CalcEnd");
            filter.addAction("ru.valrazo.beta.prefix.StatusCatsFound");
            filter.addAction("ru.valrazo.beta.prefix.PostListChange");
            filter.addAction("ru.valrazo.beta.prefix.FilterChange");
            ValraZo.getCtx().registerReceiver(receiver, filter);
            registered = true;
        }
        load();
    }

    public void onDestroy() {
        if (registered) {
            ValraZo.getCtx().unregisterReceiver(receiver);
            registered = false;
        }
    }

    /**
     * Pending local changes not yet counted in the database; for the whole account it is the sum
     * of the feed changes. Read on the UI thread.
     */
    public static int getUnreadChange(StreamType type, long id) {
        int change = 0;
        if (type == StreamType.FEED) {
            change = StatusCache.getFeedUnreadChange(id);
        } else if (type == StreamType.CAT) {
            change = StatusCache.getCatUnreadChange(id);
        } else {
            for (Integer c : StatusCache.feedUnreadCount.values())
                change += c;
        }
        return change;
    }

    private void load() {
        final StreamInfo s = stream;
        new ModernAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return ValraZo.getReadDao().getUnreadCount(s);
            }

            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                // A result for an older stream, or one arriving after onDestroy, is dropped.
                if (s != stream || !registered)
                    return;
                final int unread = Math.max(0, count + getUnreadChange(s.type, s.id));
                String title = parentTitle != null ? parentTitle
                        : s.type == StreamType.ALL ? ValraZo.getCtx().getString(R.string.stream_all) : "";
                if (unread > 0)
                    title += " (" + unread + ")";
                listener.onRefresh(title, unread);
            }
        }.execute();
    }
}
