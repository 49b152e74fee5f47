/*
 * Describes one plugin with fixed launch and broadcast details plus a mutable enabled flag. Its
 * identity is only the pkg and id pair, used the same way by equals, hashCode and compareTo. That
 * agreement is what lets Plugin sit in the TreeSet held by Plugins and be matched by pair
 * elsewhere.
 */
package ru.valrazo.plugins;

/** Represents a plugin. */
public final class Plugin implements Comparable {

    /** Package name. */
    public final String pkg;

    /** Identifier unique within the package. */
    public final String id;

    /** Resource id of the icon. */
    public final int icon;

    /** Resource id of the label. */
    public final int label;

    /** Name of an activity used to launch plugin. */
    public final String activity;

    /** Name of a broadcast action used to notify the plugin. */
    public final String notify;

    /** Name of a broadcast action used on creation. */
    public final String create;

    /** Does plugin need a text of the story? */
    public final boolean needText;

    /** Is this plugin enabled? */
    public boolean enabled;

    /**
     * Create a Plugin object.
     *
     * @param pkg plugin package
     * @param id  plugin unique identifier
     * @param icon icon resource id
     * @param label label resource id
     * @param activity complete name
     * @param notify complete name
     * @param create complete name
     * @param needText does this plugin need text of a story?
     */
    public Plugin(final String pkg, final String id, final int icon, final int label, final String activity, final String notify, final String create, final boolean needText) {
        this.pkg = pkg;
        this.id = id;
        this.icon = icon;
        this.label = label;
        this.activity = activity;
        this.notify = notify;
        this.create = create;
        this.needText = needText;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            final Plugin plugin = (Plugin) o;
            // Both id and pkg are expected to be non-null, since they are dereferenced directly;
            // two plugins are equal only when both strings match.
            if (!id.equals(plugin.id)) {
                result = false;
            } else if (!pkg.equals(plugin.pkg)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = pkg.hashCode();
        // Combines the same two fields as equals with the usual 31 multiplier, so equal plugins
        // always share a hash code.
        result = 31 * result + id.hashCode();
        return result;
    }

    @Override
    public int compareTo(final Object o) {
        int result = 0;
        if (this == o) {
            result = 0;
        } else if (o == null || getClass() != o.getClass()) {
            // Anything that is not a Plugin is ordered before this one, and null is handled
            // without throwing.
            result = -1;
        } else {
            final Plugin plugin = (Plugin) o;
            // Orders by package first and by id only on a tie; for example ("a","z") sorts before
            // ("b","a") because "a" < "b".
            result = pkg.compareTo(plugin.pkg);
            if (result == 0) {
                result = id.compareTo(plugin.id);
            }
        }
        return result;
    }
}
