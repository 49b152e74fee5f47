/*
 * Immutable bundle of the arguments for a ContentResolver query; the arrays are stored as given,
 * so later changes to a passed array show through.
 */
package ru.melvono.common.lists;

import android.net.Uri;

/**
 * A query to run through a ContentResolver, plus the uri to watch for changes (never null).
 */
public final class ContentDescriptor {
    public final Uri uri;
    public final Uri observeUri;
    /**
     * A null projection, selection, argument list or order gets the ContentResolver defaults when
     * passed to a query.
     */
    public final String[] projection;
    public final String selection;
    public final String[] selectionArgs;
    public final String orderBy;

    public ContentDescriptor(Uri uri, Uri observeUri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        this.uri = uri;
        this.observeUri = observeUri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.orderBy = orderBy;
    }
}
