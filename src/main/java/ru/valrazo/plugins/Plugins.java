/*
 * Holds the process-wide plugin registry. discover empties it and broadcasts DISCOVER with this
 * app's package name, and the DISCOVERED replies refill the set later and asynchronously.
 */
package ru.valrazo.plugins;

import android.content.Intent;

import java.util.Set;
import java.util.TreeSet;

import ru.valrazo.ValraZo;

/** List of all available plugins. */
public final class Plugins {

    /** List of plugins. */
    public static final Set<Plugin> plugins = new TreeSet<>();

    /** Is at least one plugin enabled? */
    static boolean pluginsEnabled;

    public static boolean isPluginsEnabled() {
        return pluginsEnabled;
    }

    /** Find available plugins. */
    public static void discover() {
        // Clearing comes before the broadcast, so replies to this round are not wiped out.
        plugins.clear();
        pluginsEnabled = false;
        final Intent intent = new Intent("ru.valrazo.plugins.DISCOVER");
        intent.putExtra("package", ValraZo.getCtx().getPackageName());
        ValraZo.getCtx().sendBroadcast(intent);
    }

}
