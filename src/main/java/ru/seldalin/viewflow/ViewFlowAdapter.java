/*
 * Adapter that also chooses a position after data changes and reacts to view-state changes.
 */
package ru.seldalin.viewflow;

import android.view.View;
import android.widget.Adapter;

public interface ViewFlowAdapter extends Adapter {
    public int findPosOnChanged(int newVisualPos, int oldVisualPos, ViewFlow view);
    public void onChangeViewState(View view, ViewState state, int pos);
}
