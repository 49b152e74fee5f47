/*
 * Callbacks for saving and restoring state in a Bundle, destroying, and recycling.
 */
package ru.seldalin.viewflow;

import android.os.Bundle;

public interface SavingStateWidget {
    void restoreFlowState(Bundle state);

    void saveFlowState(Bundle bundle);

    void onDestroy();

    int getRecycleCount();

    void onRecycle();
}
