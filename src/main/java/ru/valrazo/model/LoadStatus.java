/*
 * Cache states of an item, each with the integer stored for it.
 */
package ru.valrazo.model;

public enum LoadStatus {
    ERROR(-2), RELOAD(-1), NONE(0), OK(3);
    public final int sql;

    LoadStatus(int sql) {
        this.sql = sql;
    }

    /**
     * 0, -1 and -2 map to NONE, RELOAD and ERROR; any other value reads as OK, so 1 or 5 count as
     * loaded just like 3.
     */
    public static LoadStatus fromSql(int sql) {
        LoadStatus r;
        switch (sql) {
            case 0:
                r = LoadStatus.NONE;
                break;
            case -1:
                r = LoadStatus.RELOAD;
                break;
            case -2:
                r = LoadStatus.ERROR;
                break;
            default:
                r = LoadStatus.OK;
        }
        return r;
    }
}
