/*
 * Posts one mark-all-as-read request for a stream and discards the reply body.
 */
package ru.qualatix.greader.methods;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;

/**
 * Marks a stream read (null means the reading list) up to timestamp, given in ms and sent in
 * microseconds.
 */
public final class MarkAllAsRead implements NetworkRunnable<Void> {
    private final String streamId;
    private final Long timestamp;

    public MarkAllAsRead(String streamId, Long timestamp) {
        this.streamId = streamId;
        this.timestamp = timestamp;
    }

    @Override
    public Void execute(GoogleReader r) throws Exception {
        Calls.post(r, "/reader/api/0/mark-all-as-read", Calls.params("s", streamId == null ? Calls.READING_LIST : Calls.wire(streamId),
                "ts", timestamp == null ? null : Long.toString(timestamp * 1000)), null);
        return null;
    }
}
