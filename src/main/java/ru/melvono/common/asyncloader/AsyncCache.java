/*
 * Declares a generic key-to-value cache with only get and put.
 */
package ru.melvono.common.asyncloader;

public interface AsyncCache<Key, Value> {

    Value get(Key key);

    void put(Key key, Value value);

}
