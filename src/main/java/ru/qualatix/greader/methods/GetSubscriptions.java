/*
 * Fetches the subscription list and builds a Feed per subscription with its unread count, sharing
 * one Cat object per category. As a side effect it records each feed's sort id and list position
 * in the caller's SortInfo.
 */
package ru.qualatix.greader.methods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.qualatix.greader.AtomHandler;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;
import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.Obj;
import ru.qualatix.greader.model.SortInfo;

/**
 * Feeds with their categories; feeds of one category share one Cat. info gets each feed's sort id
 * and list position.
 */
public final class GetSubscriptions implements NetworkRunnable<List<Feed>> {
    private final SortInfo info;
    private final Map<String, Long> unread;

    public GetSubscriptions(SortInfo info, Map<String, Long> unread) {
        this.info = info;
        this.unread = unread;
    }

    /**
     * An id that is absent from the unread map counts as 0.
     */
    private long unread(String id) {
        Long count = unread.get(id);
        return count == null ? 0 : count;
    }

    @Override
    public List<Feed> execute(GoogleReader r) throws Exception {
        List<Feed> feeds = new ArrayList<Feed>();
        Map<String, Cat> cats = new HashMap<String, Cat>();
        for (Obj o : Calls.list(Calls.getObj(r, "/reader/api/0/subscription/list", Calls.params()), "subscriptions")) {
            String id = o.strings.get("id");
            List<Cat> feedCats = new ArrayList<Cat>();
            for (Obj c : Calls.list(o, "categories")) {
                String catId = AtomHandler.getSimpleId(c.strings.get("id"));
                // The map is keyed by simple category id, so later feeds in "label/Tech" reuse the
                // Cat built for the first one. That Cat keeps the label and count read when it was
                // created.
                Cat cat = cats.get(catId);
                if (cat == null) {
                    cat = new Cat(0, catId, c.strings.get("label"), unread(catId));
                    cats.put(catId, cat);
                }
                feedCats.add(cat);
            }
            // If firstitemmsec is absent, null is passed.
            feeds.add(new Feed(0, id, o.strings.get("title"), unread(id), feedCats, o.numbers.get("firstitemmsec")));
            if (o.strings.get("sortid") != null)
                info.sortMap.put(id, o.strings.get("sortid"));
            // Positions are 1-based because size is read after the add, so the first feed gets 1
            // and the third gets 3. Feeds are keyed by their full id here.
            info.order.put(id, feeds.size());
        }
        return feeds;
    }
}
