/*
 * Wraps a SQLiteDatabase with typed reads of accounts, feeds, posts, tags, unread counts and
 * stream positions. Each fetch method opens a cursor, reads the first row or all rows, and closes
 * the cursor in a finally block, so callers never hold a cursor. The process helpers instead hand
 * each row to a CursorProcessor before closing. Bit 2 of the read and star columns is taken as the
 * local flag, and saveInter is the only write.
 */
package ru.valrazo.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.melvono.common.db.DatabaseTools;
import ru.valrazo.data.DataDescriptor;
import ru.valrazo.data.Queries;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.Article;
import ru.valrazo.model.EnclosureType;
import ru.valrazo.model.FeedPreferences;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.model.StreamType;

/**
 * Reads of the main database. Missing rows give null (or defaults where noted), never an exception.
 */
public final class ReadDao {

    /**
     * This is called once per row. The cursor is closed right after the last row, so it must not
     * be kept past process.
     */
    public interface CursorProcessor {
        void process(Cursor c);
    }

    private final SQLiteDatabase db;

    public ReadDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The cursor must be in Queries.AccountQuery.PROJECTION order.
     */
    public static Account readAccount(Cursor c) {
        // Projection index 3 is not read. A type string that is not an AccountType constant makes
        // valueOf throw IllegalArgumentException.
        return new Account(c.getLong(0), c.getString(1), c.getInt(2), AccountType.valueOf(c.getString(4)),
                c.getString(5), c.getString(6), c.getString(7), c.getString(8));
    }

    public void processAllAccounts(Context ctx, String[] projection, CursorProcessor p) {
        process(db.query("account", projection, null, null, null, null, "_id"), p);
    }

    /**
     * All feeds of the account, broadcast feeds included.
     */
    public void processFeeds(long accountId, String[] projection, CursorProcessor p) {
        process(db.query("feed", projection, "account_id = ?", new String[]{Long.toString(accountId)}, null, null, "_id"), p);
    }

    private static void process(Cursor c, CursorProcessor p) {
        try {
            // moveToNext from the start position visits every row, and visits none for an empty
            // result.
            while (c.moveToNext()) {
                p.process(c);
            }
        } finally {
            c.close();
        }
    }

    public Account getSelectedAccount() {
        // Ordering by _id with limit 1 picks the lowest id when several accounts have selected =
        // 1.
        return fetchAccount(db.query("account", Queries.AccountQuery.PROJECTION, "selected = 1", null, null, null, "_id", "1"));
    }

    public Account getAccount(long accountId) {
        return fetchAccount(db.query("account", Queries.AccountQuery.PROJECTION, "_id = ?", new String[]{Long.toString(accountId)}, null, null, null));
    }

