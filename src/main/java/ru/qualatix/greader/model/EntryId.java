/*
 * Identifies a stored entry by its numeric id and carries its string ids.
 */
package ru.qualatix.greader.model;

public final class EntryId {
    public final String googleId;
    public final String feedId;

    public final long id;

    public EntryId(long id, String googleId, String feedId) {
        this.id = id;
        this.googleId = googleId;
        this.feedId = feedId;
    }

    /**
     * Only the numeric id counts for equality and hashing. Two objects with different googleId or
     * feedId are equal if their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntryId entryId = (EntryId) o;

        if (id != entryId.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "id: " + id + "; googleId: " + googleId;
    }
}
