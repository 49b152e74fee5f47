/*
 * Switch listener that also receives scroll offsets and the ViewFlow it follows.
 */
package ru.seldalin.viewflow;

public interface FlowIndicator extends ViewSwitchListener {
    void onScrolled(int h, int v, int oldh, int oldv);

    void setViewFlow(ViewFlow view);
}
