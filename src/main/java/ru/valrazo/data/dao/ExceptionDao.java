/*
 * Keeps crash stack traces in table exc of its own database. reportException appends a row, and
 * getException reads the newest one and then empties the table, so each stored trace is returned
 * at most once. Both methods lock this object.
 */
package ru.valrazo.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.melvono.common.db.DatabaseDescriptor;
import ru.melvono.common.db.DatabaseTools;
import ru.melvono.common.db.SQLiteHelper;

/**
 * Stack traces of crashes, kept until the next start shows them.
 */
public final class ExceptionDao {
    private final SQLiteDatabase db;

    public ExceptionDao(Context ctx, DatabaseDescriptor descriptor) {
        db = SQLiteHelper.newSQLiteDatabase(ctx, descriptor);
    }

    /**
     * Returns the latest stored trace, or null, and deletes all of them.
     */
    public synchronized String getException() {
        final String s = DatabaseTools.fetchStringAndClose(db.rawQuery("select stacktrace from exc order by _id desc limit 1", null));
        // The delete runs after the read, so older traces are dropped without being returned. The
        // lock stops a report on this object from landing between the read and the delete.
        db.delete("exc", null, null);
        return s;
    }

    public synchronized void reportException(String stacktrace) {
        final ContentValues v = new ContentValues();
        // A null trace is stored as an empty string.
        v.put("stacktrace", stacktrace != null ? stacktrace : "");
        db.insert("exc", null, v);
    }
}
