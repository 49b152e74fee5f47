/*
 * download tags the view with its key and binds a memory-cache hit at once; otherwise it marks the
 * view as loading and parks it in waiting. load runs at most one ModernAsyncTask per key, which
 * tries handler.loadFromCache, then loadInBackground plus saveToDiskCache, and puts any result in
 * the memory cache; onPostExecute binds it to every waiting view still tagged with that key.
 */
package ru.melvono.common.asyncloader;

import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.melvono.common.task.ModernAsyncTask;

/**
 * Binds keyed values to recycled list views: memory cache first, else a background load through
 * the handler. Each view remembers its current key under tagId, so a late result is shown only if
 * the view still wants it. Every method runs on the UI thread.
 */
public class AsyncListHelper<Key, Value, ViewType extends View> {
    private final AsyncListHandler<Value, Key, ViewType> handler;
    private final AsyncCache<Key, Value> cache;
    private final int tagId;

    /**
     * Views waiting for a value, with the post id of their last request.
     */
    private final Map<ViewType, Long> waiting = new HashMap<ViewType, Long>();
    /**
     * Keys with a task in flight; a second request for the same key joins the first through
     * waiting instead of starting another task.
     */
    private final Set<Key> loading = new HashSet<Key>();
    private boolean scrolling;

    public AsyncListHelper(AsyncListHandler<Value, Key, ViewType> handler, AsyncCache<Key, Value> cache, int tagId) {
        this.handler = handler;
        this.cache = cache;
        this.tagId = tagId;
    }

    /**
     * While scrolling only cached values are bound; loads for the waiting views start when the
     * scrolling stops.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        if (!scrolling) {
            // Each waiting view loads under the key it is tagged with now; keys that are already
            // loading are skipped by load.
            for (Map.Entry<ViewType, Long> e : waiting.entrySet()) {
                @SuppressWarnings("unchecked")
                final Key key = (Key) e.getKey().getTag(tagId);
                load(key, e.getValue());
            }
        }
    }

    public void download(Key key, long postId, ViewType view) {
        // The tag is set first, even for a null key, so a pending result for this recycled view's
        // old key no longer matches it.
        view.setTag(tagId, key);
        final Value value = key == null ? null : cache.get(key);
        // A null key or a cache hit binds at once and removes the view from waiting, so a load
        // still in flight for its old key leaves it alone.
        if (key == null || value != null) {
            waiting.remove(view);
            if (value == null) {
                handler.setNoValue(view, postId);
            } else {
                handler.setLoadedValue(view, value, postId);
            }
            return;
        }
        handler.setLoading(view, postId);
        // put replaces the post id if the view was already waiting.
        waiting.put(view, postId);
        if (!scrolling) {
            load(key, postId);
        }
    }

    private void load(final Key key, final long postId) {
        if (!loading.add(key)) return;
        new ModernAsyncTask<Void, Void, Value>() {
            @Override
            protected Value doInBackground(Void... params) {
                Value v = handler.loadFromCache(key, postId);
                if (v == null) {
                    v = handler.loadInBackground(key);
                    if (v != null) {
                        handler.saveToDiskCache(key, v, postId);
                    }
                }
                if (v != null) {
                    cache.put(key, v);
                }
                return v;
            }

            @Override
            protected void onPostExecute(Value v) {
                loading.remove(key);
                for (Iterator<Map.Entry<ViewType, Long>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
                    final Map.Entry<ViewType, Long> e = it.next();
                    // Views recycled to another key since the request keep waiting for their own
                    // key.
                    if (key.equals(e.getKey().getTag(tagId))) {
                        it.remove();
                        if (v == null) {
                            handler.setNoValue(e.getKey(), e.getValue());
                        } else {
                            handler.setLoadedValue(e.getKey(), v, e.getValue());
                        }
                    }
                }
            }
        }.execute();
    }
}
