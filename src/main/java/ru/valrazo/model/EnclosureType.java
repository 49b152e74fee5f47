/*
 * Media enclosure kinds, each with a MIME wildcard pattern, null for NONE.
 */
package ru.valrazo.model;

public enum EnclosureType {
    NONE(null),
    VIDEO("video/*"),
    AUDIO("audio/*");
    public final String str;

    EnclosureType(String str) {
        this.str = str;
    }

    /**
     * 1 gives VIDEO and 2 gives AUDIO; every other integer, including 0 and unknown codes, falls
     * back to NONE.
     */
    public static EnclosureType parse(int sql) {
        EnclosureType t;
        switch (sql) {
            case 1:
                t = VIDEO;
                break;
            case 2:
                t = AUDIO;
                break;
            default:
                t = NONE;
        }
        return t;
    }
}
