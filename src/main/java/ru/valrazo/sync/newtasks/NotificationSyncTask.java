/*
 * Combines the progress of several sync steps, each identified by its priority, into a single
 * status-bar progress notification for an account. Child tasks report through listener, which
 * keeps the latest SyncTaskProgress per priority. updateStatus then shows the lowest priority that
 * is mid-progress, or, once nothing is pending, a new-posts notification. onPostExecute records
 * priority 0 as done, which lets that final step happen. Cancelling broadcasts stop requests for
 * every sync type of the account.
 */
package ru.valrazo.sync.newtasks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.melvono.common.task.ProgressListener;
import ru.qualatix.greader.model.PostsContainer;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.Account;
import ru.valrazo.services.ValraZoService;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.ui.feeds.FeedListActivity;
import ru.valrazo.ui.post.PostActivity;
import ru.valrazo.ui.post.TabletPostActivity;
import ru.valrazo.ui.posts.PostListActivity;
import ru.valrazo.ui.twopane.TabletActivity;

public abstract class NotificationSyncTask extends NewSyncTask {
    /**
     * These two fields throttle progress updates; see showNotification(int,
     * NotificationDescription, SyncTaskProgress).
     */
    private long lastNotificationTime;
    private int lastNotificationPriority;

    /**
     * Keyed by step priority and read-only after the static block. Priorities with no entry get a
     * null description.
     */
    private static final Map<Integer, NotificationDescription> taskDescriptions = new TreeMap<Integer, NotificationDescription>();

    // keyed by task priority
    static {
        taskDescriptions.put(1, new NotificationDescription(R.string.full_sync_notification, android.R.drawable.stat_notify_sync));
        taskDescriptions.put(100, new NotificationDescription(R.string.sync_subscriptions, android.R.drawable.stat_notify_sync));
        taskDescriptions.put(200, new NotificationDescription(R.string.stream_sync, android.R.drawable.stat_notify_sync));
        taskDescriptions.put(210, new NotificationDescription(R.string.mark_all_as_read_notification, android.R.drawable.stat_notify_sync));
        taskDescriptions.put(500, new NotificationDescription(R.string.progress_saving_posts, android.R.drawable.stat_sys_download));
        taskDescriptions.put(501, new NotificationDescription(R.string.progress_saving_images, android.R.drawable.stat_sys_download));
        taskDescriptions.put(502, new NotificationDescription(R.string.progress_saving_enclosures, android.R.drawable.stat_sys_download));
    }

    /**
     * Static, so the count adds up across tasks and accounts. Nothing in this class resets it.
     */
    public static int newPostsCount = 0;
    /**
     * TreeMap keeps priorities in ascending order. Because of this, updateStatus shows the
     * lowest-numbered step that is in progress.
     */
    private final Map<Integer, SyncTaskProgress> progressMap = new TreeMap<Integer, SyncTaskProgress>();

    /**
     * @param accountId   accountId
     * @param syncItem syncItem
     */
    public NotificationSyncTask(long accountId, SyncItem syncItem) {
        super(accountId, null, syncItem);
        // Starting a new sync removes this account's previous error and success notifications.
        nm.cancel(NewSyncTask.getSyncErrorNotificationId(accountId));
        nm.cancel(NewSyncTask.getSyncSuccessNotificationId(accountId));
    }

    protected final PostsContainer postsContainer = new PostsContainer();

    /**
     * Each update replaces the stored progress for its priority and then recomputes the
     * notification.
     */
    protected final ProgressListener<SyncTaskProgress> listener = new ProgressListener<SyncTaskProgress>() {
        @Override
        public void onProgressUpdate(Object... values) {
            SyncTaskProgress p = (SyncTaskProgress) values[0];
            progressMap.put(p.priority, p);
            updateStatus();
        }
    };
    /**
     * Each task gets its own executor, which execute() uses.
     */
    protected final Executor executor = ModernAsyncTask.newExecutor();

    public void execute() {
        executeOnExecutor(executor);
    }

    @Override
    protected boolean isRoot(Exception result) {
        return true;
    }

    @Override
    protected void onPostExecute(Exception result) {
        super.onPostExecute(result);
        // Runs after the base cleanup and marks priority 0 as finished. This lets updateStatus see
        // every step as done and post the summary.
        listener.onProgressUpdate(new SyncTaskProgress(1.0, 0));
    }

    @Override
    protected int getPriority() {
        return 0;
    }

