/*
 * Immutable pair of a sync task's progress value and its priority.
 */
package ru.valrazo.sync.newtasks;

public final class SyncTaskProgress {
    public final double progress;
    public final int priority;

    public SyncTaskProgress(double progress, int priority) {
        this.progress = progress;
        this.priority = priority;
    }
}
