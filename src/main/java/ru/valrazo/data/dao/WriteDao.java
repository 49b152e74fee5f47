/*
 * Writes accounts, feeds, categories, posts and pending status changes to SQLite. Nearly every
 * method locks the shared descriptor object and wraps multi-statement work in a transaction;
 * Android transactions nest, so a method that calls another one joins the outer transaction. Each
 * post keeps its read state in the bits of read_status, and updateAllStatInfo0 rebuilds the unread
 * counters of feeds, categories and the account from those bits. That is why markAllAsRead,
 * resetLocalStatuses and saveTemporary call it after changing statuses. Pending status changes are
 * stored in status_cache by updateStatusCache and loaded back into StatusCache's static maps by
 * readStatusCache.
 */
package ru.valrazo.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.melvono.common.db.DatabaseDescriptor;
import ru.melvono.common.db.DatabaseTools;
import ru.melvono.common.db.NoDataException;
import ru.melvono.common.logs.Logs;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.FullId;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.model.StatusCache;
import ru.valrazo.model.StreamType;
import ru.valrazo.model.TagState;

public final class WriteDao {

    /**
     * Connection used for every statement; methods hand it to the static updateAllStatInfo0 when
     * recounting.
     */
    private final SQLiteDatabase db;
    /**
     * In this class only the monitor for synchronized blocks; the monitor is reentrant, so nested
     * calls such as deleteAccount into deleteAll do not deadlock.
     */
    private final DatabaseDescriptor descriptor;

    public WriteDao(SQLiteDatabase db, DatabaseDescriptor descriptor) {
        this.db = db;
        this.descriptor = descriptor;
    }

    /**
     * Looks up an account by label and returns its id unchanged, without refreshing the token,
     * type or URL passed in. It inserts only when no row matches. Holding the lock across the
     * lookup and the insert stops two callers that lock the same descriptor from both inserting
     * the same label.
     */
    public long insertOrFindAccount(String label, String accessToken, AccountType accountType, boolean selected, String userId, String refreshToken, String baseUrl) {
        synchronized (this.descriptor) {
            Long id = DatabaseTools.fetchLONGAndClose(db.rawQuery("select _id from account where label = ?", new String[]{label}));
            if (id != null) {
                return id;
            }
            return insertAccount(label, accessToken, accountType, selected, userId, refreshToken, baseUrl);
        }
    }

    /**
     * The selected flag is not written here; the new row is marked by setSelectedAccount, which
     * also clears it on every other account. The source column gets 0 for a selected account and 1
     * otherwise. The capacity of 2 is only an initial size, and ContentValues grows past it.
     */
    public long insertAccount(String label, String accessToken, AccountType accountType, boolean selected, String userId, String refreshToken, String baseUrl) {
        synchronized (this.descriptor) {
            final ContentValues v = new ContentValues(2);
            v.put("label", label);
            v.put("refresh_token", refreshToken);
            v.put("source", selected ? 0 : 1);
            v.put("access_token", accessToken);
            v.put("account_type", accountType.name());
            v.put("user_id", userId);
            v.put("url", baseUrl);
            final long id = db.insert("account", null, v);
            if (selected) setSelectedAccount(id);
            return id;
        }
    }

    /**
     * Changes only the access token; an unknown id updates no row and raises no error.
     */
    public void updateAccountAccessToken(long accountId, String accessToken) {
        synchronized (this.descriptor) {
            final ContentValues v = new ContentValues();
            v.put("access_token", accessToken);
            db.update("account", v, "_id = ?", new String[]{Long.toString(accountId)});
        }
    }

