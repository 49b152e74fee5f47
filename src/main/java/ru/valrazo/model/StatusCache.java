/*
 * Keeps pending read and starred changes per post in memory and derives per-feed and per-category
 * unread deltas from them. setStatus records or cancels a change and writes it through on a
 * background task; getStatus and getCached read it back, falling back to the article's flags or to
 * null. rebuildUnreadCount uses postFeedMap and postCatsMap to turn READ changes into count
 * deltas, which getFeedUnreadChange and getCatUnreadChange report. clearRead drops READ changes
 * for chosen posts, and clearMap drops every change in memory and in storage. All state is static
 * and shared app-wide.
 */
package ru.valrazo.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.ValraZo;

public final class StatusCache {
    // Pending status changes keyed by post id
    public static HashMap<Long, Set<StatusChange>> map = new HashMap<>();
    /**
     * Post-to-feed and post-to-categories links; a post absent from them adds nothing to the
     * unread deltas.
     */
    public static HashMap<Long, Long> postFeedMap = new HashMap<>();
    public static HashMap<Long, Set<Long>> postCatsMap = new HashMap<>();
    /**
     * Unread deltas per feed and per category, negative when more posts were marked read than
     * unread; rebuilt from scratch on each rebuildUnreadCount.
     */
    public static HashMap<Long, Integer> feedUnreadCount = new HashMap<>();
    public static HashMap<Long, Integer> catUnreadCount = new HashMap<>();

    public static boolean getStatus(Article post, PostStatus s) {
        // A null post looks up key 0 and, with no change there, ends up false for either status.
        Set<StatusChange> set = map.get(post != null ? post.id : 0);
        if (set != null) {
            for (StatusChange v : set) {
                if (v.status.equals(s))
                    return v.hasStatus;
            }
        }
        // With nothing pending, falls back to the article's own flag: read for READ, starred for
        // any other status.
        return s == PostStatus.READ ? (post != null && post.read) : (post != null && post.starred);
    }

    /**
     * Unlike getStatus, yields null when nothing is pending, which lets callers tell no change
     * apart from false.
     */
    public static Boolean getCached(long postId, PostStatus s) {
        Set<StatusChange> set = map.get(postId);
        if (set != null) {
            for (StatusChange v : set) {
                if (v.status.equals(s))
                    return v.hasStatus;
            }
        }
        return null;
    }

