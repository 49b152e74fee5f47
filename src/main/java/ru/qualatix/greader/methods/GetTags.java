/*
 * Lists the tags and returns their full ids in reply order, filling the caller's SortInfo along
 * the way.
 */
package ru.qualatix.greader.methods;

import java.util.ArrayList;
import java.util.List;

import ru.qualatix.greader.AtomHandler;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;
import ru.qualatix.greader.model.Obj;
import ru.qualatix.greader.model.SortInfo;

/**
 * Full tag ids; info gets each tag's sort id and list position by simple id.
 */
public final class GetTags implements NetworkRunnable<List<String>> {
    private final SortInfo info;

    public GetTags(SortInfo info) {
        this.info = info;
    }

    @Override
    public List<String> execute(GoogleReader r) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Obj o : Calls.list(Calls.getObj(r, "/reader/api/0/tag/list", Calls.params()), "tags")) {
            String id = o.strings.get("id");
            String simpleId = AtomHandler.getSimpleId(id);
            ids.add(id);
            if (o.strings.get("sortid") != null)
                info.sortMap.put(simpleId, o.strings.get("sortid"));
            // SortInfo is keyed by simple id, while the returned list holds full ids. Positions
            // are 1-based because size is read after the add, so the first tag gets 1.
            info.order.put(simpleId, ids.size());
        }
        return ids;
    }
}
