/*
 * Holds one parsed page of entries with flags telling whether the page carried extra data and
 * whether another page follows.
 */
package ru.qualatix.greader.model;

import java.util.ArrayList;
import java.util.List;

public final class AtomResult {

    public final boolean hasExtras;
    public final List<Entry> entries;
    public final boolean hasContinuation;

    public AtomResult(List<Entry> entries, boolean hasExtras, boolean hasContinuation) {
        this.hasExtras = hasExtras;
        this.hasContinuation = hasContinuation;
        // Copies the list, so later changes to the caller's list don't reach this result.
        this.entries = new ArrayList<Entry>(entries);
    }

}
