/*
 * Each fetch reads column 0 of the first row, or of every row, and closes the cursor in a finally,
 * so the caller must not touch the cursor afterwards. The variants differ mainly in what an empty
 * result gives: null, NoDataException or a default.
 */
package ru.melvono.common.db;

import android.database.Cursor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads single values or columns from a cursor and always closes it. A NULL value reads as 0,
 * except in fetchLongAndClose, which gives the default for it.
 */
public final class DatabaseTools {

    private DatabaseTools() {
    }

    public static String fetchStringAndClose(Cursor c) {
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static Integer fetchINTAndClose(Cursor c) {
        try {
            return c.moveToFirst() ? Integer.valueOf(c.getInt(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Reads with getLong into a primitive, so a missing row can only be signalled by
     * NoDataException.
     */
    public static long fetchIntAndClose(Cursor c) throws NoDataException {
        try {
            if (!c.moveToFirst()) {
                throw new NoDataException();
            }
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * Gives null only when there is no row.
     */
    public static Long fetchLONGAndClose(Cursor c) {
        try {
            return c.moveToFirst() ? Long.valueOf(c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    public static long fetchLongAndClose(Cursor c, long defaultValue) {
        try {
            // The default covers both a missing row and a NULL value: an empty cursor with default
            // -1 gives -1.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    public static Set<Long> fetchLongColumnAndClose(Cursor c) {
        try {
            // A set, so duplicate ids collapse; moveToNext from the start position before the
            // first row visits every row.
            Set<Long> result = new HashSet<>();
            while (c.moveToNext()) {
                result.add(c.getLong(0));
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Example: [1, 2, 3] gives "1,2,3"; an empty collection gives "".
     */
    public static String idsToString(Collection<Long> ids) {
        StringBuilder b = new StringBuilder();
        for (Long id : ids) {
            // A comma goes before every id except the first.
            if (b.length() > 0) b.append(',');
            b.append(id);
        }
        return b.toString();
    }
}
