/*
 * Value key for a post list, compared on all four fields, so it works as a hash key and as a
 * Serializable extra. ReadDao uses its fields to pick the unread-count row and the inter row.
 */
package ru.valrazo.data.dao;

import java.io.Serializable;

import ru.valrazo.model.StreamType;

/**
 * A list of posts: a feed (id = feed._id), a category (id = cat._id) or the whole account (ALL,
 * id 0). unread limits it to posts without the local read bit.
 */
public final class StreamInfo implements Serializable {
    public final long accountId;
    public final long id;
    public final StreamType type;
    public final boolean unread;

    public StreamInfo(long accountId, long id, StreamType type, boolean unread) {
        this.accountId = accountId;
        this.id = id;
        this.type = type;
        this.unread = unread;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StreamInfo that = (StreamInfo) o;
        // All four fields must match; for example, the same feed with unread true and with unread
        // false are different streams.
        return accountId == that.accountId && id == that.id && type == that.type && unread == that.unread;
    }

    @Override
    public int hashCode() {
        // Each long's high and low halves are folded as Long.hashCode does, then the fields are
        // combined with the usual multiply by 31.
        int result = (int) (accountId ^ (accountId >>> 32));
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return 31 * result + (unread ? 1 : 0);
    }

    @Override
    public String toString() {
        // For example, account 3, category 7, unread gives stream#3/, then the type's toString,
        // then /7/unread.
        return "stream#" + accountId + "/" + type + "/" + id + (unread ? "/unread" : "");
    }
}
