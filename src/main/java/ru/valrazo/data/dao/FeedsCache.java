/*
 * Static maps from FullId to local row id for feeds and categories, and from feed row id to its
 * category strings. They are concurrent maps, so sync threads read and write them without extra
 * locking.
 */
package ru.valrazo.data.dao;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.valrazo.model.FullId;

/**
 * Ids of feeds and categories by server id, and category ids by feed, shared by sync threads.
 */
public final class FeedsCache {
    public static final Map<FullId, Long> feeds = new ConcurrentHashMap<>();
    public static final Map<FullId, Long> cats = new ConcurrentHashMap<>();
    public static final Map<Long, Set<String>> feedCats = new ConcurrentHashMap<>();

    private FeedsCache() {
    }

    /**
     * The three maps are cleared one after another, so a reader between clears can see one map
     * empty and another still filled.
     */
    public static void invalidate() {
        feeds.clear();
        cats.clear();
        feedCats.clear();
    }
}
