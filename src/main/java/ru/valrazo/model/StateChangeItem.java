/*
 * Immutable record of one status change: which status, its new flag, and the entry id.
 */
package ru.valrazo.model;

import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.PostStatus;

public final class StateChangeItem {
    public final PostStatus status;
    public final boolean hasStatus;
    public final EntryId id;

    public StateChangeItem(PostStatus status, boolean hasStatus, EntryId id) {
        this.status = status;
        this.hasStatus = hasStatus;
        this.id = id;
    }
}
