/*
 * Models a subscribed feed with its categories and unread count, exposing feedId as the string id
 * used for sorting.
 */
package ru.qualatix.greader.model;

import java.util.Collections;
import java.util.List;

public final class Feed implements HasId {
    public long id;
    public final String feedId;
    public final String title;
    public final Long firstItemMsec;
    public final List<Cat> categories;
    public final long unreadCount;

    /**
     * This short constructor gives an empty, immutable category list and an unread count of zero.
     */
    public Feed(long id, String feedId, String title, Long firstItemMsec) {
        this.id = id;
        this.feedId = feedId;
        this.title = title;
        this.firstItemMsec = firstItemMsec;
        this.categories = Collections.emptyList();
        unreadCount = 0;
    }

    public Feed(long id, String feedId, String title, long unreadCount, List<Cat> categories, Long firstItemMsec) {
        this.id = id;
        this.feedId = feedId;
        this.title = title;
        this.categories = categories;
        this.firstItemMsec = firstItemMsec;
        this.unreadCount = unreadCount;
    }

    /**
     * Equality needs the same numeric id, feed id and title. The unread count, categories and
     * first-item time are left out. hashCode mixes the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Feed feed = (Feed) o;

        if (id != feed.id) return false;
        if (!feedId.equals(feed.feedId)) return false;
        if (!title.equals(feed.title)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + feedId.hashCode();
        result = 31 * result + title.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return title + "[" + feedId + "]";
    }

    /**
     * Returns the feed id, which CommonComparator looks up in SortInfo.
     */
    @Override
    public String getId() {
        return feedId;
    }
}
