/*
 * Lets an adapter report whether it is ready through one boolean query.
 */
package ru.melvono.common.content;

public interface AsyncAdapter {
    public boolean isReady();
}
