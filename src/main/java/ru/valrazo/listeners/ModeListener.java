/*
 * Receives the new online state each time ModeManager detects that it has changed.
 */
package ru.valrazo.listeners;

public interface ModeListener {
    public void onModeChange(boolean newOnline);
}
