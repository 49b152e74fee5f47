/*
 * Fetches the unread-count list and maps each stream's simple id to its count.
 */
package ru.qualatix.greader.methods;

import java.util.HashMap;
import java.util.Map;

import ru.qualatix.greader.AtomHandler;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;
import ru.qualatix.greader.model.Obj;

/**
 * Unread counts keyed by simple id: feed ids as they are, "user/1/label/X" as "label/X".
 */
public final class GetUnreadCount implements NetworkRunnable<Map<String, Long>> {
    @Override
    public Map<String, Long> execute(GoogleReader r) throws Exception {
        Map<String, Long> result = new HashMap<String, Long>();
        for (Obj o : Calls.list(Calls.getObj(r, "/reader/api/0/unread-count", Calls.params()), "unreadcounts"))
            result.put(AtomHandler.getSimpleId(o.strings.get("id")), o.numbers.get("count"));
        return result;
    }
}
