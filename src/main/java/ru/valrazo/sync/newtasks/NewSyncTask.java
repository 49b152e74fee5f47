/*
 * Base for background sync tasks that run on one account and report progress and errors.
 * doInBackground(Void...) loads the account and its Api on first run, then calls the subclass's
 * doInBackground(). Any exception is returned instead of thrown, so onPostExecute decides how to
 * report it. The lifecycle pairs up work between the two ends: onPreExecute registers a stop
 * receiver and marks the item as syncing, and onPostExecute undoes both. Cancellation goes through
 * onPostExecute as well. Progress values are -1.0 for queued, 0.0 for started, 1.0 for done and -2
 * for failed, each tagged with the task's priority.
 */
package ru.valrazo.sync.newtasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.CancellationException;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.AbstractProgressTask;
import ru.melvono.common.task.ProgressListener;
import ru.brisarex.ExceptionTools;
import ru.qualatix.api.Api;
import ru.qualatix.api.ApiFactory;
import ru.qualatix.greader.UnauthorizedException;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.errors.ErrorHandler;
import ru.valrazo.model.Account;
import ru.valrazo.services.InitService;
import ru.valrazo.services.ValraZoService;
import ru.valrazo.sync.RetryDialog;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.ui.accounts.AccountExpiredActivity;

public abstract class NewSyncTask extends AbstractProgressTask<Void, SyncTaskProgress, Exception> {

    protected final long accountId;
    protected final SyncItem item;
    /**
     * Filled on the first doInBackground run. A subclass that sets it beforehand skips the DAO
     * lookup, but then must also have a reader, because reader is only created in the same branch.
     */
    protected Account loaded;
    private Api reader;

    /**
     * Set to false on both the success and the failure path before onPostExecute runs. It is
     * volatile because it is written on the worker thread and read by isRunning from other
     * threads.
     */
    private volatile boolean running = true;

    public boolean isRunning() {
        return running;
    }