    private static Account fetchAccount(Cursor c) {
        try {
            return c.moveToFirst() ? readAccount(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * A missing feed gives the defaults the preferences screen uses.
     */
    public FeedPreferences getFeedPrefs(long feedId) {
        Cursor c = db.rawQuery("select custom_settings, view_open, open_cached, load_content, load_images, load_audio, load_video, mobilizer, ignore from feed where _id = ?",
                new String[]{Long.toString(feedId)});
        try {
            if (!c.moveToFirst()) {
                // The defaults are: custom settings off, openWeb off, openCached on, no content,
                // image, audio or video loading, the Instapaper mobilizer, and not ignored.
                return new FeedPreferences(false, false, true, false, false, false, false, Mobilizers.INSTAPAPER, false);
            }
            // A view_open value of WEB sets openWeb. load_content counts as on unless it is null
            // or NEVER. The integer flags are on only when they equal exactly 1.
            return new FeedPreferences(c.getInt(0) == 1, "WEB".equals(c.getString(1)), c.getInt(2) == 1,
                    c.getString(3) != null && !"NEVER".equals(c.getString(3)), c.getInt(4) == 1, c.getInt(5) == 1,
                    c.getInt(6) == 1, Mobilizers.parse(c.getString(7)), c.getInt(8) == 1);
        } finally {
            c.close();
        }
    }

    /**
     * read and starred are the local bits. Only custom, openWeb, openCached and mobilizer of the
     * feed preferences are filled.
     */
    public Article getPost(long postId) {
        Cursor c = db.query("feed_lenta", Queries.FullArticleQuery.PROJECTION, "_id = ?", new String[]{Long.toString(postId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Only bit 2 is tested, so a read_status of 2 or 3 means read and 1 does not. The four
            // load options are false here.
            return new Article(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    new Date(c.getLong(5)), (c.getInt(6) & 2) == 2, (c.getInt(7) & 2) == 2, c.getString(8),
                    EnclosureType.parse(c.getInt(9)), LoadStatus.fromSql(c.getInt(10)), LoadStatus.fromSql(c.getInt(11)),
                    LoadStatus.fromSql(c.getInt(12)),
                    new FeedPreferences(c.getInt(13) == 1, "WEB".equals(c.getString(14)), c.getInt(15) == 1,
                            false, false, false, false, Mobilizers.parse(c.getString(16)), false));
        } finally {
            c.close();
        }
    }

    /**
     * Server ids of the post's categories, without locally removed tags.
     */
    public HashSet<String> getTags(long postId) {
        // A state of 2 marks a removed tag. The join maps post_cat.cat_id, a cat row _id, to the
        // server id stored in cat.cat_id.
        Cursor c = db.rawQuery("select c.cat_id from post_cat pc, cat c where pc.post_id = ? and c._id = pc.cat_id and pc.state <> 2",
                new String[]{Long.toString(postId)});
        try {
            HashSet<String> result = new HashSet<>();
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
            return result;
        } finally {
            c.close();
        }
    }

    public boolean getLocalReadStatus(long postId) {
        // A missing post or a null column gives false rather than an exception.
        Integer rs = DatabaseTools.fetchINTAndClose(db.rawQuery("select read_status from post where _id = ?", new String[]{Long.toString(postId)}));
        return rs != null && (rs & 2) == 2;
    }

    public Long getFeedId(long postId) {
        // The result is null when no post has this id.
        return DatabaseTools.fetchLONGAndClose(db.rawQuery("select feed_id from post where _id = ?", new String[]{Long.toString(postId)}));
    }

    /**
     * Categories of the feed plus categories the post is tagged with.
     */
    public Set<Long> getParentsByPost(long postId, long feedId) {
        // union drops duplicates, so a category reached both through the feed and through a tag
        // appears once.
        return DatabaseTools.fetchLongColumnAndClose(db.rawQuery("select cat_id from feed_cat where feed_id = ? union select cat_id from post_cat where post_id = ?",
                new String[]{Long.toString(feedId), Long.toString(postId)}));
    }

    /**
     * unread_local of the account (ALL or id 0), category or feed row; 0 when missing.
     */
    public int getUnreadCount(StreamInfo stream) {
        // Id 0 is treated as the whole account whatever the type. For example, a FEED stream with
        // id 0 reads the account row, while a CAT stream with id 7 reads cat row 7.
        final boolean all = stream.type == StreamType.ALL || stream.id == 0;
        final String table = all ? "account" : stream.type == StreamType.CAT ? "cat" : "feed";
        Integer n = DatabaseTools.fetchINTAndClose(db.rawQuery("select unread_local from " + table + " where _id = ?",
                new String[]{Long.toString(all ? stream.accountId : stream.id)}));
        return n == null ? 0 : n;
    }

    /**
     * The stored position of the stream in this direction, or null when none is stored.
     */
    public Inter getInter(StreamInfo stream, boolean newToOld) {
        // The query matches on all five key columns; stream.type.sql is the stored code for the
        // type.
        Cursor c = db.rawQuery("select continuation from inter where account_id = ? and stream_type = ? and stream_id = ? and unread = ? and new_to_old = ?",
                new String[]{Long.toString(stream.accountId), Integer.toString(stream.type.sql), Long.toString(stream.id),
                        stream.unread ? "1" : "0", newToOld ? "1" : "0"});
        try {
            return c.moveToFirst() ? new Inter(stream, newToOld, c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Replaces the stored position of inter's stream and direction.
     */
    public void saveInter(Inter inter) {
        final ContentValues v = new ContentValues();
        v.put("account_id", inter.stream.accountId);
        v.put("stream_type", inter.stream.type.sql);
        v.put("stream_id", inter.stream.id);
        v.put("unread", inter.stream.unread ? 1 : 0);
        v.put("new_to_old", inter.newToOld ? 1 : 0);
        v.put("continuation", inter.continuation);
        // The write locks on the current DataDescriptor object, so it cannot overlap other code
        // holding that lock.
        synchronized (DataDescriptor.getCurrent()) {
            // CONFLICT_REPLACE removes any row that breaks a uniqueness constraint before
            // inserting, which is how an older position for the same key is replaced.
            db.insertWithOnConflict("inter", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
