/*
 * Requests a stream's item ids as XML and turns each numeric id into fixed-width lowercase hex.
 */
package ru.qualatix.greader.methods;

import java.util.ArrayList;
import java.util.List;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;
import ru.qualatix.greader.model.Obj;

/**
 * Item ids of a stream in the 16-hex-digit form that post.google_id stores. Times are in ms and are
 * sent in seconds.
 */
public final class GetIds implements NetworkRunnable<List<String>> {
    private final String excludeTarget, streamId, continuation;
    private final Long newerThanMs, olderThanMs;
    private final Integer count;
    private final boolean oldestFirst;

    public GetIds(String excludeTarget, String streamId, Long newerThanMs, Long olderThanMs, Integer count,
                  boolean oldestFirst, String continuation) {
        this.excludeTarget = excludeTarget;
        this.streamId = streamId;
        this.newerThanMs = newerThanMs;
        this.olderThanMs = olderThanMs;
        this.count = count;
        this.oldestFirst = oldestFirst;
        this.continuation = continuation;
    }

    @Override
    public List<String> execute(GoogleReader r) throws Exception {
        // streamId is required here because there is no reading-list default; a null id makes wire
        // throw NullPointerException. Times are truncated to whole seconds, so 2500 ms is sent as
        // 2.
        Obj o = Calls.getObj(r, "/reader/api/0/stream/items/ids", Calls.params("s", Calls.wire(streamId),
                "n", count == null ? null : count.toString(), "xt", excludeTarget == null ? null : Calls.wire(excludeTarget),
                "ot", newerThanMs == null ? null : Long.toString(newerThanMs / 1000),
                "nt", olderThanMs == null ? null : Long.toString(olderThanMs / 1000),
                "r", oldestFirst ? "o" : null, "c", continuation));
        List<String> ids = new ArrayList<String>();
        for (Obj ref : Calls.list(o, "itemRefs"))
            ids.add(String.format("%016x", ref.numbers.get("id")));
        return ids;
    }
}
