package ru.melvono.common.db;

import android.database.sqlite.SQLiteException;

/**
 * Время от времени это исключение бывает брошено
 * вместо SQLiteException()
 */
public class DBUnavailableException extends SQLiteException {


}
