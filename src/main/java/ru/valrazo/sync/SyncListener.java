package ru.valrazo.sync;

/**
 * Told when a sync item starts and when the last running copy of it ends; always called on the UI
 * thread.
 */
public interface SyncListener {
    void onSyncStart(SyncItem item);

    void onSyncEnd(SyncItem item);
}
