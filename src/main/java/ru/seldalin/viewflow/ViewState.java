/*
 * States passed to onChangeViewState. ACTIVE starts loading at placeholder slots.
 */
package ru.seldalin.viewflow;

public enum ViewState {
    ACTIVE, INACTIVE, DETACHED
}
