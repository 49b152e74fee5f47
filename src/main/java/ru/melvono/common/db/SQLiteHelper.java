/*
 * Opens the database described by a DatabaseDescriptor and brings its schema to the descriptor's
 * version. newSQLiteDatabase turns the descriptor into a path, preferring the name (resolved under
 * the app's database folder) over an explicit file. openOrCreateWritable then creates, upgrades or
 * rebuilds the schema inside transactions and stamps the new version. A failed upgrade is not
 * thrown to the caller: the schema is dropped and created afresh, so the stored data is lost.
 */
package ru.melvono.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import ru.melvono.common.logs.Logs;

public final class SQLiteHelper {

    /**
     * Create SQLiteDatabase instance and perform
     * necessary updates
     */
    public static SQLiteDatabase newSQLiteDatabase(Context ctx, DatabaseDescriptor descriptor) {

        /**
         * Get db file or name
         */
        String dbFile, dbName;
        dbName = descriptor.getName();
        File file = descriptor.getFile();


        // The name wins when both are set; the file is used only when getName returns null.
        if (dbName != null) {
            dbFile = ctx.getDatabasePath(dbName).getPath();
        }
        else if (file != null) {

            // A file path is treated as external storage, so opening is refused with
            // DBUnavailableException unless external storage is mounted.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new DBUnavailableException();

            file.getParentFile().mkdirs();
            dbFile = file.getAbsolutePath();
        }
        else {
            throw new SQLiteException("Can't open db. name and file not set");
        }

        return openOrCreateWritable(ctx, dbFile, descriptor);
    }

    /**
     * Open SQLiteDatabase or create if necessary
     */
    private static SQLiteDatabase openOrCreateWritable(Context ctx, String dbPath, DatabaseDescriptor descriptor) {

        Logs.d("SQLiteHelper", "DB#openOrCreateWritable path=" + dbPath);

        // Before opening db make sure all subfolders already exist
        try {
            File f = new File(dbPath);
            f.getParentFile().mkdirs();
        }
        catch (Exception e) {
            Logs.d("SQLiteHelper", "error while creating folder. ignoring", e);
        }

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        int currentVersion = db.getVersion();
        int newVersion = descriptor.getVersion();

        if (currentVersion != newVersion) {

            // A stored version of 0 marks a database that was never stamped, so the full schema is
            // created instead of upgraded. If onCreate throws, the transaction rolls back, the
            // exception propagates and the version stays 0.
            if (currentVersion == 0) {
                // Locking on the descriptor makes threads that share one descriptor run their
                // schema work one at a time.
                synchronized (descriptor) {
                    db.beginTransaction();
                    try {
                        descriptor.onCreate(db);
                        db.setTransactionSuccessful();
                    }
                    finally {
                        db.endTransaction();
                    }
                }
            }
            else {
                // Any other mismatch goes through onUpdate, including a stored version higher than
                // the descriptor's. Example: stored 3 and descriptor 5 give onUpdate(db, 3, 5).
                try {
                    synchronized (descriptor) {
                        db.beginTransaction();
                        try {
                            descriptor.onUpdate(db, currentVersion, newVersion);
                            db.setTransactionSuccessful();
                        }
                        finally {
                            db.endTransaction();
                        }
                    }
                }
                catch (Exception e) {

                    // onUpdate threw before setTransactionSuccessful, so its changes were rolled
                    // back; the schema is then dropped and recreated in a fresh transaction.
                    Logs.d("SQLiteHelper", "error updating db", e);

                    synchronized (descriptor) {
                        db.beginTransaction();
                        try {
                            descriptor.dropAll(db);
                            descriptor.onCreate(db);
                            db.setTransactionSuccessful();
                        }
                        finally {
                            db.endTransaction();
                        }
                    }

                    // Toast failures are swallowed so the rebuilt database is still returned.
                    try {
                        Toast.makeText(ctx, "Database recreated due to an error!", Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e2) {
                    }
                }
            }


            // The version is stamped only after one of the three paths finished without throwing,
            // so the next open with the same descriptor skips schema work.
            db.setVersion(newVersion);
        }


        return db;
    }
}
