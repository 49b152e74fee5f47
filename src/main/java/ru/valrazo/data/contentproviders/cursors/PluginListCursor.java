/*
 * Read-only cursor over a copy of the process-wide plugin list, taken once in the constructor so
 * rows keep their positions while the live set changes. Every typed getter funnels through
 * getLong, and getString answers the two text columns itself. A late observer registration
 * compares sizes so that a change in plugin count since the copy still reaches the new observer.
 */
package ru.valrazo.data.contentproviders.cursors;

import android.database.AbstractCursor;
import android.database.ContentObserver;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import ru.valrazo.plugins.Plugin;
import ru.valrazo.plugins.Plugins;

/**
 * Snapshot of Plugins.plugins. Columns: 0 plugin id (getLong gives a stable number made from
 * package and id), 1 icon and 2 label resource ids, 3 package, 4 enabled (1/0).
 */
public final class PluginListCursor extends AbstractCursor {
    public static final String[] PROJECTION = {"_id", "icon", "label", "pkg", "enabled"};

    private final List<Plugin> plugins;

    public PluginListCursor() {
        plugins = snapshot();
    }

    /**
     * The set is changed on the main thread while queries run on a worker, so copying retries.
     */
    private static List<Plugin> snapshot() {
        while (true) {
            try {
                // When the copy throws ConcurrentModificationException the loop simply tries
                // again, with no limit on attempts.
                return new ArrayList<>(Plugins.plugins);
            } catch (ConcurrentModificationException e) {
                // copy again
            }
        }
    }

    /**
     * Plugins found between the snapshot and this registration sent their change to nobody, so
     * the new observer hears it now.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
        super.registerContentObserver(observer);
        // Only the counts are compared. A difference in either direction fires one change with
        // selfChange false and no uri.
        if (plugins.size() != Plugins.plugins.size())
            observer.dispatchChange(false, null);
    }

    private Plugin current() {
        return plugins.get(getPosition());
    }

    @Override
    public int getCount() {
        return plugins.size();
    }

    @Override
    public String[] getColumnNames() {
        return PROJECTION;
    }

    @Override
    public String getString(int column) {
        final Plugin p = current();
        // Columns 0 and 3 return text; the others print getLong's number, so column 2 yields the
        // label resource id as a decimal string.
        return column == 0 ? p.id : column == 3 ? p.pkg : Long.toString(getLong(column));
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        final Plugin p = current();
        switch (column) {
            case 0:
                // This is the hash of "pkg/id", so two plugins with the same id in different
                // packages get different row ids, though distinct strings can still hash alike.
                return (p.pkg + "/" + p.id).hashCode();
            case 1:
                return p.icon;
            case 2:
                return p.label;
            case 4:
                return p.enabled ? 1 : 0;
            default:
                // Column 3, the package, lands here, as does any out-of-range index; getString
                // handles column 3 before it would call this.
                throw new IllegalArgumentException("Column " + column + " is not a number");
        }
    }

    @Override
    public float getFloat(int column) {
        return getLong(column);
    }

    @Override
    public double getDouble(int column) {
        return getLong(column);
    }

    @Override
    public boolean isNull(int column) {
        // Every column always has a value, so no cell ever reports null.
        return false;
    }
}
