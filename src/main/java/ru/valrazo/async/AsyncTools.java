/*
 * Starts database and file work on background tasks, either ModernAsyncTask instances or
 * progress-dialog tasks, and broadcasts intents when the work finishes so that post lists, widgets
 * and calculated counters refresh. The state these methods share is StatusCache.map, which holds
 * status changes not yet saved. saveTemporary snapshots that map, writes the snapshot through the
 * write DAO, removes from the map only the changes it saved, then cleans up old items and pushes
 * statuses to the server when online. Most methods call ValraZo.checkUIThread before creating
 * their task.
 */
package ru.valrazo.async;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.melvono.common.WiFiTools;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.seldalin.progress.ProgressDialog;
import ru.brisarex.FileTools;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.data.DataDescriptor;
import ru.valrazo.data.Queries;
import ru.valrazo.data.StorageTools;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.model.StatusCache;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.sync.newtasks.MarkAllAsReadTask;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public final class AsyncTools {

    public static void restorePreferences(String filePath, Activity a) {
        // The task keeps the path and does the restore under a progress dialog tied to the
        // activity.
        ProgressDialog.showProgressDialog(a, new RestorePreferencesTask(filePath));
    }

    public static void backupPreferences(String filePath, Activity a) {
        ProgressDialog.showProgressDialog(a, new SavePreferencesTask(filePath));
    }

    /**
     * Takes the server route only when online and beforeDate is null, passing afterDate. Any
     * non-null beforeDate forces the local task, even when online. The local task receives
     * beforeDate as its from and afterDate as its to.
     */
    public static void markAllAsRead(Activity activity, final Account account, StreamInfo streamInfo, Long beforeDate, Long afterDate, String sendIntent) {
        if (ModeManager.isOnline() && beforeDate == null) {
            new MarkAllAsReadTask(account.id, null, streamInfo, afterDate, sendIntent).executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ProgressDialog.showProgressDialog(activity, new MarkAllAsReadLocalTask(account.id, sendIntent, streamInfo, beforeDate, afterDate));
        }
    }

    /**
     * Runs synchronously on the calling thread. It deletes old rows first and then fetches the
     * surviving post ids, so the set used for the file checks reflects what is left after the
     * deletion.
     */
    public static void deleteOldItems0(long accountId) {
        ValraZo.getNewSyncDao().deleteOldItems(accountId);
        Set<Long> postIds = ValraZo.getNewSyncDao().fetchPostIds();

        String[] fileNames = DataDescriptor.getCurrent().getPostStorage().list();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                if (fileName.endsWith(".html")) {
                    boolean delete = true;
                    try {
                        // Removes the five characters of ".html", so "1234.html" becomes 1234, and
                        // that file is deleted when 1234 is not in the surviving ids.
                        long postId = Long.parseLong(fileName.substring(0, fileName.length() - 5));
                        delete = !postIds.contains(postId);
                        if (delete) {
                            //delete post file
                            boolean deleted = new File(DataDescriptor.getCurrent().getPostStorage(), fileName).delete();
                            if (Logs.enabled) {
                                if (!deleted) {
                                    Logs.d("Delete", "deleting " + fileName + ": " + deleted);
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        // An .html name whose stem is not a number, such as "abc.html", is always
                        // deleted.
                        boolean deleted = new File(DataDescriptor.getCurrent().getPostStorage(), fileName).delete();
                        if (Logs.enabled) {
                            if (!deleted) {
                                Logs.d("Delete", "deleting " + fileName + ": " + deleted);
                            }
                        }
                    }
                }
            }
        }

        //also delete it from all file caches (if any)

        File[] files = StorageTools.getSdHome().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (files != null) {
            if (Logs.enabled) {
                Logs.d("Delete", "Deleting files");
            }
            for (File file : files) {
                // The "posts" and "thumbs" directories are never removed here. Another directory
                // with a numeric name survives only if its post id survives.
                if (!"posts".equals(file.getName()) && !"thumbs".equals(file.getName())) {
                    boolean delete = true;
                    try {
                        long postId = Long.parseLong(file.getName());
                        // If parsing fails, delete stays true, so a directory with a non-numeric
                        // name is removed.
                        delete = !postIds.contains(postId);
                    } catch (Exception e) {
                        //nothing to do here
                    }
                    if (delete) {
                        FileTools.deleteDir(file);
                    }
                }
            }
            if (Logs.enabled) {
                Logs.d("Delete", "Deleting files done");
            }
            // Sent only when listFiles returned a non-null array.
            ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
        }
    }

    /**
     * Wraps deleteOldItems0 in a background task. The only sign of completion is the broadcast
     * that deleteOldItems0 itself may send.
     */
    public static void deleteOldItems(final long accountId) {
        ValraZo.checkUIThread();
        new ModernAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                deleteOldItems0(accountId);
                return null;
            }
        }.execute();
    }

    public static void markFresh(final long postId) {
        ValraZo.checkUIThread();
        new ModernAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Acts on a single post. The single-post DAO call is the one here, unlike
                // MarkFreshTask, which works on a parent and a type.
                ValraZo.getWriteDao().markFresh(postId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
                ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
            }
        }.execute();
    }

    public static void saveTemporary(Account account) {
        // Same as the two-argument form with refreshAllItems set to false, so no full status push
        // happens on the empty-map path.
        saveTemporary(account, false);
    }

    public static void saveTemporary(final Account account, final boolean refreshAllItems) {
        // With a null account nothing happens. With an empty map and an account, the method only
        // cleans up old items and, when refreshAllItems is set, pushes statuses, and both happen
        // only while online.
        if (StatusCache.map.isEmpty() || account == null) {
            if (account != null) {
                if (ModeManager.isOnline()) {
                    deleteOldItems(account.id);
                    if (refreshAllItems) {
                        Sync.saveStatusesToServer(account, true);
                    }
                }
            }
        } else {
            // A copy of each set, so the background save works on a fixed snapshot while the live
            // map takes new changes; onPostExecute drops only the saved ones.
            final HashMap<Long, Set<StatusCache.StatusChange>> map = new HashMap<>();
            for (Long id : StatusCache.map.keySet()) {
                map.put(id, new HashSet<>(StatusCache.map.get(id)));
            }
            ValraZo.checkUIThread();
            new ModernAsyncTask<Void, Void, Set<Long>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Set<Long> doInBackground(Void... params) {
                    return ValraZo.getWriteDao().saveTemporary(account.id, map);
                }

                @Override
                protected void onPostExecute(Set<Long> sourcesToUpdate) {
                    super.onPostExecute(sourcesToUpdate);
                    // Only after the save has returned, and only the saved changes: a change made
                    // meanwhile stays pending. The database copy is cleared once nothing is left.
                    for (Long id : map.keySet()) {
                        final Set<StatusCache.StatusChange> live = StatusCache.map.get(id);
                        for (StatusCache.StatusChange sc : map.get(id)) {
                            // A saved change is dropped from the live set only if the cache still
                            // holds the value that was saved. For example, if READ was saved as
                            // true but the user has since set it to false, getCached returns false
                            // and the change stays pending. A null from getCached also keeps the
                            // change.
                            if (Boolean.valueOf(sc.hasStatus).equals(StatusCache.getCached(id, sc.status))) live.remove(sc);
                        }
                        if (live != null && live.isEmpty()) StatusCache.map.remove(id);
                    }
                    if (StatusCache.map.isEmpty()) StatusCache.clearMap();
                    // The unread count is rebuilt after pruning, so it reflects both the saved
                    // changes and those still pending.
                    StatusCache.rebuildUnreadCount();
                    if (Logs.enabled) {
                        Logs.d("ModernAsyncTask", "saveTemporary onPostExecute map");
                    }

                    // This cleanup starts a further background task from the UI thread. The status
                    // push comes last, after the broadcasts.
                    if (ModeManager.isOnline()) {
                        deleteOldItems(account.id);
                    }

                    ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
                    ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
                    ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);

                    if (ModeManager.isOnline()) {
                        Sync.saveStatusesToServer(account, refreshAllItems);
                    }
                }
            }.execute();
        }
    }

    /**
     * The background step reads the account row and decides whether to return an account. A
     * non-null result starts a FullSyncTask unless a full sync for that account is already
     * running.
     */
    public static void checkSyncNeeded(final long accountId) {
        ValraZo.checkUIThread();

        new ModernAsyncTask<Void, Void, Account>() {

            @Override
            protected Account doInBackground(Void... voids) {
                Cursor c = ValraZo.getCtx().getContentResolver().query(ContentProvider.CONTENT_URI_ACCOUNT, Queries.AccountSimpleQuery.PROJECTION, "_id = ?", new String[]{Long.toString(accountId)}, null);
                try {
                    if (c.moveToNext()) {
                        //там может быть 0
                        long lastUpdated = c.getLong(1);
                        // A zero lastUpdated while offline returns the account without consulting
                        // any sync preferences.
                        if (lastUpdated == 0 && !ModeManager.isOnline()) {
                            return ValraZo.getReadDao().getAccount(accountId);
                        } else {
                            AccountPreferences ap = AccountPreferencesActivity.getPreferences(accountId, ValraZo.getCtx());
                            // If autoSync or syncAtStartup is off, or a full sync is running,
                            // execution falls through to the final return null.
                            if (ap.autoSync && ap.syncAtStartup && !Sync.isFullSyncing(accountId)) {
                                if (ap.doNotSyncTooOften) {

                                    //check if ok to sync
                                    long maxLastUpdate = System.currentTimeMillis() - lastUpdated;
                                    //заменяем минуты на миллисекунды
                                    long minSyncTimeMillis = ap.minSyncTime * 60000L;
                                    // For example, a minSyncTime of 30 gives 1,800,000 ms, so a
                                    // last update 10 minutes ago (600,000 ms) returns null and
                                    // skips the sync.
                                    if (maxLastUpdate < minSyncTimeMillis) {
                                        return null;
                                    }
                                }

                                boolean skip = false;
                                if (ap.autoSyncWifiOnly) {
                                    //check wifi
                                    skip = !WiFiTools.isWifiConnected(ValraZo.getCtx());
                                }

                                //now check the battery params, if chosen
                                IntentFilter ifil = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                // Passing a null receiver returns the current sticky battery
                                // intent without registering anything.
                                Intent batteryStatus = ValraZo.getCtx().registerReceiver(null, ifil);
                                boolean charging = false;

                                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                                if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                                    // Are we charging / charged?
                                    charging = true;
                                }

                                // The Wi-Fi skip and the charging skip are OR-ed together, so
                                // failing either chosen condition returns null.
                                skip |= ap.autoSyncChargeOnly && !charging;
                                return skip ? null : ValraZo.getReadDao().getAccount(accountId);
                            }
                        }
                    }
                } finally {
                    // The finally block closes the cursor on every path, including the early
                    // returns inside the try.
                    c.close();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Account account) {
                super.onPostExecute(account);
                if (account != null) {
                    // Checked again on the UI thread because a full sync may have started after
                    // the background check.
                    if (!Sync.isFullSyncing(account.id)) {
                        new FullSyncTask(account.id, null).execute();
                    }
                }
            }
        }.execute();
    }

    public static void updateStatus(long postId, PostStatus status, boolean value) {
        // Only the in-memory cache is changed here. The database write happens later through
        // saveTemporary.
        StatusCache.setStatus(postId, status, value);
        ValraZo.getCtx().sendBroadcast(Intents.postStatusChangeIntent(postId, status, value));
    }

    public static void resetLocalStatuses(Account account, final StreamInfo streamInfo) {
        ValraZo.checkUIThread();
        new ModernAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Only streamInfo drives the reset. After it completes, three broadcasts refresh
                // the lists, the widgets and the calculated counts.
                ValraZo.getWriteDao().resetLocalStatuses(streamInfo);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
                ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
                ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
            }
        }.execute();
    }

    public static void checkOldFolder() {
        // The flag is cleared in the background only after the ValraZo folder on external
        // storage has been deleted.
        if (DataDescriptor.deleteFolder) {
            ValraZo.checkUIThread();

            new ModernAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    FileTools.deleteDir(new File(Environment.getExternalStorageDirectory(), "ValraZo"));
                    DataDescriptor.deleteFolder = false;
                    return null;
                }
            }.execute();
        }
    }

    public static void restoreStatusCache() {
        // Unlike most of the methods here, this one does not call checkUIThread first.
        new ModernAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean changed = ValraZo.getWriteDao().readStatusCache();
                // The unread count is rebuilt on the background thread, and only when the DAO
                // reports that the cache changed.
                if (changed) {
                    StatusCache.rebuildUnreadCount();
                }
                return changed;
            }

            @Override
            protected void onPostExecute(Boolean changed) {
                super.onPostExecute(changed);
                // Nothing is broadcast when the read left the cache unchanged.
                if (changed) {
                    ValraZo.getCtx().sendBroadcast(Intents.calcEndIntent);
                    ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
                    ValraZo.getCtx().sendBroadcast(Intents.widgetChangeIntent);
                }
            }
        }.execute();
    }
}
