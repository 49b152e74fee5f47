/*
 * Turns each DISCOVERED broadcast into a Plugin in the shared Plugins registry. Its enabled flag
 * comes from default shared preferences, falling back to the sender's enabledByDefault. Observers
 * of the plugin content URI are then notified so any list reloads.
 */
package ru.valrazo.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.valrazo.data.contentproviders.ContentProvider;

/** BroadcastReceiver for {@code ru.valrazo.plugins.DISCOVERED} action. */
public final class DiscoveredBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String pkg = intent.getStringExtra("pkg");
        final String id = intent.getStringExtra("id");
        final boolean enabledByDefault = intent.getBooleanExtra("enabledByDefault", false);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is "plugin_<pkg>_<id>", the same key PluginsFragment writes, so a saved user
        // choice wins over enabledByDefault; for example pkg "app" and id "backlight" give
        // "plugin_app_backlight".
        final boolean enabled = sp.getBoolean("plugin_" + pkg + "_" + id, enabledByDefault);
        // Fill Plugin object using information in intent's extras.
        final Plugin plugin = new Plugin(
            pkg,
            id,
            intent.getIntExtra("icon", 0),
            intent.getIntExtra("label", 0),
            intent.getStringExtra("activity"),
            intent.getStringExtra("notify"),
            intent.getStringExtra("create"),
            intent.getBooleanExtra("text", false)
        );
        plugin.enabled = enabled;
        // This only ever raises the flag; it is cleared only in Plugins.discover and recomputed in
        // PluginsFragment.
        Plugins.pluginsEnabled |= enabled;
        // The TreeSet orders by pkg then id, so a second discovery of the same pair leaves the
        // first Plugin in place and add returns false.
        Plugins.plugins.add(plugin);
        context.getContentResolver().notifyChange(ContentProvider.CONTENT_URI_PLUGIN, null);
    }
}
