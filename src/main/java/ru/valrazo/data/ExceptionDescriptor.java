/*
 * Defines a separate database named "error_data" at version 1 whose only table, exc, stores stack
 * trace text under an autoincrement id; upgrades do nothing and dropAll drops that table.
 * getInstance lazily creates the single instance under the class lock.
 */
package ru.valrazo.data;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import ru.melvono.common.db.DatabaseDescriptor;

public final class ExceptionDescriptor implements DatabaseDescriptor {

    private static ExceptionDescriptor instance;

    public static synchronized ExceptionDescriptor getInstance() {
        if (instance == null) instance = new ExceptionDescriptor();
        return instance;
    }

    private ExceptionDescriptor() {
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public String getName() {
        return "error_data";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table exc(_id integer primary key autoincrement, stacktrace text not null);");
    }

    @Override
    public void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void dropAll(SQLiteDatabase db) {
        db.execSQL("drop table exc");
    }
}