    /**
     * Active only between onPreExecute and onPostExecute. It cancels this task only when the
     * broadcast's item equals this task's item, so a stop for another account or sync type leaves
     * the task running.
     */
    protected final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncItem item = (SyncItem) intent.getSerializableExtra("item");
            if (item.equals(NewSyncTask.this.item))
                cancel(true);
        }
    };

    /**
     * @param accountId   accountId
     * @param progressListener  progressListener. Can be null.
     * @param item  item for retry-notification
     */
    public NewSyncTask(long accountId, ProgressListener<SyncTaskProgress> progressListener, SyncItem item) {
        super(progressListener);
        this.accountId = accountId;
        this.item = item;
        // Publishes -1.0, which means queued but not started.
        this.publishProgress(new SyncTaskProgress(-1.0, getPriority()));
    }

    /**
     * Account id 7 gives 20000007 here, 10000007 for success and 30000007 for progress, so each
     * account gets its own slot for each kind of notification.
     */
    public static int getSyncErrorNotificationId(long accountId) {
        return 20000000 + (int) accountId;
    }

    public static int getSyncSuccessNotificationId(long accountId) {
        return 10000000 + (int) accountId;
    }

    public static int getSyncProgressNotificationId(long accountId) {
        return 30000000 + (int) accountId;
    }

    public static synchronized void initAutoSync() {
        ValraZo.getCtx().startService(new Intent(ValraZo.getCtx(), InitService.class));
    }

    /**
     * With no item there is no retry intent. onPostExecute then skips the error notification and
     * the retry queue. The extras match what RetryIntentReceiver reads.
     */
    private Intent getRetryIntent() {
        return item == null ? null : new Intent("ru.valrazo.beta.prefix.RetryIntent")
                .putExtra("item", item).putExtra("accountId", accountId);
    }

    @Override
    protected final Exception doInBackground(Void... params) {
        try {
            if (loaded == null) {
                loaded = ValraZo.getReadDao().getAccount(accountId);
                reader = ApiFactory.create(loaded.accountType);
            }
            reader.setAccount(loaded);

            // 0.0 marks the task as started. NotificationSyncTask shows this value as an
            // indeterminate bar.
            this.publishProgress(new SyncTaskProgress(0.0, getPriority()));
            Logs.d("Sync/Info", getClass().getSimpleName());
            // Exceptions from the subclass end up in the catch block and become the task's result.
            doInBackground();
            running = false;
            return null;
        } catch (Exception e) {
            running = false;
            if (Logs.enabled)
                Logs.d(null, "Error in sync task", e);
            else
                Log.e(Logs.TAG, "Error in sync task", e);
            return e;
        }
    }

    protected abstract void doInBackground() throws Exception;

    @Override
    protected void onPreExecute() {
        // Registered here and unregistered in onPostExecute. Every path that ends the task must
        // reach onPostExecute, or the receiver leaks.
        ValraZo.getCtx().registerReceiver(stopReceiver, new IntentFilter("ru.valrazo.beta.prefix.ACTION_STOP_SYNC"));
        super.onPreExecute();
        if (item != null) {
            if (Logs.enabled)
                Logs.d("Task/Sync", "sending ACTION_SYNC intent. syncing=true; item=" + item);
            Sync.setSyncing(item, true);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Sends cancellation through the normal completion cleanup. The receiver is unregistered,
        // -2 is published and the syncing flag is cleared. The CancellationException is excluded
        // from the error screen.
        onPostExecute(new CancellationException());
    }

    protected static class NotificationDescription {
        public final int msgId;
        public final int iconId;

        public NotificationDescription(int msgId, int iconId) {
            this.msgId = msgId;
            this.iconId = iconId;
        }
    }

    protected abstract int getPriority();

    protected abstract boolean isRoot(Exception result);

    protected final NotificationManager nm = (NotificationManager) ValraZo.getCtx()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Tapping the notification opens RetryDialog carrying the retry intent. The account's error id
     * is used as the PendingIntent request code, which keeps pending intents for different
     * accounts apart.
     */
    private void showErrorNotification(Intent retryIntent) {
        Notification notification = new Notification(android.R.drawable.stat_notify_error,
                loaded.label, System.currentTimeMillis());

        Intent intent = new Intent(ValraZo.getCtx(), RetryDialog.class);
        intent.putExtra("retryIntent", retryIntent);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(ValraZo.getCtx(),
                NewSyncTask.getSyncErrorNotificationId(loaded.id), intent, 0);

        notification.setLatestEventInfo(ValraZo.getCtx(), loaded.label, ValraZo
                .getCtx().getString(R.string.error), pendingIntent);

        nm.notify(NewSyncTask.getSyncErrorNotificationId(loaded.id), notification);
    }

    @Override
    protected void onPostExecute(Exception result) {
        super.onPostExecute(result);
        ValraZo.getCtx().unregisterReceiver(stopReceiver);
        // 1.0 reports success and -2 reports failure.
        if (result == null)
            this.publishProgress(new SyncTaskProgress(1.0, getPriority()));
        else {
            this.publishProgress(new SyncTaskProgress(-2, getPriority()));
        }
        // Only root tasks report errors to the user. Tasks whose isRoot returns false leave the
        // reporting to whoever runs them.
        if (result != null && isRoot(result)) {
            Intent ri = getRetryIntent();
            if (result instanceof UnauthorizedException) {
                // The static flag lets only the first unauthorized failure open
                // AccountExpiredActivity. Later failures only queue their retry intents.
                if (!UnauthorizedException.regeneratingToken) {
                    if (Logs.enabled)
                        Logs.d("Task/Sync", "UnauthorizedException is caught and activity started");
                    Intent generateIntent = new Intent(ValraZo.getCtx(), AccountExpiredActivity.class);
                    generateIntent.putExtra("accountId", accountId);
                    generateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ValraZo.getCtx().startActivity(generateIntent);
                    UnauthorizedException.regeneratingToken = true;
                }
                if (ri != null)
                    UnauthorizedException.retryIntents.add(ri);
            } else {
                // A network error with a retry intent gives a notification if the setting is on
                // and the account is loaded, and a toast otherwise. A network error without a
                // retry intent falls through to the ErrorHandler branch.
                if (ExceptionTools.isNetworkError(result) && ri != null) {
                    if (ValraZo.getSettings().errorNotification && loaded != null)
                        showErrorNotification(ri);
                    else
                        Toast.makeText(ValraZo.getCtx(), R.string.network_error, Toast.LENGTH_LONG).show();
                } else if (!(result instanceof CancellationException)) {
                    Intent i = new Intent(ValraZo.getCtx(), ErrorHandler.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("stacktrace", ExceptionTools.getStacktrace(result));
                    ValraZo.getCtx().startActivity(i);
                }
            }
        }
        if (item != null) {
            if (Logs.enabled)
                Logs.d("Task/Sync", "sending ACTION_SYNC intent. syncing=false; item=" + item);
            Sync.setSyncing(item, false);
        }
        ValraZoService.setRunning(this, false, null);
    }

    /**
     * Rethrows an exception that a nested task returned as its result, so it propagates out of the
     * caller's doInBackground.
     */
    protected void checkAndThrow(Exception result) throws Exception {
        if (result != null)
            throw result;
    }

    /**
     * Broadcasts a stop request. Every running task whose item equals this one cancels itself.
     */
    public static void stopTask(SyncItem item) {
        ValraZo.getCtx().sendBroadcast(new Intent("ru.valrazo.beta.prefix.ACTION_STOP_SYNC").putExtra("item", item));
    }

    public Api getReader() {
        return reader;
    }
}
