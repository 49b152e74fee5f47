/*
 * Fetches one page of a stream's Atom feed with a GET and parses it with AtomHandler into an
 * AtomResult.
 */
package ru.qualatix.greader.methods;

import ru.brisarex.URLUTF8Encoder;
import ru.qualatix.greader.AtomHandler;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;
import ru.qualatix.greader.model.AtomResult;

/**
 * One page of a stream as Atom; a null stream means the reading list. Times are in ms and are sent
 * in seconds.
 */
public final class GetAtom implements NetworkRunnable<AtomResult> {
    private final String streamId, excludeTarget, continuation, client;
    private final Integer count;
    private final boolean oldestFirst, unreadOnly;
    private final Long newerThanMs, olderThanMs;

    public GetAtom(String streamId, String excludeTarget, Integer count, String continuation, boolean oldestFirst,
                   boolean unreadOnly, Long newerThanMs, Long olderThanMs, String client) {
        this.streamId = streamId;
        this.excludeTarget = excludeTarget;
        this.count = count;
        this.continuation = continuation;
        this.oldestFirst = oldestFirst;
        this.unreadOnly = unreadOnly;
        this.newerThanMs = newerThanMs;
        this.olderThanMs = olderThanMs;
        this.client = client;
    }

    @Override
    public AtomResult execute(GoogleReader r) throws Exception {
        // unreadOnly overrides excludeTarget and always excludes the read state. excludeTarget is
        // used only when unreadOnly is false.
        String xt = unreadOnly ? "user/-/state/com.google/read" : excludeTarget == null ? null : Calls.wire(excludeTarget);
        // Only a given stream id is URL-encoded; the reading-list constant goes into the path
        // unchanged. Integer division truncates the times, so newerThanMs 1999 is sent as ot=1.
        // Unset options are left out by Calls.params.
        AtomHandler h = Calls.parse(r, r.get("/reader/atom/" + (streamId == null ? Calls.READING_LIST : URLUTF8Encoder.encode(Calls.wire(streamId))),
                Calls.params("n", count == null ? null : count.toString(), "xt", xt, "r", oldestFirst ? "o" : null, "c", continuation,
                        "ot", newerThanMs == null ? null : Long.toString(newerThanMs / 1000),
                        "nt", olderThanMs == null ? null : Long.toString(olderThanMs / 1000), "client", client)),
                new AtomHandler());
        // The third argument records whether the reply carried a continuation string.
        return new AtomResult(h.entries, false, h.continuation != null);
    }
}
