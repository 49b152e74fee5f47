/*
 * Posts a batch of item ids to get their full contents as Atom, parsed into an AtomResult.
 */
package ru.qualatix.greader.methods;

import java.util.List;

import ru.brisarex.KeyValue;
import ru.qualatix.greader.AtomHandler;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;
import ru.qualatix.greader.model.AtomResult;

public final class GetItemContents implements NetworkRunnable<AtomResult> {
    private final List<String> ids;

    public GetItemContents(List<String> ids) {
        this.ids = ids;
    }

    @Override
    public AtomResult execute(GoogleReader r) throws Exception {
        List<KeyValue<String, String>> params = Calls.params();
        // Each id is put after the item prefix and sent as one repeated i parameter.
        for (String id : ids)
            params.add(new KeyValue<String, String>("i", Calls.ITEM_PREFIX + id));
        // Sent through Calls.post, so the edit token and the single retry apply. output=atom is
        // part of the path.
        AtomHandler h = Calls.post(r, "/reader/api/0/stream/items/contents?output=atom", params, new AtomHandler());
        return new AtomResult(h.entries, false, h.continuation != null);
    }
}
