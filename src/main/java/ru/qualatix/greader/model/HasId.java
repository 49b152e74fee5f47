/*
 * Gives categories and feeds a shared string id for CommonComparator.
 */
package ru.qualatix.greader.model;

public interface HasId {
    String getId();
}
