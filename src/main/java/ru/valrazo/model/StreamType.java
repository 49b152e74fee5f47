/*
 * Stream kinds with the integer codes stored for them: 0, 1 and 2.
 */
package ru.valrazo.model;

public enum StreamType {
    FEED(0), CAT(1), ALL(2);
    public final int sql;

    StreamType(int sql) {
        this.sql = sql;
    }
}
