/*
 * Base for content providers that load data on a shared background thread and deliver the result
 * on the thread that created the provider. refresh posts a message to the worker, whose handler
 * calls loadInBackground and sends the result to completeHandler. That handler sets initCompleted,
 * passes the result to afterLoad, then tells listeners they are ready. Listener registration and
 * notification throw unless called on the creating thread.
 */
package ru.melvono.common.content;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

public abstract class AsyncContentProvider<ContentType, LoadResult> implements MyContentProvider<ContentType> {

    /**
     * Started once when the class loads and shared by every instance, so loads from all providers
     * run one at a time on this thread.
     */
    private static final HandlerThread sWorkerThread;

    static {
        sWorkerThread = new HandlerThread("AsyncContentProvider-worker");
        sWorkerThread.start();
    }

    private volatile boolean initCompleted = false;
    /**
     * Bound to the looper of the creating thread, so afterLoad and onReady run there; creating a
     * provider on a thread without a looper fails.
     */
    private final Handler completeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            initCompleted = true;
            afterLoad((LoadResult) msg.obj);
            notifyListenersReady();
        }
    };

    private final Set<MyContentListener> listeners = new HashSet<MyContentListener>(1);
    private final BackgroundHandler backgroundHandler = new BackgroundHandler(sWorkerThread.getLooper());
    private final Thread uiThread = Thread.currentThread();

    private class BackgroundHandler extends Handler {
        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoadResult result = loadInBackground();
            completeHandler.obtainMessage(0, result)
                    .sendToTarget();
        }
    }

    /**
     * Runs before subclass field initializers, so an afterCreate override sees those fields unset
     * while the first load is already queued.
     */
    protected AsyncContentProvider() {
        afterCreate();
    }

    protected void afterCreate() {
        refresh();
    }

    /**
     * Listeners get onBeforeRefresh at once and onReady only after the load; each call queues a
     * separate load.
     */
    public final void refresh() {
        notifyListenersBeforeRefresh();
        backgroundHandler.obtainMessage(0).sendToTarget();
    }

    /*
        Runs in CALLER thread
     */
    public void notifyListenersReady() {
        // uiThread is captured at construction, so any other caller thread gets an exception.
        if (uiThread != Thread.currentThread()) {
            throw new RuntimeException("Called from wrong thread");
        }

        for (MyContentListener listener : listeners) {
            listener.onReady();
        }
    }

    /*
        Runs in CALLER thread
     */
    private void notifyListenersBeforeRefresh() {
        if (uiThread != Thread.currentThread()) {
            throw new RuntimeException("Called from wrong thread");
        }

        for (MyContentListener listener : listeners) {
            listener.onBeforeRefresh();
        }
    }

    @Override
    public boolean initCompleted() {
        return initCompleted;
    }

    /*
        Runs in CALLER thread
     */
    @Override
    public void addContentListener(MyContentListener listener) {
        if (uiThread != Thread.currentThread()) {
            throw new RuntimeException("Called from wrong thread");
        }
        listeners.add(listener);
    }

    /*
        Runs in CALLER thread
     */
    @Override
    public void removeContentListener(MyContentListener listener) {
        if (uiThread != Thread.currentThread()) {
            throw new RuntimeException("Called from wrong thread");
        }
        listeners.remove(listener);
    }

    /*
        Runs in CALLER thread
     */
    protected abstract void afterLoad(LoadResult result);

    /*
        Runs in BACKGROUND thread
     */
    protected abstract LoadResult loadInBackground();
}
