package ru.melvono.common.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/**
 * Describes one SQLite database for SQLiteHelper: where it lives, which schema version it expects,
 * and how to build, migrate or wipe its schema.
 */
public interface DatabaseDescriptor {

    /**
     * Return db file. Used when name is null
     */
    File getFile();

    /**
     * Return db name. If null - file is required
     */
    String getName();

    /**
     * Return db version
     */
    int getVersion();

    /**
     * Create db structure
     */
    void onCreate(SQLiteDatabase db);

    /**
     * Update db
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) throws IOException;

    /**
     * Drop all db
     * @param db
     */
    void dropAll(SQLiteDatabase db);

}
