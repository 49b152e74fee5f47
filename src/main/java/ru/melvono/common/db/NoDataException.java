package ru.melvono.common.db;

/**
 * Thrown when a query that must return a row returns none.
 */
public class NoDataException extends Exception {
}
