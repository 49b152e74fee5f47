/*
 * Maps between adapter positions and data positions in both directions.
 */
package ru.melvono.common.content;

public interface IncorrectOrderAdapter {
    public int getDataPos(int adapterPos);
    public int getAdapterPos(int dataPos);
}
