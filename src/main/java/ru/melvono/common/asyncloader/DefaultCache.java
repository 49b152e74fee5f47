/*
 * In-memory AsyncCache; both methods synchronize because an access-ordered map changes its order
 * even on get.
 */
package ru.melvono.common.asyncloader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe LRU cache holding at most maxSize values.
 */
public class DefaultCache<Key, Value> implements AsyncCache<Key, Value> {
    private final Map<Key, Value> map;

    public DefaultCache(final int maxSize) {
        // Access order (true) moves an entry to the newest end on get, and removeEldestEntry,
        // consulted after each put, drops the least recently used entry once size passes maxSize.
        map = new LinkedHashMap<Key, Value>(maxSize + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Key, Value> eldest) {
                return size() > maxSize;
            }
        };
    }

    @Override
    public synchronized Value get(Key key) {
        return map.get(key);
    }

    @Override
    public synchronized void put(Key key, Value value) {
        map.put(key, value);
    }
}
