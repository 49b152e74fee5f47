/*
 * Shows a small indeterminate progress window while a task runs on a background Thread, then
 * passes the result step to whichever activity instance is attached. The Runner survives rotations
 * through onRetainNonConfigurationInstance. deliver is called both when the task ends and on every
 * onCreate, so the result step runs once, as soon as a finished task and an attached activity both
 * exist.
 */
package ru.seldalin.progress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;

/**
 * A dialog-themed activity that runs a ProgressDialogTask: run() on a worker thread, then
 * onPostExecute() on the UI thread, both on the same task instance, and then it finishes. Back and
 * outside taps are ignored, and a rotation keeps the running task instead of starting it again.
 */
public class ProgressDialog extends Activity {
    private static final String EXTRA_TASK = "task";
    /**
     * The end of run is posted here, so done and activity are read and written only on the UI
     * thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The task's thread; outlives a configuration change.
     */
    private static final class Runner extends Thread {
        final ProgressDialogTask task;
        /**
         * The first activity. run receives it even after rotations have replaced it.
         */
        private final Activity ctx;
        /**
         * The current activity; changed on the UI thread only.
         */
        ProgressDialog activity;
        /**
         * Set on the UI thread after run has returned.
         */
        boolean done;

        Runner(ProgressDialogTask task, ProgressDialog activity) {
            this.task = task;
            this.ctx = activity;
            this.activity = activity;
        }

        @Override
        public void run() {
            task.run(ctx);
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    done = true;
                    deliver();
                }
            });
        }

        void deliver() {
            if (done && activity != null) {
                final ProgressDialog a = activity;
                // Cleared before onPostExecute, so a later deliver from onCreate or the posted
                // runnable does nothing and the result is delivered once.
                activity = null;
                task.onPostExecute(a);
                a.finish();
            }
        }
    }

    private Runner runner;

    /**
     * May be called from any thread. The task must be Parcelable or Serializable.
     */
    public static void showProgressDialog(Activity ctx, ProgressDialogTask task) {
        final Intent intent = new Intent(ctx, ProgressDialog.class);
        // Parcelable is checked first, so a task that is both Parcelable and Serializable is sent
        // as Parcelable.
        if (task instanceof Parcelable) {
            intent.putExtra(EXTRA_TASK, (Parcelable) task);
        } else if (task instanceof Serializable) {
            intent.putExtra(EXTRA_TASK, (Serializable) task);
        } else {
            throw new IllegalArgumentException("Task is neither Parcelable nor Serializable: " + task);
        }
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        final LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16dp in pixels; at density 2.0 the padding is 32 px.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        final ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        layout.addView(progress);
        final TextView text = new TextView(this);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);

        runner = (Runner) getLastNonConfigurationInstance();
        if (runner == null) {
            if (savedInstanceState != null) {
                // Recreated after the process died: the task is gone and must not run twice.
                finish();
                return;
            }
            final Object task = getIntent().getExtras().get(EXTRA_TASK);
            runner = new Runner((ProgressDialogTask) task, this);
            runner.start();
        } else {
            // This is a rotation: the running task is kept and only the new instance is attached.
            runner.activity = this;
        }
        // Runs on every create, so a recreated TextView gets the task's text again.
        runner.task.processText(text);
        // Handles a task that finished while no activity was attached, such as between onDestroy
        // and the next onCreate.
        runner.deliver();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return runner;
    }

    @Override
    protected void onDestroy() {
        // Detaches only when this instance is still the attached one, so an old activity's destroy
        // never unhooks a newer one.
        if (runner != null && runner.activity == this) {
            runner.activity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // ignored while the task runs
    }
}
