/*
 * Holds unread deltas per feed and per category, and folds the feed deltas into their categories
 * so each category total covers both its feeds and its tagged posts.
 */
package ru.valrazo.data.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unread deltas of a status upload, keyed by feed._id and cat._id.
 */
public final class ChangeCountInfo {
    public final Map<Long, Integer> feedChanges = new HashMap<>();
    public final Map<Long, Integer> catChanges = new HashMap<>();

    /**
     * catChanges holds only posts tagged through post_cat, so the deltas of each category's feeds
     * are added to it.
     */
    public void mergeCatChanges(Map<Long, Set<Long>> feedsByCats) {
        for (Map.Entry<Long, Set<Long>> e : feedsByCats.entrySet()) {
            int sum = 0;
            for (Long feedId : e.getValue()) {
                Integer change = feedChanges.get(feedId);
                if (change != null) sum += change;
            }
            // Categories whose feeds net to zero are skipped, so no zero entries are added.
            if (sum != 0) {
                Integer cur = catChanges.get(e.getKey());
                // Any delta already present is added to. For example, category 5 with feeds 1 (+2)
                // and 2 (-1) and an existing +3 ends at +4.
                catChanges.put(e.getKey(), (cur == null ? 0 : cur) + sum);
            }
        }
    }
}
