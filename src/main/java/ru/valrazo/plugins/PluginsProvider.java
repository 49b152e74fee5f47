/*
 * Loads the plugin list cursor from the app's content provider in the background. It reports the
 * plugin URI as its notification URI, so notifyChange from DiscoveredBroadcastReceiver triggers a
 * reload.
 */
package ru.valrazo.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.melvono.common.content.loading.SimpleCursorProvider;
import ru.valrazo.ValraZo;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.data.contentproviders.cursors.PluginListCursor;

/** Loads information about plugins. */
public final class PluginsProvider extends SimpleCursorProvider {

    protected PluginsProvider(final Context ctx) {
        super(ctx);
    }

    @Override
    protected Cursor loadInBackground() {
        // Queries through the application context from ValraZo rather than the context passed to
        // the constructor.
        final ContentResolver cr = ValraZo.getCtx().getContentResolver();
        return cr.query(ContentProvider.CONTENT_URI_PLUGIN, PluginListCursor.PROJECTION, null, null, null);
    }

    @Override
    public long getItemId(final int pos) {
        final Cursor cursor = get(pos);
        // The item id is column 0 of the row at pos, read as a long.
        return cursor.getLong(0);
    }

    @Override
    protected Uri getNotificationUri() {
        return ContentProvider.CONTENT_URI_PLUGIN;
    }
}
