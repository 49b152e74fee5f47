/*
 * Tag change states, each carrying its stored integer code.
 */
package ru.valrazo.model;

public enum TagState {
    NONE(0), ADDDED(1), REMOVED(2);
    public final int sql;

    TagState(int sql) {
        this.sql = sql;
    }

    /**
     * Maps 0 and 1 directly and treats every other integer, negatives included, as REMOVED.
     */
    public static TagState valueOf(int sql) {
        final TagState r;
        switch (sql) {
            case 0:
                r = NONE;
                break;
            case 1:
                r = ADDDED;
                break;
            default:
                r = REMOVED;
        }
        return r;
    }
}