    /**
     * Example: {0: -1.0, 200: 0.4} shows the priority-200 notification with a bar at 40. {0: 1.0,
     * 100: -2} finds an error, so it cancels the progress notification and returns without a
     * summary. It continues only when every entry is 1.0 or another value that is not -1.0 or -2.
     */
    private void updateStatus() {
        boolean foundUnfinished = false, foundError = false;
        for (Integer priority : progressMap.keySet()) {
            SyncTaskProgress p = progressMap.get(priority);
            if (p.progress >= 0 && p.progress < 1.0) {
                showNotification(priority, taskDescriptions.get(priority), p);
                return;
            } else if (p.progress == -1.0)
                foundUnfinished = true;
            else if (p.progress == -2.0)
                foundError = true;
        }
        if (foundUnfinished || foundError) {
            if (foundError)
                nm.cancel(getSyncProgressNotificationId(accountId));
            return;
        }

        // Adds this sync's new ids to the running total.
        newPostsCount += postsContainer.getNewIds().size();

        // Notifies only when the setting is on, there are new posts, and none of the app's post or
        // feed screens is in front.
        if (ValraZo.getSettings().showNotification && newPostsCount > 0
                && !isAnyActivityActive()) {
            String msg = ValraZo.getCtx().getString(
                    R.string.new_posts_notification);
            // "$N$" in the string resource is replaced by the count.
            msg = msg.replace("$N$", "" + newPostsCount);
            if (!ValraZo.getSettings().simpleNotification)
                msg += ". "
                        + ValraZo.getCtx().getString(
                        R.string.new_posts_notification2);
            showNotification(loaded, loaded.label, msg,
                    getSyncSuccessNotificationId(accountId));
        }
        nm.cancel(getSyncProgressNotificationId(accountId));
    }

    private static boolean isAnyActivityActive() {
        return FeedListActivity.isActive() || PostListActivity.isActive()
                || PostActivity.isActive() || TabletActivity.isActive()
                || TabletPostActivity.isActive();
    }

    private void showNotification(Account account, String title, String text,
                                  int nId) {
        Notification notification = new Notification(
                R.drawable.valrazo_notification, null,
                System.currentTimeMillis());

        Intent intent = new Intent(ValraZo.getCtx(),
                FeedsActivity.getMainActivityClass());
        intent.putExtra("account", account);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                ValraZo.getCtx(), nId, intent, 0);

        notification.setLatestEventInfo(ValraZo.getCtx(), title, text,
                pendingIntent);
        if (Logs.enabled)
            Logs.d("Task/Sync", "nm.notify " + notification);
        nm.notify(nId, notification);
    }

    /**
     * Skipped when cancelled. Repeats for the same priority within 2000 ms are dropped, but a
     * change of priority is shown at once.
     */
    private void showNotification(int priority, NotificationDescription d, SyncTaskProgress p) {
        if (isCancelled()) {
            return;
        }
        if (lastNotificationPriority == priority
                && Math.abs(System.currentTimeMillis() - lastNotificationTime) < 2000) {
            return;
        }
        lastNotificationPriority = priority;
        lastNotificationTime = System.currentTimeMillis();

        int id = getSyncProgressNotificationId(accountId);

        Notification notification = new Notification(d.iconId, null, System
                .currentTimeMillis());

        RemoteViews view = new RemoteViews(ValraZo.getCtx().getPackageName(),
                R.layout.progress_in_status_bar);
        notification.contentView = view;
        String colorS = ValraZo.getSettings().notificationColor;
        // "DEFAULT" keeps the layout's own text colours, "BLACK" uses black, and any other value
        // uses white.
        if (!"DEFAULT".equals(colorS)) {
            int color = Color.WHITE;
            if ("BLACK".equals(colorS))
                color = Color.BLACK;
            view.setTextColor(R.id.mainText, color);
            view.setTextColor(R.id.subText, color);
        }

        Intent intent = new Intent(ValraZo.getCtx(),
                FeedsActivity.getMainActivityClass());
        intent.putExtra("account", loaded);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notification.contentIntent = PendingIntent.getActivity(
                ValraZo.getCtx(), id, intent, 0);

        notification.icon = d.iconId;
        view.setTextViewText(R.id.mainText, ValraZo.getCtx().getString(
                d.msgId));
        // 0.0 shows an indeterminate bar. Other values are scaled, so 0.37 gives 37 out of 100.
        if (p.progress == 0.0)
            view.setProgressBar(R.id.progressBar, 100, 50, true);
        else
            view.setProgressBar(R.id.progressBar, 100,
                    (int) (p.progress * 100.0), false);
        view.setTextViewText(R.id.subText, loaded.label);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        if (Logs.enabled)
            Logs.d("Task/Sync", "nm.notify " + notification);
        // The notification is handed to ValraZoService rather than posted through nm, and only
        // while the task is still running.
        if (isRunning())
            ValraZoService.setRunning(this, true, notification);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Broadcasts a stop for every sync type of this account, so child tasks with matching
        // items cancel too.
        stopTask(new SyncItem(accountId, Sync.SAVE_STATUS));
        stopTask(new SyncItem(accountId, Sync.SUBSCRIPTIONS));
        stopTask(new SyncItem(accountId, Sync.FULL_STREAM));
        stopTask(new SyncItem(accountId, Sync.LOAD_CONTENT));
        stopTask(new SyncItem(accountId, Sync.LOAD_IMAGES));
        stopTask(new SyncItem(accountId, Sync.LOAD_ENCLOSURES));
        nm.cancel(getSyncProgressNotificationId(accountId));
    }

    @Override
    protected abstract void doInBackground() throws Exception;
}
