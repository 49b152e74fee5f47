/*
 * Lists the sync kinds and keeps the static registry of which SyncItem values are running and who
 * listens. Tasks call setSyncing with true when they start and false when they end. setSyncing
 * counts copies per item, tells listeners on the main handler only when an item first starts or
 * last ends, and broadcasts a sync event on every call. The remaining helpers start tasks on the
 * shared thread pool, and all registry methods lock the Sync class.
 */
package ru.valrazo.sync;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.brisarex.MapTools;
import ru.melvono.common.task.ModernAsyncTask;
import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.Feed;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Account;
import ru.valrazo.sync.newtasks.LoadReadStatusesTask;
import ru.valrazo.sync.newtasks.LoadSubscriptionsTask;
import ru.valrazo.sync.newtasks.LoadUnreadCountTask;
import ru.valrazo.sync.newtasks.NewSyncTask;
import ru.valrazo.sync.newtasks.SaveStatusesTask;
import ru.valrazo.sync.newtasks.SyncStreamTask;

/**
 * The kinds of sync item, plus the process-wide registry of running items and their listeners.
 */
public enum Sync {
    FULL, FULL_STREAM, STREAM, SUBSCRIPTIONS, SAVE_STATUS, ALL_READ, LOAD_CONTENT, LOAD_IMAGES, LOAD_ENCLOSURES,
    UNREAD_COUNT, READ_STATUSES;

    /**
     * Counts running copies, since equal items may run at once (every FULL_STREAM item is equal).
     */
    private static final Map<SyncItem, Integer> running = new HashMap<SyncItem, Integer>();
    /**
     * Held weakly, so a listener that is never removed does not keep its screen alive. Each entry
     * is {listener ref, filter}.
     */
    private static final List<Object[]> listeners = new ArrayList<Object[]>();

    public static synchronized void init() {
        // Counts and listeners are dropped without end events, so items still running elsewhere
        // are forgotten until they call setSyncing again.
        running.clear();
        listeners.clear();
    }

    /**
     * @param filter only items equal to it are reported; null means all
     */
    public static synchronized void addListener(SyncListener l, SyncItem filter) {
        // The same listener may be added more than once. Each entry is reported separately, and
        // removeListener drops all of them.
        listeners.add(new Object[]{new WeakReference<SyncListener>(l), filter});
    }

    public static synchronized void removeListener(SyncListener l) {
        for (Iterator<Object[]> it = listeners.iterator(); it.hasNext(); )
            if (((WeakReference<?>) it.next()[0]).get() == l)
                it.remove();
    }

    /**
     * @param item null asks whether anything runs
     */
    public static synchronized boolean isSyncing(SyncItem item) {
        // containsKey uses SyncItem equality, and zero counts are removed, so a present key means
        // at least one copy runs.
        return item == null ? !running.isEmpty() : running.containsKey(item);
    }

    public static boolean isFullSyncing(long accountId) {
        return isSyncing(new SyncItem(accountId, FULL));
    }

    public static synchronized void setSyncing(final SyncItem item, final boolean on) {
        Integer count = running.get(item);
        // For example, two FULL_STREAM copies give 2. The first end lowers it to 1 and notifies
        // nobody; the second removes the key and sends onSyncEnd. An end without a start gives -1
        // and notifies nobody.
        int n = (count == null ? 0 : count) + (on ? 1 : -1);
        if (n > 0)
            running.put(item, n);
        else
            running.remove(item);
        if (on ? n == 1 : n == 0) {
            // The listeners are copied under the lock, so the posted runnable walks a list that
            // later add or remove calls do not touch.
            final List<Object[]> copy = new ArrayList<Object[]>(listeners);
            // Callbacks run on ValraZo.handler after this method returns, not under the Sync lock.
            ValraZo.handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Object[] entry : copy) {
                        @SuppressWarnings("unchecked")
                        SyncListener l = ((WeakReference<SyncListener>) entry[0]).get();
                        // A filter is compared with equals against the item, so a listener
                        // filtered on one account's FULL item hears only that item.
                        if (l != null && (entry[1] == null || entry[1].equals(item))) {
                            if (on)
                                l.onSyncStart(item);
                            else
                                l.onSyncEnd(item);
                        }
                    }
                }
            });
        }
        // The broadcast is sent on every count change, including changes that notify no listener.
        ValraZo.getCtx().sendBroadcast(new Intent(Intents.syncEventIntent));
    }

    public static synchronized boolean stopIfSyncing(SyncItem item) {
        if (!isSyncing(item))
            return false;
        // The running count is untouched here; only a later setSyncing(item, false) or init
        // removes it.
        NewSyncTask.stopTask(item);
        return true;
    }

    public static synchronized void syncSubscriptions(long accountId) {
        // While a subscriptions load runs, a request only sets LoadSubscriptionsTask.need instead
        // of starting a second load.
        if (isSyncing(new SyncItem(accountId, SUBSCRIPTIONS)))
            LoadSubscriptionsTask.need = true;
        else
            new LoadSubscriptionsTask(accountId, new HashMap<String, Feed>(), new HashMap<String, Cat>(), null, true)
                    .executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Note the argument order: SyncStreamTask takes start before newToOld.
     */
    public static synchronized void syncStream(StreamInfo s, boolean newToOld, boolean start) {
        // The lookup item is built from the account, STREAM and the start flag, and isSyncing
        // matches it by SyncItem equality.
        if (!isSyncing(new SyncItem(s.accountId, STREAM, MapTools.asMap("start", (Object) start), null)))
            new SyncStreamTask(null, s, start, newToOld).executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The reload runs in the tail of a quiet status push, so unsent local reads are pushed before the
     * server's unread list overwrites them.
     */
    public static void getReadStatuses(long accountId) {
        // The flag is set before the push task starts, so it is already visible when the task
        // begins.
        LoadReadStatusesTask.need = true;
        saveQuietly(accountId);
    }

    public static void getUnreadCount(long accountId) {
        LoadUnreadCountTask.need = true;
        saveQuietly(accountId);
    }

    private static void saveQuietly(long accountId) {
        // Each call passes a fresh executor from newExecutor; the two false flags are where
        // saveStatusesToServer passes true.
        new SaveStatusesTask(ModernAsyncTask.newExecutor(), accountId, null, false, false, null, null)
                .executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void saveStatusesToServer(Account a, boolean refreshAllItems) {
        // A false value leaves the flag as it is rather than clearing it.
        if (refreshAllItems)
            LoadReadStatusesTask.need = true;
        new SaveStatusesTask(ModernAsyncTask.newExecutor(), a.id, null, true, true, null, null)
                .executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
    }
}
