/*
 * Callback that receives the position and view after a switch.
 */
package ru.seldalin.viewflow;

import android.view.View;

public interface ViewSwitchListener {
    void onSwitched(int position, View view);
}
