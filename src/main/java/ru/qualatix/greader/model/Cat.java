/*
 * Models a category with its unread count and its feeds. It takes part in sorting through its
 * string id.
 */
package ru.qualatix.greader.model;

import java.util.SortedSet;

public final class Cat implements HasId {
    public long id;
    public final String catId;
    public final String label;
    public final long unreadCount;
    public SortedSet<Feed> feeds;

    public Cat(long id, String catId, String label, long unreadCount) {
        this.id = id;
        this.catId = catId;
        // A null label becomes a fixed text, so equals, hashCode and toString can use label
        // without a null check.
        this.label = label != null ? label : "no-label";
        this.unreadCount = unreadCount;
    }

    @Override
    public String toString() {
        return label + "[" + catId + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Cat cat = (Cat) o;

        // Two categories match only when the numeric id, the string id and the label all match.
        // The unread count and the feeds are left out.
        if (id != cat.id) return false;
        if (!catId.equals(cat.catId)) return false;
        if (!label.equals(cat.label)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + catId.hashCode();
        result = 31 * result + label.hashCode();
        return result;
    }

    @Override
    public String getId() {
        return catId;
    }
}
