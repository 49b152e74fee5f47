/*
 * executeOnExecutor moves the task from PENDING to RUNNING, calls onPreExecute and submits a
 * FutureTask. Its Callable runs doInBackground and then, in a finally, postResult, whose posted
 * flag lets only the first of call() and Worker.done() schedule the main-looper callback. The
 * default executor wraps each runnable in Prioritized so the shared PriorityBlockingQueue orders
 * work by priority, then by submission order. Status becomes FINISHED only inside that callback.
 */
package ru.melvono.common.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * AsyncTask with a parallel default pool ordered by priority. onPreExecute runs on the thread that
 * calls execute, doInBackground on the executor, and onProgressUpdate, onPostExecute and
 * onCancelled on the main looper. A task ends in exactly one of onPostExecute and onCancelled.
 */
public abstract class ModernAsyncTask<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Runnables that carry a priority; on THREAD_POOL_EXECUTOR the lower value runs first.
     */
    public interface HasPriority {
        int getTaskPriority();
    }

    /**
     * Bound to the main looper at class load, so callbacks reach the UI thread whichever thread
     * runs the task.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread t = new Thread(r, "ModernAsyncTask #" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    };

    private static final AtomicLong sequence = new AtomicLong();

    /**
     * Queue entry: ordered by priority, then first in first out.
     */
    private static final class Prioritized implements Runnable, Comparable<Prioritized> {
        private final Runnable r;
        private final int priority;
        /**
         * Assigned when the wrapper is built, which is at submission; ties between equal
         * priorities therefore keep submission order.
         */
        private final long seq = sequence.getAndIncrement();

        Prioritized(Runnable r) {
            this.r = r;
            // Only runnables implementing HasPriority, such as Worker, carry a priority; all
            // others rank as 0.
            this.priority = r instanceof HasPriority ? ((HasPriority) r).getTaskPriority() : 0;
        }

        @Override
        public void run() {
            r.run();
        }

        @Override
        public int compareTo(Prioritized o) {
            // Example: priorities 0 and -1 queued in that order run -1 first; two tasks at 0 run
            // in sequence order.
            return priority != o.priority ? (priority < o.priority ? -1 : 1) : Long.compare(seq, o.seq);
        }
    }

    /**
     * A pool on an unbounded queue never grows past its core size, so the core is large enough
     * for tasks that wait on other tasks of this pool.
     */
    private static final int POOL_SIZE = Math.max(5, Runtime.getRuntime().availableProcessors() + 1);
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), THREAD_FACTORY);

    static {
        // Idle threads, core ones included, end after 30 seconds, so the pool holds no threads
        // while unused.
        POOL.allowCoreThreadTimeOut(true);
    }

    /**
     * Parallel; used by execute().
     */
    public static final Executor THREAD_POOL_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable r) {
            // Every runnable is wrapped because a PriorityBlockingQueue requires Comparable
            // elements.
            POOL.execute(new Prioritized(r));
        }
    };

    /**
     * A fresh cached pool, so tasks that block on their children never starve the shared pool.
     */
    public static Executor newExecutor() {
        // Built with THREAD_FACTORY, so its threads are daemon threads too.
        return Executors.newCachedThreadPool(THREAD_FACTORY);
    }

    private volatile Status status = Status.PENDING;
    /**
     * Set by cancel and also when doInBackground throws, so a failed task ends in onCancelled.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * True once call() starts; Worker.done uses it to tell a task cancelled before running from
     * one that ran.
     */
    private final AtomicBoolean invoked = new AtomicBoolean();
    private final AtomicBoolean posted = new AtomicBoolean();
    private volatile Params[] params;

    private final FutureTask<Result> future = new Worker(new Callable<Result>() {
        @Override
        public Result call() throws Exception {
            invoked.set(true);
            Result result = null;
            try {
                // Lowers the priority of the pool thread; the thread keeps this priority for later
                // tasks.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                result = doInBackground(params);
            } catch (Throwable t) {
                cancelled.set(true);
                // Rethrown so the FutureTask records the failure and done() reports it.
                throw t;
            } finally {
                // In a finally, so a result, or null after a failure, is posted even when
                // doInBackground throws.
                postResult(result);
            }
            return result;
        }
    });

    private final class Worker extends FutureTask<Result> implements HasPriority {
        Worker(Callable<Result> callable) {
            super(callable);
        }

        @Override
        public int getTaskPriority() {
            return ModernAsyncTask.this.getTaskPriority();
        }

        @Override
        protected void done() {
            // Cancelled before it ran: nothing else will finish the task.
            if (!invoked.get()) {
                postResult(null);
                return;
            }
            try {
                get();
            } catch (ExecutionException e) {
                // As with AsyncTask, a failing doInBackground is an uncaught error.
                throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
            } catch (CancellationException | InterruptedException e) {
                // the result was posted by call()
            }
        }
    }

    private void postResult(final Result result) {
        // Only the first caller gets through: call()'s finally, or done() for a task cancelled
        // before it ran.
        if (!posted.compareAndSet(false, true)) return;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Decided on the main thread at delivery, so a cancel that lands after
                // doInBackground returned but before this runs still gives onCancelled.
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
                // Set after the callback, so getStatus still reads RUNNING inside onPostExecute.
                status = Status.FINISHED;
            }
        });
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs instead of onPostExecute once a cancelled task ends; result may be null.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * Lower values run first on THREAD_POOL_EXECUTOR.
     */
    public int getTaskPriority() {
        return 0;
    }

    public final Status getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        // The flag is set first, so isCancelled is true even when cancel returns false because the
        // task had already completed.
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Returns once doInBackground has returned, before onPostExecute; throws CancellationException
     * for a cancelled task.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @SafeVarargs
    public final ModernAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /**
     * @throws IllegalStateException if the task was already executed
     */
    @SafeVarargs
    public final ModernAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // The lock makes the PENDING check and the move to RUNNING a single step, so two threads
        // calling execute cannot both start the task.
        synchronized (this) {
            if (status != Status.PENDING) {
                throw new IllegalStateException("Cannot execute task: it is " + status);
            }
            status = Status.RUNNING;
        }
        // onPreExecute runs on the caller's thread, before the params are stored and the task is
        // submitted.
        onPreExecute();
        this.params = params;
        exec.execute(future);
        return this;
    }

    /**
     * May be called from any thread, also from a constructor or after the task finished; dropped
     * once the task is cancelled.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Checked only on the calling thread; a cancel that comes after posting still lets
        // onProgressUpdate run.
        if (isCancelled()) return;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }
}
