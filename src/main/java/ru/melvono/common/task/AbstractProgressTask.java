/*
 * Forwards progress updates to an optional ProgressListener. A null listener is allowed, and
 * updates are then dropped.
 */
package ru.melvono.common.task;

public abstract class AbstractProgressTask<Params, Progress, Result> extends ModernAsyncTask<Params, Progress, Result> {
    private final ProgressListener<Progress> listener;

    protected AbstractProgressTask(ProgressListener<Progress> listener) {
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        if (listener != null) {
            listener.onProgressUpdate(args);
        }
    }
}
