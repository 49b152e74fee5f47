/*
 * Font choices, each paired with the name string kept in cssName.
 */
package ru.valrazo.model;

public enum FontFamily {
    SERIF("serif"),
    ARIAL("arial"),
    MONOSPACE("monospace"),
    ROBOTO("roboto"),
    DEFAULT("default");
    public final String cssName;

    FontFamily(String cssName) {
        this.cssName = cssName;
    }
}
