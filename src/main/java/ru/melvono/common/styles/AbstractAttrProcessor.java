/*
 * Base for attribute processors; it holds the attribute id passed at construction and returns it
 * from getAttrId.
 */
package ru.melvono.common.styles;

public abstract class AbstractAttrProcessor implements AttrProcessor {

    protected final int attr;

    public AbstractAttrProcessor(int attr) {
        this.attr = attr;
    }

    @Override
    public int getAttrId() {
        return attr;
    }
}