    /**
     * Removes an account's posts and links, and also its feeds and categories when includingFeeds
     * is set. The account's unread_local and last_updated are then reset to 0. The in-memory
     * StatusCache maps are emptied and the unread count rebuilt in the same locked block, so
     * memory matches the emptied tables.
     */
    public void deleteAll(long accountId, boolean includingFeeds) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                FeedsCache.invalidate();
                String[] accountWhere = new String[]{String.valueOf(accountId)};
                // Children go first because each delete finds its rows through subqueries on cat
                // and feed. Deleting feeds before posts would leave those posts unmatched.
                db.execSQL("delete from post_cat where cat_id in (select _id from cat where account_id = ?)", accountWhere);
                db.execSQL("delete from inter where account_id = ?", accountWhere);
                db.execSQL("delete from post where feed_id in (select f._id from feed f where f.account_id = ?)", accountWhere);
                if (includingFeeds) {
                    db.delete("feed_cat", "cat_id in (select _id from cat where account_id = ?)", accountWhere);
                    db.delete("cat", "account_id = ?", accountWhere);
                    db.delete("feed", "account_id = ?", accountWhere);
                }
                final ContentValues cv = new ContentValues();
                cv.put("unread_local", 0);
                cv.put("last_updated", 0);
                db.update("account", cv, "_id = ?", accountWhere);
                StatusCache.clearMap();
                StatusCache.postFeedMap.clear();
                StatusCache.postCatsMap.clear();
                StatusCache.rebuildUnreadCount();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Resets the three load flags to LoadStatus.NONE for one scope. ALL uses accId, while CAT and
     * FEED use parent as a category or feed id. A type matching none of these cases updates
     * nothing, but the transaction still commits.
     */
    public void markFresh(long accId, long parent, StreamType type) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                final ContentValues v = new ContentValues();
                v.put("content_loaded", LoadStatus.NONE.sql);
                v.put("images_loaded", LoadStatus.NONE.sql);
                v.put("enclosure_loaded", LoadStatus.NONE.sql);

