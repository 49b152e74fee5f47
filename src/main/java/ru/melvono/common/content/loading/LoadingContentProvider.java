/*
 * Adds loading state for each end of the data to a content provider, plus requests to load more
 * rows at the start or the end.
 */
package ru.melvono.common.content.loading;

import ru.melvono.common.content.MyContentProvider;

public interface LoadingContentProvider<ContentType> extends MyContentProvider<ContentType> {

    boolean isStartLoading();

    boolean isEndLoading();

    boolean isEndReached();

    boolean isEndAutoLoad();

    boolean isStartReached();

    void loadStart();

    void loadEnd();
}