    public static void clearMap() {
        Logs.d("StatusCache", "clearMap()");
        map.clear();
        // Memory is cleared at once; the stored copy is cleared afterwards on a background task.
        new ModernAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ValraZo.getWriteDao().clearStatusCache();
                return null;
            }
        }.execute();
    }

    public synchronized static void setStatus(long postId, PostStatus status, boolean hasStatus) {
        Set<StatusChange> set = map.get(postId);
        StatusChange s = new StatusChange(hasStatus, status);
        if (set == null) {
            set = new HashSet<>();
            map.put(postId, set);
            set.add(s);
        } else if (set.contains(s)) {
            // An opposite change cancels the pending one
            for (StatusChange sc : set) {
                // Example: marking post 7 read stores READ=true; marking it unread next finds READ
                // in the set, since equality ignores the flag, sees differing flags and removes
                // it, leaving nothing pending. Repeating READ=true instead leaves the set
                // unchanged.
                if (sc.equals(s) && sc.hasStatus != s.hasStatus) {
                    set.remove(sc);
                    break;
                }
            }
        } else
            set.add(s);

        // Runs on every call, including cancellations and repeats, carrying the requested flag
        // rather than the set's resulting state.
        new UpdateStatusTask(postId, status, hasStatus).execute();
    }

    /**
     * Ids with no entry have no pending change and report 0.
     */
    public static int getCatUnreadChange(long catId) {
        final Integer r = catUnreadCount.get(catId);
        return r == null ? 0 : r;
    }

    public static int getFeedUnreadChange(long feedId) {
        final Integer r = feedUnreadCount.get(feedId);
        return r == null ? 0 : r;
    }

    /**
     * Only READ changes of the listed posts go; other statuses stay, and an emptied set remains in
     * map as an empty entry.
     */
    public synchronized static void clearRead(Set<Long> ids) {
        for (Long id : map.keySet()) {
            if (ids.contains(id)) {
                Set<StatusChange> s = map.get(id);
                if (s.size() != 0) {
                    // Removals are gathered first and applied after the scan, because removing
                    // from s while iterating it would throw ConcurrentModificationException.
                    Set<StatusChange> toDel = new HashSet<>();
                    for (Iterator<StatusChange> it = s.iterator(); it.hasNext(); ) {
                        StatusChange c = it.next();
                        if (c.status == PostStatus.READ) {
                            toDel.add(c);
                        }
                    }

                    for (Iterator<StatusChange> it = toDel.iterator(); it.hasNext(); ) {
                        s.remove(it.next());
                    }
                }
            }
        }
    }

    /**
     * Example: post 5 in feed 2 and categories 8 and 9 with READ=true, plus post 6 in feed 2 with
     * READ=false, give feed 2 a delta of 0 and categories 8 and 9 a delta of -1 each.
     */
    public synchronized static void rebuildUnreadCount() {
        final long start = System.currentTimeMillis();
        feedUnreadCount.clear();
        catUnreadCount.clear();
        for (Long postId : map.keySet()) {
            final Set<StatusChange> chs = map.get(postId);
            if (chs != null) {
                for (StatusChange ch : chs) {
                    if (ch.status == PostStatus.READ) {
                        final Long feedId = postFeedMap.get(postId);
                        if (feedId != null) {
                            Integer unread = feedUnreadCount.get(feedId);
                            if (unread == null) unread = 0;
                            // A true flag means marked read and lowers unread by one; false raises
                            // it by one.
                            unread = ch.hasStatus ? unread - 1 : unread + 1;
                            feedUnreadCount.put(feedId, unread);
                        }
                        final Set<Long> cats = postCatsMap.get(postId);
                        if (cats != null) {
                            for (Long catId : cats) {
                                Integer unread = catUnreadCount.get(catId);
                                if (unread == null) unread = 0;
                                unread = ch.hasStatus ? unread - 1 : unread + 1;
                                catUnreadCount.put(catId, unread);
                            }
                        }
                    }
                }
            }
        }
        if (Logs.enabled)
            Logs.d("StatusCache", "rebuildUnreadCount time=" + (System.currentTimeMillis() - start));
    }

    /**
     * Unlike StatusChange, compares both status and flag, so READ=true and READ=false are
     * different keys.
     */
    public static class StatusChangeKey {
        public final boolean hasStatus;
        public final PostStatus status;

        public StatusChangeKey(StatusChange statusChange) {
            this.hasStatus = statusChange.hasStatus;
            this.status = statusChange.status;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StatusChangeKey that = (StatusChangeKey) o;

            if (hasStatus != that.hasStatus) return false;
            if (!status.equals(that.status)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = (hasStatus ? 1 : 0);
            result = 31 * result + status.hashCode();
            return result;
        }
    }

    public static class StatusChange implements Serializable {
        public final boolean hasStatus;
        public final PostStatus status;

        public StatusChange(boolean hasStatus, PostStatus status) {
            this.hasStatus = hasStatus;
            this.status = status;
        }

        // Equality is by status only, so a set holds at most one change per status
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StatusChange that = (StatusChange) o;

            if (!status.equals(that.status)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return status.hashCode();
        }

        @Override
        public String toString() {
            return "" + status + hasStatus;
        }
    }

    /**
     * Holds one change's values so the background write sees exactly what setStatus received,
     * regardless of later edits to the map.
     */
    private static class UpdateStatusTask extends ModernAsyncTask<Void, Void, Void> {
        private final long postId;
        private final PostStatus status;
        private final boolean hasStatus;

        private UpdateStatusTask(long postId, PostStatus status, boolean hasStatus) {
            this.postId = postId;
            this.status = status;
            this.hasStatus = hasStatus;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ValraZo.getWriteDao().updateStatusCache(postId, status, hasStatus);
            return null;
        }
    }
}
