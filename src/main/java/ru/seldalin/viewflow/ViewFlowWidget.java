/*
 * Two methods for reading and setting a widget's visibility flag.
 */
package ru.seldalin.viewflow;

public interface ViewFlowWidget {
    boolean isVisible();
    void setVisible(boolean visible);
}