                switch (type) {
                    case ALL:
                        db.update("post", v, "feed_id in (select _id from feed where account_id = ?)", new String[]{String.valueOf(accId)});
                        break;
                    case CAT:
                        db.update("post", v, "feed_id in (select feed_id from feed_cat where cat_id = ?)", new String[]{String.valueOf(parent)});
                        break;
                    case FEED:
                        db.update("post", v, "feed_id = ? ", new String[]{String.valueOf(parent)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Unlike markFresh, this resets only columns whose value is below zero, setting them to 0.
     * Each column needs its own statement because the filter is on that column. A post with
     * content_loaded -1 and images_loaded 1 ends with 0 and 1.
     */
    public void markFreshErrors(long accId, long parent, StreamType type) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                switch (type) {
                    case ALL:
                        db.execSQL("update post set content_loaded = 0 where content_loaded < 0 and feed_id in (select _id from feed where account_id = ?)" , new String[] { String.valueOf(accId) });
                        db.execSQL("update post set enclosure_loaded = 0 where enclosure_loaded < 0 and feed_id in (select _id from feed where account_id = ?)" , new String[] { String.valueOf(accId) });
                        db.execSQL("update post set images_loaded = 0 where images_loaded < 0 and feed_id in (select _id from feed where account_id = ?)" , new String[] { String.valueOf(accId) });
                        break;
                    case CAT:
                        db.execSQL("update post set content_loaded = 0 where content_loaded < 0 and feed_id in (select feed_id from feed_cat where cat_id = ?)" , new String[] { String.valueOf(parent) });
                        db.execSQL("update post set enclosure_loaded = 0 where enclosure_loaded < 0 and feed_id in (select feed_id from feed_cat where cat_id = ?)" , new String[] { String.valueOf(parent) });
                        db.execSQL("update post set images_loaded = 0 where images_loaded < 0 and feed_id in (select feed_id from feed_cat where cat_id = ?)" , new String[] { String.valueOf(parent) });
                        break;
                    case FEED:
                        db.execSQL("update post set content_loaded = 0 where content_loaded < 0 and feed_id = ?" , new String[] { String.valueOf(parent) });
                        db.execSQL("update post set enclosure_loaded = 0 where enclosure_loaded < 0 and feed_id = ?" , new String[] { String.valueOf(parent) });
                        db.execSQL("update post set images_loaded = 0 where images_loaded < 0 and feed_id = ?" , new String[] { String.valueOf(parent) });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Transaction wrapper around the static recount; when called inside markAllAsRead or
     * resetLocalStatuses it joins their transaction.
     */
    public void updateAllStatInfo(long accountId) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                updateAllStatInfo0(db, accountId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Takes no lock and opens no transaction; the caller must provide both.
     */
    public static void updateAllStatInfo0(SQLiteDatabase db, long accountId)  {
        // Timing is read only when logging is on, so the clock call is skipped otherwise.
        final long t = Logs.enabled ? System.currentTimeMillis() : 0;
        String[] params = new String[] { String.valueOf(accountId) };
        // read_status: bit 1 = read on server, bit 2 = read locally
        db.execSQL("update feed set unread_local = case unread_server when 1000 then 1000 else unread_server - (select ifnull(sum((read_status & 2) / 2 - (read_status & 1)), 0) from post where post.feed_id = feed._id) end, unread_cached = (select count(1) from post p where p.feed_id = feed._id and (read_status & 2) = 0 ) where account_id = ?", params);

        // Each post adjusts the server count by (local bit) minus (server bit). With unread_server
        // 10, a post with read_status 2 adds 1 and one with read_status 1 adds -1; status 0 or 3
        // adds 0. So 10 - (1 - 1) = 10. unread_server 1000 is copied as is. The category update
        // reads feed.unread_cached, and the account update sums feed columns, so the feed
        // statement above must run first. Sum over an account with no feeds yields NULL.
        db.execSQL("update cat set unread_local = case unread_server when 1000 then 1000 else unread_server - (select ifnull(sum((read_status & 2) / 2 - (read_status & 1)), 0) from post where post.feed_id in (select feed_id from feed_cat where cat_id = cat._id)) - (select ifnull(sum((read_status & 2) / 2 - (read_status & 1)), 0) from post where post._id in (select post_id from post_cat where cat_id = cat._id)) end, unread_cached = (select ifnull(sum(unread_cached), 0) from feed f where f._id in (select feed_id from feed_cat fc where fc.cat_id = cat._id)) + (select count(1) from post p where p._id in (select post_id from post_cat pc where pc.cat_id = cat._id) and (read_status & 2) = 0) where account_id = ?", params);
        db.execSQL("update account set unread_local = (select sum(unread_local) from feed f where f.account_id = account._id), unread_cached = (select sum(unread_cached) from feed f where f.account_id = account._id) where _id = ?", params);
        if (Logs.enabled) Logs.d("DAO/Write", "updateAllStatInfo0 time=" + (System.currentTimeMillis() - t));
    }

    /**
     * Clears selected on every account, then sets it on one. If the id does not exist, no account
     * is left selected.
     */
    public void setSelectedAccount(long accountId) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                final ContentValues v = new ContentValues();
                v.put("selected", 0);
                db.update("account", v, null, null);
                v.clear();
                v.put("selected", 1);
                db.update("account", v, "_id = ?", new String[]{Long.toString(accountId)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * deleteAll joins this transaction, so a failure there rolls back the account row delete as
     * well. The broadcast is sent before the transaction commits.
     */
    public void deleteAccount(long accountId) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                deleteAll(accountId, true);
                db.delete("account", "_id = ?", new String[]{"" + accountId});
                ValraZo.getCtx().sendBroadcast(Intents.accountRemoveIntent);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Applies a batch of status changes keyed by post id and returns every key of the map,
     * including posts whose change set is null. Changes are first grouped by StatusChangeKey
     * outside the lock, so each distinct change runs one statement for all its posts.
     */
    public Set<Long> saveTemporary(long accountId, Map<Long, Set<StatusCache.StatusChange>> map) {
        final long curTime = System.currentTimeMillis();
        final Map<StatusCache.StatusChangeKey, Set<Long>> postsByChange = new HashMap<StatusCache.StatusChangeKey, Set<Long>>();
        if (Logs.enabled) Logs.d("DAO/Write", "saveTemporary()");
        final Set<Long> postModifiedIds = new HashSet<Long>();
        for (Long id : map.keySet()) {
            Set<StatusCache.StatusChange> set = map.get(id);
            postModifiedIds.add(id);
            if (set != null) {
                for (StatusCache.StatusChange sc : set) {
                    final StatusCache.StatusChangeKey key = new StatusCache.StatusChangeKey(sc);
                    Set<Long> postIds = postsByChange.get(key);
                    if (postIds == null) {
                        postIds = new HashSet<Long>();
                        postsByChange.put(key, postIds);
                    }
                    postIds.add(id);
                }
            }
        }
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                // READ only sets the local bit and keeps the server bit: with hasStatus true, 1
                // becomes 3; with false, 3 becomes 1. It then skips the tag step. STARRED does the
                // same on starred_status and falls through to the tag step. Other statuses go
                // straight to it.
                for (StatusCache.StatusChangeKey ch : postsByChange.keySet()) {
                    Set<Long> postIds = postsByChange.get(ch);
                    if (ch.status == PostStatus.READ) {
                        db.execSQL("update post set read_status = (read_status & 1) | " + (ch.hasStatus ? "2" : "0") + "  where _id in (" + DatabaseTools.idsToString(postIds) + ")");
                        continue;
                    } else if (ch.status == PostStatus.STARRED) {
                        db.execSQL("update post set starred_status = (starred_status & 1) | " + (ch.hasStatus ? "2" : "0") + "  where _id in (" + DatabaseTools.idsToString(postIds) + ")");
                    }
                    // The category is found through the status's add tag for this account; if none
                    // exists, that change's tag rows are skipped and the loop continues.
                    long catId;
                    try {
                        catId = ValraZo.getNewSyncDao().getCatId(new FullId(accountId, ch.status.addStatusGoogleTag));
                    } catch (NoDataException e) {
                        Logs.d("DAO/Write", "Can't find category for google_id = " + ch.status.addStatusGoogleTag);
                        continue;
                    }
                    for (Long id : postIds) {
                        final ContentValues v = new ContentValues();
                        v.put("state",  ch.hasStatus ? TagState.ADDDED.sql : TagState.REMOVED.sql);
                        v.put("crawl", curTime);
                        // Upsert: the update is tried first, and only when no (post_id, cat_id)
                        // row exists are the keys added and a row inserted. The state and crawl
                        // values are reused.
                        if (db.update("post_cat", v, "post_id = ? and cat_id = ?", new String[]{Long.toString(id), Long.toString(catId)}) == 0) {
                            v.put("post_id", id);
                            v.put("cat_id", catId);
                            db.insert("post_cat", null, v);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // The post-to-feed and post-to-category maps are dropped because the tags changed.
        // Counters are then rebuilt in a separate transaction after this one commits.
        StatusCache.postFeedMap.clear();
        StatusCache.postCatsMap.clear();

        updateAllStatInfo(accountId);
        if (Logs.enabled) Logs.d("DAO/Write", "saveTemporary time=" + (System.currentTimeMillis() - curTime));
        return postModifiedIds;
    }

    /**
     * Display and load choices are stored as text pairs ("WEB"/"RSS", "AUTO"/"NEVER"), and the
     * other flags as booleans or 1/0. A single update needs no transaction.
     */
    public void saveFeedPrefs(long feedId, boolean useCustom, boolean openWeb, boolean openCached, boolean loadContent, boolean loadImages, boolean loadAudio, boolean loadVideo, Mobilizers mobilizer, boolean ignore) {
        synchronized (descriptor) {
            final ContentValues v = new ContentValues();
            v.put("custom_settings", useCustom ? 1 : 0);
            v.put("view_open", openWeb ? "WEB" : "RSS");
            v.put("open_cached", openCached);
            v.put("load_content", loadContent ? "AUTO" : "NEVER");
            v.put("load_images", loadImages);
            v.put("load_audio", loadAudio);
            v.put("load_video", loadVideo);
            v.put("mobilizer", mobilizer.name());
            v.put("ignore", ignore ? 1 : 0);
            db.update("feed", v, "_id = ?", new String[]{String.valueOf(feedId)});
        }
    }

    /**
     * Per-post variant of markFresh; it writes the literal 0 rather than LoadStatus.NONE.sql.
     */
    public void markFresh(long postId) {
        synchronized (descriptor) {
            final ContentValues v = new ContentValues();
            v.put("content_loaded", 0);
            v.put("images_loaded", 0);
            v.put("enclosure_loaded", 0);
            db.update("post", v, "_id = ?", new String[]{String.valueOf(postId)});
        }
    }

    public void setImageUrl(long id, String url) {
        synchronized (descriptor) {
            final ContentValues v = new ContentValues();
            v.put("image", url);
            db.update("post", v, "_id = ?", new String[] { String.valueOf(id) });
        }
    }

    public void setThumbnailCached(long postId) {
        synchronized (descriptor) {
            final ContentValues v = new ContentValues();
            v.put("thumbnail_cached", 1);
            db.update("post", v, "_id = ?", new String[] { String.valueOf(postId) });
        }
    }

    /**
     * SQLite refuses VACUUM inside an open transaction, so none is started here.
     */
    public void vacuum() {
        synchronized (descriptor) {
            db.execSQL("vacuum");
        }
    }

    /**
     * With forServer, read_status becomes 3 (both bits); otherwise the server bit is kept and the
     * local bit set, so 0 becomes 2 and 1 becomes 3. The crawl bounds are exclusive and each is
     * skipped when null. Ids are selected with the same filter before the update, in the same
     * transaction, so the returned set is exactly the rows updated, whether or not they were read
     * before.
     */
    public Set<Long> markAllAsRead(StreamInfo streamInfo, Long crawlMin, Long crawlMax, boolean forServer) {
        synchronized (descriptor) {
            Set<Long> ids;
            db.beginTransaction();
            String sql = forServer ? "3" : "(read_status & 1) + 2";
            try {
                // Id 0 is treated as the whole account whatever the type. Otherwise CAT covers
                // posts in the category's feeds plus posts tagged into it, and any other type
                // treats the id as a feed.
                if (streamInfo.type == StreamType.ALL || streamInfo.id == 0L) {
                    ids = DatabaseTools.fetchLongColumnAndClose(db.rawQuery("select _id from post where feed_id in (select _id from feed where account_id = ?)" + (crawlMax != null ? " and crawl < " + crawlMax : "") + (crawlMin != null ? " and crawl > " + crawlMin : ""), new String[]{String.valueOf(streamInfo.accountId)}));
                    db.execSQL("update post set read_status = " + sql + " where feed_id in (select _id from feed where account_id = ?)" + (crawlMax != null ? " and crawl < " + crawlMax : "") + (crawlMin != null ? " and crawl > " + crawlMin : ""), new String[]{String.valueOf(streamInfo.accountId)});
                } else if (streamInfo.type == StreamType.CAT) {
                    ids = DatabaseTools.fetchLongColumnAndClose(db.rawQuery("select _id from post where (feed_id in (select feed_id from feed_cat where cat_id = ?) or _id in (select post_id from post_cat where cat_id = ?))" + (crawlMax != null ? " and crawl < " + crawlMax : "") + (crawlMin != null ? " and crawl > " + crawlMin : ""), new String[]{String.valueOf(streamInfo.id), String.valueOf(streamInfo.id)}));
                    db.execSQL("update post set read_status = " + sql + " where (feed_id in (select feed_id from feed_cat where cat_id = ?) or _id in (select post_id from post_cat where cat_id = ?))" + (crawlMax != null ? " and crawl < " + crawlMax : "") + (crawlMin != null ? " and crawl > " + crawlMin : ""), new String[]{String.valueOf(streamInfo.id), String.valueOf(streamInfo.id)});
                } else {
                    ids = DatabaseTools.fetchLongColumnAndClose(db.rawQuery("select _id from post where feed_id = ?" + (crawlMax != null ? " and crawl < " + crawlMax : "") + (crawlMin != null ? " and crawl > " + crawlMin : ""), new String[]{String.valueOf(streamInfo.id)}));
                    db.execSQL("update post set read_status = " + sql + " where feed_id = ?" + (crawlMax != null ? " and crawl < " + crawlMax : "") + (crawlMin != null ? " and crawl > " + crawlMin : ""), new String[]{String.valueOf(streamInfo.id)});
                }
                updateAllStatInfo(streamInfo.accountId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return ids;
        }
    }

    /**
     * Scope rules match markAllAsRead but without crawl bounds. Bit 1 is copied into bit 2: 2
     * becomes 0, 1 becomes 3, and 0 and 3 stay.
     */
    public void resetLocalStatuses(StreamInfo streamInfo) {
        synchronized (descriptor) {
            String sql;
            db.beginTransaction();
            // local read flag takes the server value again
            sql = "read_status = (read_status & 1) + (read_status & 1) * 2";
            try {
                if (streamInfo.type == StreamType.ALL || streamInfo.id == 0L) {
                    db.execSQL("update post set " + sql + " where feed_id in (select _id from feed where account_id = ?)", new String[]{String.valueOf(streamInfo.accountId)});
                } else if (streamInfo.type == StreamType.CAT) {
                    db.execSQL("update post set " + sql + " where (feed_id in (select feed_id from feed_cat where cat_id = ?) or _id in (select post_id from post_cat where cat_id = ?))", new String[]{String.valueOf(streamInfo.id), String.valueOf(streamInfo.id)});
                } else {
                    db.execSQL("update post set " + sql + " where feed_id = ?", new String[]{String.valueOf(streamInfo.id)});
                }
                updateAllStatInfo(streamInfo.accountId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Persists one pending change, keyed by post, add tag and remove tag. A missing remove tag is
     * stored as an empty string, because SQL NULL never equals NULL and the update could then
     * never match. Update-then-insert keeps one row per key.
     */
    public void updateStatusCache(long postId, PostStatus status, boolean state) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                final ContentValues v = new ContentValues();
                v.put("post_id", postId);
                v.put("add_state", status.addStatusGoogleTag);
                final String delStatus = status.removeStatusGoogleTag != null ? status.removeStatusGoogleTag : "";
                v.put("del_state", delStatus);
                v.put("has_status", state ? 1 : 0);
                final int updated = db.update("status_cache", v, "post_id = ? and add_state = ? and del_state = ?", new String[]{Long.toString(postId), status.addStatusGoogleTag, delStatus});
                if (updated == 0) {
                    db.insert("status_cache", null, v);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Empties only the table; StatusCache.map in memory is left as is.
     */
    public void clearStatusCache() {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                db.delete("status_cache", null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Runs without the lock. It merges status_cache rows into StatusCache.map and returns true if
     * at least one row existed.
     */
    public boolean readStatusCache() {
        boolean readSomething = false;
        Cursor c = db.rawQuery("select post_id, add_state, del_state, has_status from status_cache", null);
        try {
            while (c.moveToNext()) {
                readSomething = true;
                final long postId = c.getLong(0);
                String delStatus = c.getString(2);
                final String addStatus = c.getString(1);
                // Reverses the empty-string storage used by updateStatusCache.
                if (delStatus.length() == 0) {
                    delStatus = null;
                }
                final PostStatus status = PostStatus.newInstance(addStatus, delStatus);
                final boolean hasStatus = c.getInt(3) == 1;
                if (Logs.enabled) Logs.d("StatusCache", "readStatusCache() read id=" + postId + "; status=" + status + "; hasStatus=" + hasStatus);
                Set<StatusCache.StatusChange> set = StatusCache.map.get(postId);
                if (set == null) {
                    set = new HashSet<StatusCache.StatusChange>();
                    StatusCache.map.put(postId, set);
                }
                // Drops any change with an equal status before adding, so one change per status
                // remains for each post; among rows for the same status, the last one read wins.
                for (Iterator<StatusCache.StatusChange> it = set.iterator(); it.hasNext(); ) {
                    if (it.next().status.equals(status)) {
                        it.remove();
                    }
                }
                set.add(new StatusCache.StatusChange(hasStatus, status));
            }
        } finally {
            c.close();
        }
        // Loads feed and category links for every post in the map, not only those just read. The
        // first branch gives the feed and its categories; the second gives directly tagged
        // categories with a null feed. The union drops duplicate rows.
        if (readSomething) {
            final String strs = DatabaseTools.idsToString(StatusCache.map.keySet());
            c = db.rawQuery("select p._id, p.feed_id, fc.cat_id from post p left outer join feed_cat fc on fc.feed_id = p.feed_id where p._id in (" + strs +  ") union select pc.post_id, null, pc.cat_id from post_cat pc where pc.post_id in (" + strs +  ")", null);
            try {
                while (c.moveToNext()) {
                    final long postId = c.getLong(0);
                    final long feedId = c.getLong(1);
                    final long catId = c.getLong(2);
                    if (Logs.enabled) Logs.d("StatusCache", "readStatusCache() feeds, posts id=" + postId + "; feed=" + feedId + "; cat=" + catId);
                    // Cursor.getLong returns 0 for NULL, so 0 means no feed or no category here.
                    if (feedId != 0L) {
                        StatusCache.postFeedMap.put(postId, feedId);
                    }
                    if (catId != 0L) {
                        Set<Long> cats = StatusCache.postCatsMap.get(postId);
                        if (cats == null) {
                            cats = new HashSet<Long>();
                            StatusCache.postCatsMap.put(postId, cats);
                        }
                        cats.add(catId);
                    }
                }
            } finally {
                c.close();
            }
        }
        if (Logs.enabled) Logs.d("StatusCache", "readStatusCache() result map: " + StatusCache.map);
        return readSomething;
    }
}
