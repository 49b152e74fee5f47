/*
 * Callback contract for showing a value in a list view that may come from a cache or a background
 * load, with view calls tagged by a post id.
 */
package ru.melvono.common.asyncloader;

import android.view.View;

public interface AsyncListHandler<ValueType, KeyType, ViewType extends View> {

    ValueType loadFromCache(KeyType key, long postId);

    void setLoading(ViewType v, long postId);

    void setLoadedValue(ViewType v, ValueType value, long postId);

    void setNoValue(ViewType v, long postId);

    ValueType loadInBackground(KeyType key);

    void saveToDiskCache(KeyType key, ValueType value, long postId);
}
