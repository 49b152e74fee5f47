/*
 * Stores and reads an account's sync data in SQLite: posts, feeds and categories, the feed_cat and
 * post_cat link tables, and per-account sync markers. Server entries go through insertEntries,
 * then insertOrUpdate, which uses toValues to build the row, saveFile to write the full summary to
 * disk and updatePostTags to link the post to its tags. Feed and category row ids are resolved
 * through the shared FeedsCache maps, and updateFeeds invalidates those maps before it rebuilds
 * the feed tree. Methods that write lock on the descriptor and usually run inside a transaction,
 * while most read methods run without the lock. read_status and starred_status each hold two bits:
 * bit 2 drives the unread and starred filters, and bit 1 is set by markStateSaved; the sync
 * queries select rows where the two bits differ.
 */
package ru.valrazo.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.melvono.common.db.DatabaseDescriptor;
import ru.melvono.common.db.DatabaseTools;
import ru.melvono.common.db.NoDataException;
import ru.melvono.common.logs.Logs;
import ru.brisarex.RegexpTools;
import ru.brisarex.StreamTools;
import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.CommonComparator;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.HasId;
import ru.qualatix.greader.model.PostStatus;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;
import ru.valrazo.data.DataDescriptor;
import ru.valrazo.data.Queries;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.model.FullId;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.model.StateChangeItem;
import ru.valrazo.model.StreamType;
import ru.valrazo.model.TagState;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public final class NewSyncDao {
    /**
     * Bind arrays for statements with no placeholders: EMPTY_ARGS goes to execSQL and EMPTY_STRS
     * goes to rawQuery.
     */
    public static final Object[] EMPTY_ARGS = new Object[0];
    public static final String[] EMPTY_STRS = new String[0];

    /**
     * Group 1 captures everything between "<img" and the first following ">", so only the
     * attribute text of a tag reaches the src patterns in getImg.
     */
    private static final Pattern imgP = Pattern.compile("<img([^>]*)>");
    /**
     * Keys are HTML entity names without the ampersand and semicolon, such as amp or mdash; each
     * value is the character that entity denotes.
     */
    public static final Map<String, String> charMap = new HashMap<>();

    static {
        charMap.put("amp", "&");
        charMap.put("quot", "\"");
        charMap.put("lt", "<");
        charMap.put("gt", ">");
        charMap.put("tilde", "~");
        charMap.put("ndash", "\u2013");
        charMap.put("mdash", "\u2014");
        charMap.put("lsquo", "\u2018");
        charMap.put("rsquo", "\u2019");
        charMap.put("sbquo", "\u201A");
        charMap.put("euro", "\u20ac");
    }

    /**
     * Every query and update in this class goes through this one connection.
     */
    private final SQLiteDatabase db;
    /**
     * Used only as the monitor that serialises writes; the read-only methods here do not take it.
     */
    private final DatabaseDescriptor descriptor;

    public NewSyncDao(SQLiteDatabase db, DatabaseDescriptor descriptor) {
        this.db = db;
        this.descriptor = descriptor;
    }

    /**
     * crawl is the primary sort key and published breaks ties. Both keys always run in the same
     * direction, so the fetch cursors below list posts in the same order as the reading screen.
     */
    public static String getOrderByString(boolean newToOld) {
        return newToOld ? "crawl desc, published desc" : "crawl asc, published asc";
    }

    /**
     * For a FEED stream this returns the feed's feed_id column. For a CAT stream it returns the
     * cat_id column with "user/-/" in front. Any other stream type falls through the switch and
     * returns null. The helper closes each cursor it is given.
     */
    public String getAtomId(StreamInfo stream) {
        String s = null;
        switch (stream.type) {
            case FEED:
                s = DatabaseTools
                        .fetchStringAndClose(db.rawQuery("select feed_id from feed where _id = ?", new String[]{Long.toString(stream.id)}));
                break;
            case CAT:
                s = "user/-/" + DatabaseTools
                        .fetchStringAndClose(db.rawQuery("select cat_id from cat where _id = ?", new String[]{Long.toString(stream.id)}));
                break;
        }

        return s;
    }

    /**
     * Counts the posts that sit at or before the given crawl in display order. Newest-first order
     * counts crawl >= value, and oldest-first counts crawl <= value; both bounds include the post
     * at that crawl. For example, with crawls 10, 20 and 30 and crawl 20, the result is 2 in
     * either direction. For unread streams the addon keeps only rows with bit 2 of read_status
     * clear.
     */
    public int checkCountBefore(StreamInfo stream, boolean newToOld, long crawl) {
        String addon = stream.unread ? " and (read_status & 2) = 0" : "";
        if (stream.type == StreamType.FEED) {
            return newToOld ? DatabaseTools.fetchINTAndClose(db.rawQuery(
                    "select count(1) from post where feed_id = ? and crawl >= ?" + addon,
                    new String[]{Long.toString(stream.id), Long.toString(crawl)})
            ).intValue() :
                    DatabaseTools.fetchINTAndClose(db.rawQuery("select count(1) from post where feed_id = ? and crawl <= ?" + addon, new String[]{
                            Long.toString(stream.id), Long.toString(crawl)
                    })).intValue();

        } else if (stream.id == 0) {
            // A non-feed stream with id 0 stands for the whole account, so the query counts every
            // post of every feed that belongs to stream.accountId.
            return newToOld ? DatabaseTools.fetchINTAndClose(db.rawQuery(
                    "select count(1) from post where feed_id in (select _id from feed where account_id = ?) and crawl >= ?" + addon,
                    new String[]{Long.toString(stream.accountId), Long.toString(crawl)})
            ).intValue() :
                    DatabaseTools.fetchINTAndClose(db.rawQuery(
                            "select count(1) from post where feed_id in (select _id from feed where account_id = ?) and crawl <= ?" + addon,
                            new String[]{Long.toString(stream.accountId), Long.toString(crawl)})
                    ).intValue();

        } else {
            // A category covers two sets of posts: posts whose feed is linked in feed_cat, and
            // posts tagged directly in post_cat. union all can list one post twice, but the outer
            // "_id in" counts each post once. The unread addon applies to the outer post row.
            return newToOld ? DatabaseTools.fetchINTAndClose(db.rawQuery("select count(1) from post where _id in " +
                    "(select _id from post where feed_id in (select feed_id from feed_cat where cat_id = ?) and crawl >= ? " +
                    "union all select post_id from post_cat where cat_id = ? and crawl >= ?)" + addon,
                    new String[]{Long.toString(stream.id), Long.toString(crawl), Long.toString(stream.id), Long.toString(crawl)})
            ).intValue() :
                    DatabaseTools.fetchINTAndClose(db.rawQuery("select count(1) from post where _id in " +
                            "(select _id from post where feed_id in (select feed_id from feed_cat where cat_id = ?) and crawl <= ? " +
                            "union all select post_id from post_cat where cat_id = ? and crawl <= ?)" + addon,
                            new String[]{Long.toString(stream.id), Long.toString(crawl), Long.toString(stream.id), Long.toString(crawl)})
                    ).intValue();
        }
    }

    /**
     * Inserts or updates a page of server entries as one unit, so a failure leaves none of them
     * stored. newIds receives the row ids of posts that were newly inserted while unread.
     * Statistics are recomputed once, after the whole loop.
     */
    public void insertEntries(List<Entry> entries, StreamInfo stream, Set<Long> newIds) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                // Feeds that have custom settings with ignore = 1 are read once per batch.
                // insertOrUpdate skips their entries completely: no post row, no file and no tags.
                Set<Long> ignored = DatabaseTools.fetchLongColumnAndClose(db.rawQuery(
                        "select _id from feed f where f.custom_settings = 1 and ignore = 1 and account_id = ?"
                        , new String[]{Long.toString(stream.accountId)}));

                for (Entry entry : entries) {
                    // specialState is false here, so the crawl column follows the server crawl
                    // only for reading-list entries.
                    insertOrUpdate(false, stream, entry, newIds, ignored);
                }
                // Runs inside the same transaction, so the statistics always match the posts that
                // were written.
                WriteDao.updateAllStatInfo0(db, stream.accountId);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Resolves or creates the feed, writes the post row (insert first, update on a duplicate),
     * saves the full summary to a file and syncs the post's tag links. The caller must hold the
     * descriptor lock and an open transaction, as insertEntries does.
     */
    private void insertOrUpdate(boolean specialState, final StreamInfo stream, Entry entry, Set<Long> newPosts, Set<Long> ignored) {
        long feedId;
        FullId fullId = new FullId(stream.accountId, entry.feedId);

        try {
            feedId = getFeedId(fullId);
        } catch (NoDataException e) {
            // A feed the server has not listed yet gets a placeholder row that carries the entry's
            // title. broadcast is true, so broadcast = 1, and updateFeeds does not delete the row,
            // because it removes only feeds whose broadcast is null.
            Feed f = new Feed(0L, entry.feedId, entry.feedTitle, null);
            ContentValues v = toValues(stream.accountId, f, 0, true);
            v.put("_id", generateId());

            feedId = db.insert("feed", null, v);
            // The new id is cached at once, so later entries of the same feed in this batch skip
            // both the lookup and the insert.
            FeedsCache.feeds.put(fullId, feedId);
        }

        if (!ignored.contains(feedId)) {
            // обновляем базовый URL
            db.execSQL("update feed set base_link = ? where _id = ? and base_link is null",
                    new String[]{entry.baseLink, Long.toString(feedId)});

            boolean readingList = entry.isReadingList();

            // With customCrawl the post's crawl column takes the published time instead of the
            // server crawl. The stream's own category is also passed to updatePostTags, so that
            // category's link gets a crawl value.
            boolean customCrawl = specialState || !readingList;

            ContentValues values = toValues(feedId, entry, readingList, customCrawl);
            long id;
            try {
                // insert reports a conflict by returning -1 instead of throwing. Turning -1 into
                // an exception sends both kinds of failure to one update path that finds the
                // existing row by feed_id and google_id.
                id = db.insert("post", null, values);
                if (id == -1) {
                    throw new SQLiteConstraintException();
                }

                // Only rows inserted here count as new; a post that already existed is never added
                // to newPosts, even when it is unread.
                if (!entry.isRead()) {
                    newPosts.add(id);
                }
            } catch (SQLiteConstraintException e) {
                id = DatabaseTools.fetchLONGAndClose(db.rawQuery(
                        "select _id from post where feed_id = ? and google_id = ?", new String[]{Long.toString(feedId), entry.googleId}));

                // Dropping read_status keeps the read state already stored on the device. Every
                // other column, starred_status included, is overwritten with the server's values.
                values.remove("read_status");
                db.update("post", values, "_id = ?", new String[]{Long.toString(id)});
            }

            // The post column holds only the shortened summary; the full summary text is written
            // to a per-post file named after the row id.
            saveFile(DataDescriptor.getCurrent().getPostFile(id), entry.summary);

            // When customCrawl is false, 0 is passed as the category to compare against, so the
            // crawl is set on a post_cat row only if a tag's category id equals 0.
            updatePostTags(stream.accountId, id, entry, customCrawl ? stream.id : 0);
        }
    }

    /**
     * Links the post to the categories for its user labels and, if starred, to the starred tag.
     * Labels that are already categories of the post's feed are skipped, because feed_cat covers
     * them. A label with no cat row is ignored. Each link that is kept is reset to TagState.NONE.
     * Any other post_cat row for this post is then deleted, so the links match the entry.
     */
    private void updatePostTags(long accountId, long postId, Entry p, long crawlCat) {
        List<String> allLabels = p.getUserLabels();
        List<String> tags = new ArrayList<>(allLabels.size());
        long feedId;
        try {
            // insertOrUpdate resolved or created this feed and cached its id just before this
            // call, so the lookup cannot fail here.
            feedId = getFeedId(new FullId(accountId, p.feedId));
        } catch (NoDataException e) {
            // невожможно
            throw new RuntimeException(e);
        }

        for (String label : allLabels) {
            // The feed's category names come from the FeedsCache per-feed set, so the database is
            // queried once per feed rather than once per label.
            if (!getCatsByFeed(feedId).contains(label)) {
                tags.add(label);
            }
        }

        if (p.isStarred()) {
            tags.add("state/com.google/starred");
        }

        List<Long> cats = new ArrayList<>();

        for (String tag : tags) {
            try {
                final long catId = getCatId(new FullId(accountId, tag));
                cats.add(catId);

                ContentValues pc = new ContentValues();
                // crawl is put only for the stream's own category. When an existing link is
                // updated without a crawl, its stored crawl stays as it was.
                if (catId == crawlCat) {
                    pc.put("crawl", p.crawl);
                }
                pc.put("post_id", postId);
                pc.put("cat_id", catId);
                pc.put("state", TagState.NONE.sql);

                // Update first, then insert only if no row matched. This gives an upsert on the
                // (post_id, cat_id) pair without relying on a conflict.
                if (db.update("post_cat", pc, "post_id = ? and cat_id = ?",
                        new String[]{Long.toString(postId), Long.toString(catId)}) == 0) {
                    db.insert("post_cat", null, pc);
                }
            } catch (NoDataException e) {
                // ignore
            }
        }

        // удаляем пост из категорий, которые не нужны
        db.execSQL("delete from post_cat where post_id = ? and cat_id not in (" + DatabaseTools.idsToString(cats) + ")",
                new String[]{Long.toString(postId)});
    }

    /**
     * Creates the parent directories first, so the first post file can be written. A null summary
     * produces an empty file. An IOException is only logged, so one failed file does not abort the
     * batch or its transaction.
     */
    private void saveFile(String fileName, String s) {
        try {
            new File(fileName).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(fileName);
            if (s == null) {
                s = "";
            }

            try {
                StreamTools.writeFromString(s, out);
            } finally {
                StreamTools.close(out);
            }
        } catch (IOException e) {
            if (Logs.enabled) {
                Logs.d("DAO/Sync", e.getMessage(), e);
            }
        }
    }

    /**
     * Caches the category name set of each feed row id in FeedsCache.feedCats. The first call for
     * a feed queries the database, and later calls return the same set object.
     */
    private Set<String> getCatsByFeed(long feedId) {
        Set<String> cached = FeedsCache.feedCats.get(feedId);
        if (cached == null) {
            Set<String> fetched = getCatsByFeed0(feedId);
            FeedsCache.feedCats.put(feedId, fetched);
            return fetched;
        }
        return cached;
    }

    /**
     * Returns the google cat_id strings of every category linked to the feed. The outer join means
     * a feed_cat row whose cat row is missing adds null to the set.
     */
    private Set<String> getCatsByFeed0(long feedId) {
        Cursor c = db.rawQuery("select c.cat_id from feed_cat fc left outer join cat c on " +
                        "c._id = fc.cat_id where feed_id = ?",
                new String[]{Long.toString(feedId)});
        try {
            Set<String> result = new HashSet<>();
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Cache lookup first; on a miss, queries feed by google id and account and caches the result.
     * When the row is absent, NoDataException reaches the caller and nothing is cached, so the
     * next call queries again.
     */
    public long getFeedId(FullId id) throws NoDataException {
        Long cached = FeedsCache.feeds.get(id);

        long fetched;
        if (cached != null) {
            fetched = cached;
        } else {
            fetched = getFeedId0(id);
            FeedsCache.feeds.put(id, fetched);
        }

        return fetched;
    }

    /**
     * Works the same way as getFeedId, with FeedsCache.cats and the cat table.
     */
    public long getCatId(FullId id) throws NoDataException {
        Long cached = FeedsCache.cats.get(id);

        long fetched;
        if (cached != null) {
            fetched = cached;
        } else {
            fetched = getCatId0(id);
            FeedsCache.cats.put(id, fetched);
        }

        return fetched;
    }

    /**
     * Queries the database directly; updateCat calls this, not getCatId, so its lookup never reads
     * the cache it has just invalidated.
     */
    private long getCatId0(FullId id) throws NoDataException {
        Cursor c = db.query("cat", Queries.IdQuery.PROJECTION, "cat_id = ? and account_id = ?",
                new String[]{id.googleId, String.valueOf(id.accountId)}, null, null, null);
        return DatabaseTools.fetchIntAndClose(c);
    }

    private long getFeedId0(FullId fullId) throws NoDataException {
        Cursor c = db.query("feed", Queries.IdQuery.PROJECTION, "feed_id = ? and account_id = ?",
                new String[]{fullId.googleId, String.valueOf(fullId.accountId)}, null, null, null);
        return DatabaseTools.fetchIntAndClose(c);
    }

    /**
     * Looks only at the first img tag of the summary. srcPattern is tried before srcPattern2 on
     * that tag's attribute text. The result is null when the summary is null, has no img tag, or
     * neither pattern matches.
     */
    private String getImg(String summary) {
        String s = null;
        if (summary != null) {
            Matcher m = imgP.matcher(summary);
            if (m.find()) {
                String internal = m.group(1);
                Matcher m1 = RegexpTools.srcPattern.matcher(internal);
                if (m1.find()) {
                    s = m1.group(1);
                } else {
                    m1 = RegexpTools.srcPattern2.matcher(internal);
                    if (m1.find()) {
                        s = m1.group(1);
                    }
                }
            }
        }
        return s;
    }

    /**
     * Html.fromHtml puts this character where an image stood, so titles and summaries made from
     * markup with images would otherwise keep it.
     */
    private static final String objectReplacement = Character.toString((char) 0xFFFC);

    /**
     * replaceAll treats its first argument as a regular expression, but this single character has
     * no special meaning there, so it matches literally.
     */
    private String getFromHtml(String str) {
        // удаляем символ замены объекта (U+FFFC)
        return Html.fromHtml(str).toString().replaceAll(objectReplacement, "").trim();
    }

    /**
     * Returns null when the summary is null or summaries are turned off in the settings. The raw
     * HTML is cut to twice summarySize before parsing, which bounds the work on long posts. The
     * text is then cut to summarySize and "..." is appended. For example, with summarySize 100 and
     * a 5000-character summary, 200 characters are parsed; if 150 characters of text remain, 100
     * are kept, giving 103. Text of exactly 100 characters also gets "...".
     */
    private String getSmallSummary(String summary) {
        String s = null;
        if (summary != null && ValraZo.getSettings().postSummary) {

            String fromHtml = getFromHtml(summary.substring(0, Math.min(summary.length(), ValraZo.getSettings().summarySize * 2)));
            StringBuilder b = new StringBuilder(fromHtml.trim());
            if (b.length() >= ValraZo.getSettings().summarySize) {
                b.delete(ValraZo.getSettings().summarySize, b.length()).append("...");
            }
            s = b.toString();
        }
        return s;
    }

    /**
     * updated = 1 marks the feed as seen in the current sync, and updateFeeds deletes feeds
     * without that mark. broadcast is stored as 1 or SQL null, not 0, because the delete queries
     * test "broadcast is null".
     */
    private ContentValues toValues(long accountId, Feed f, int pos, boolean broadcast) {
        ContentValues values = new ContentValues();
        values.put("title", f.title);
        values.put("feed_id", f.feedId);
        values.put("account_id", accountId);
        values.put("updated", 1);

        values.put("sortid", pos);
        values.put("unread_server", f.unreadCount);

        values.put("broadcast", broadcast ? 1 : null);

        values.put("first_item_msec", f.firstItemMsec);
        return values;
    }

    /**
     * The cat row gets the same updated = 1 mark that updateFeeds uses to tell kept categories
     * from deleted ones.
     */
    private ContentValues toValues(long accountId, Cat cat, int order) {
        ContentValues values = new ContentValues();
        values.put("cat_id", cat.catId);
        values.put("label", cat.label);
        values.put("account_id", accountId);

        values.put("sortid", order);
        values.put("updated", 1);
        values.put("unread_server", cat.unreadCount);

        return values;
    }

    /**
     * Builds the post row for an entry. The title is converted from HTML to text, the summary is
     * shortened and the first non-GIF image is taken. read_status and starred_status are written
     * as 3 or 0, so both bits agree and the sync queries see no pending change. The crawl column
     * holds the server crawl, or the published time when customCrawl is set.
     */
    private ContentValues toValues(long feedId, Entry p, boolean readingList, boolean customCrawl) {
        ContentValues v = new ContentValues();

        v.put("google_id", p.googleId);
        v.put("title", getFromHtml(p.title));
        v.put("feed_id", feedId);
        v.put("published", p.published);
        v.put("updated", p.updated);
        v.put("link", p.link);
        v.put("summary", getSmallSummary(p.summary));

        v.put("author", p.author);

        String img = getImg(p.summary);
        // Any image URL that contains ".gif", in any letter case and anywhere in the URL, is
        // dropped.
        if (img != null && img.toLowerCase().contains(".gif")) { // не показываем гифки
            img = null;
        }
        v.put("image", img);

        if (readingList) {
            // via is written only for reading-list entries; on an update, other entries leave the
            // stored via unchanged.
            v.put("via", p.via);
        }

        if (!customCrawl) {
            v.put("crawl", p.crawl);
        } else {
            v.put("crawl", p.published);
        }

        v.put("liking_users", p.likingUsers);

        v.put("read_status", p.isRead() ? 3 : 0);
        v.put("starred_status", p.isStarred() ? 3 : 0);

        String link = p.enclosureLink;

        // An enclosure is kept only when its type contains "video" or "audio"; a missing type or
        // any other type clears the link.
        if (p.enclosureType == null || (!p.enclosureType.contains("video") && !p.enclosureType.contains("audio"))) {
            link = null;
        }

        v.put("enclosure_link", link);
        if (link != null) {
            // "video" is checked first, so a type that contains both words becomes 1. Every other
            // kept type, such as "audio/mpeg", becomes 2.
            v.put("enclosure_type", p.enclosureType.contains("video") ? 1 : 2);
            v.put("enclosure_type_s", p.enclosureType);
        } else {
            v.put("enclosure_type", 0);
            v.put("enclosure_type_s", (String) null);
        }

        return v;
    }

    /**
     * Maps each category row id to the set of its feed row ids. The query has no account filter,
     * so it covers every account in the database.
     */
    public Map<Long, Set<Long>> getFeedsByCats() {

        Cursor c = db.rawQuery("select cat_id, feed_id from feed_cat"
                , null);

        Map<Long, Set<Long>> result = new HashMap<>();
        try {
            while (c.moveToNext()) {
                long catId = c.getLong(0);
                long feedId = c.getInt(1);
                Set<Long> feeds = result.get(catId);
                if (feeds == null) {
                    feeds = new HashSet<>();
                    result.put(catId, feeds);
                }
                feeds.add(feedId);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Returns the category row ids linked to a single feed; only column 0 of the cursor is read.
     */
    public Set<Long> getCatsByFeeds(long feedId) {
        Cursor c = db.rawQuery("select cat_id, feed_id from feed_cat where feed_id = ?"
                , new String[]{Long.toString(feedId)});
        Set<Long> res = new HashSet<>();
        try {
            while (c.moveToNext()) {
                res.add(c.getLong(0));
            }
        } finally {
            c.close();
        }

        return res;
    }

    /**
     * Applies the unread deltas collected by findPostsToSync to the server-side counters of feeds,
     * categories and the account, in one transaction. The account delta is the sum of the feed
     * deltas only: feeds -2 and +1 change the account by -1, whatever the category deltas are. A
     * stored value of 1000 is left unchanged by every update here.
     */
    public void updateUnreadCountAfterSave(long accountId, ChangeCountInfo info) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                int totalAccountChange = 0;
                for (Long feedId : info.feedChanges.keySet()) {
                    Integer change = info.feedChanges.get(feedId);
                    // Null and zero deltas are skipped, so feeds that did not change cause no
                    // writes and no log lines.
                    if (change != null && change != 0) {
                        totalAccountChange += change;

                        if (Logs.enabled) {
                            Logs.d("DAO/Sync", "updateUnreadCountAfterSave() for feed " + feedId + "; change=" + change);
                        }
                        db.execSQL("update feed set unread_server = (case unread_server when 1000 then 1000 else unread_server + ? end)" +
                                        " where _id = ?",
                                new String[]{Integer.toString(change), Long.toString(feedId)});
                    }
                }

                for (Long catId : info.catChanges.keySet()) {
                    Integer change = info.catChanges.get(catId);
                    if (change != null && change != 0) {
                        if (Logs.enabled) {
                            Logs.d("DAO/Sync", "updateUnreadCountAfterSave() for cat " + catId + "; change=" + change);
                        }
                        db.execSQL("update cat set unread_server = (case unread_server when 1000 then 1000 else unread_server + ? end)" +
                                        " where _id = ?",
                                new String[]{Integer.toString(change), Long.toString(catId)});
                    }
                }

                if (totalAccountChange != 0) {
                    db.execSQL("update account set unread_server = (case unread_server when 1000 then 1000 else unread_server + ? end)" +
                                    " where _id = ?",
                            new String[]{Integer.toString(totalAccountChange), Long.toString(accountId)});
                }

                if (Logs.enabled) {
                    Logs.d("DAO/Sync", "updateUnreadCountAfterSave() updateAllStatInfo0()");
                }
                // Statistics are recomputed after the counters are written, inside the same
                // transaction.
                WriteDao.updateAllStatInfo0(db, accountId);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Lists the posts whose local state for the given status has not yet been marked as saved.
     * state 2 selects posts whose bit 2 is set, and state 0 selects posts whose bit 2 is clear; in
     * both cases bit 1 must differ. For READ it also adds the matching unread deltas to info.
     */
    public List<EntryId> findPostsToSync(long accountId, PostStatus status, boolean hasStatus, ChangeCountInfo info) {
        // The value is compared with (read_status & 2) or (starred_status & 2), which is why it is
        // 2 or 0 rather than 1 or 0.
        int state = hasStatus ? 2 : 0;
        Cursor c;
        if (status == PostStatus.READ) {
            // пересчитываем кол-во прочитанных элементов по всем фидам
            Cursor cursor = db.rawQuery("select f._id, (select count(1) from post where feed_id = f._id" +
                            " and (read_status & 2) <> ((read_status & 1) * 2) and (read_status & 2) = " + state + ")" +
                            " from feed f where f.account_id = ?",
                    new String[]{Long.toString(accountId)});

            try {
                // A selected post with hasStatus true is subtracted and one with hasStatus false
                // is added. For example, three pending posts in a feed with hasStatus true add -3
                // to any delta already recorded for that feed.
                while (cursor.moveToNext()) {
                    long feedId = cursor.getLong(0);
                    int cnt = cursor.getInt(1);
                    Integer curVal = info.feedChanges.get(feedId);
                    if (curVal == null) curVal = 0;
                    info.feedChanges.put(feedId, curVal + (hasStatus ? -cnt : cnt));
                }
            } finally {
                cursor.close();
            }

            // Same count per category, over posts linked in post_cat only; posts reached only
            // through feed_cat are not counted for the category.
            cursor = db.rawQuery("select c._id, (select count(1) from post where _id in " +
                            "(select post_id from post_cat where cat_id = c._id) " +
                            "and (read_status & 2) <> ((read_status & 1) * 2) and (read_status & 2) = " + state + ")" +
                            " from cat c where c.account_id = ?",
                    new String[]{Long.toString(accountId)});
            try {
                while (cursor.moveToNext()) {
                    long catId = cursor.getLong(0);
                    int cnt = cursor.getInt(1);
                    Integer curVal = info.catChanges.get(catId);
                    if (curVal == null) curVal = 0;
                    info.catChanges.put(catId, curVal + (hasStatus ? -cnt : cnt));
                }
            } finally {
                cursor.close();
            }

            c = db.rawQuery("select p._id, p.google_id, f.feed_id" +
                            " from post p, feed f where f._id = p.feed_id and f.account_id = ?" +
                            " and (read_status & 2) <> ((read_status & 1) * 2) and (read_status & 2) = " + state
                    , new String[]{Long.toString(accountId)});
        } else if (status == PostStatus.STARRED) {
            // STARRED selects posts the same way as READ but does not touch info, because it has
            // no unread counter.
            c = db.rawQuery("select p._id, p.google_id, f.feed_id" +
                            " from post p, feed f where f._id = p.feed_id and f.account_id = ?" +
                            " and (starred_status & 2) <> ((starred_status & 1) * 2) and (starred_status & 2) = " + state
                    , new String[]{Long.toString(accountId)});
        } else {
            // Any other status is a tag: pending adds are post_cat rows in state ADDDED and
            // pending removals are rows in state REMOVED, for the cat whose google id is
            // status.addStatusGoogleTag.
            String s = hasStatus ? Integer.toString(TagState.ADDDED.sql) : Integer.toString(TagState.REMOVED.sql);

            c = db.rawQuery("select post_id, post.google_id, feed.feed_id" +
                            " from post_cat, post, " +
                            "feed where cat_id in (select _id from cat where account_id = ? and cat_id = ?) and " +
                            "state = ? and " +
                            "post._id = post_cat.post_id and " +
                            "feed._id = post.feed_id"
                    , new String[]{Long.toString(accountId), status.addStatusGoogleTag, s});
        }

        try {
            // Each EntryId holds the post row id, the post's google id and the feed's google id,
            // in cursor columns 0 to 2.
            List<EntryId> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(new EntryId(c.getLong(0), c.getString(1), c.getString(2)));
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Проверяет посты на "реальность"
     *
     * @param toCheck   идентификаторы проверяемых постов
     * @param status    статус, в котором мы убеждаемся
     * @param hasStatus имеет ли пост статус
     * @return посты, которые не соответствуют ожиданию
     */
    public Set<Long> checkIfAlreadyUpdated(Set<Long> toCheck, PostStatus status, boolean hasStatus) {
        // The Javadoc's unexpected posts are those whose bit 1 does not match hasStatus. For
        // example, with hasStatus true a post with read_status 2 is returned and one with
        // read_status 3 is not. Only READ and STARRED are checked.
        if (status == PostStatus.READ) {
            Cursor c = db.rawQuery("select p._id from post p where p._id in (" + DatabaseTools.idsToString(
                    toCheck) + ") and (p.read_status & 1) = " + (hasStatus ? "0" : "1"), EMPTY_STRS);

            try {
                Set<Long> set = new HashSet<>();
                while (c.moveToNext()) {
                    set.add(c.getLong(0));
                }

                return set;
            } finally {
                c.close();
            }
        } else if (status == PostStatus.STARRED) {

            Cursor c = db.rawQuery("select p._id from post p where p._id in (" + DatabaseTools.idsToString(
                    toCheck) + ") and (p.starred_status & 1) = " + (hasStatus ? "0" : "1"), EMPTY_STRS);

            try {
                Set<Long> set = new HashSet<>();
                while (c.moveToNext()) {
                    set.add(c.getLong(0));
                }

                return set;
            } finally {
                c.close();
            }
        }

        // Other statuses return an immutable empty set, while the two branches above return a
        // HashSet, so callers must not add to the result.
        return Collections.emptySet();
    }

    /**
     * Post ids that do not belong to a feed of this account are dropped from the result, not
     * reported.
     */
    public Set<EntryId> getEntryIds(long accountId, Set<Long> postIds) {
        Cursor c = db.rawQuery("select p._id, p.google_id, f.feed_id from post p, feed f" +
                        " where f.account_id = ? and p.feed_id = f._id and p._id in (" + DatabaseTools.idsToString(postIds) + ")"
                , new String[]{Long.toString(accountId)});

        Set<EntryId> result = new HashSet<>();
        try {
            while (c.moveToNext()) {
                result.add(new EntryId(c.getLong(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Records that a state change reached the server. For READ and STARRED, bit 1 is set to
     * hasState and bit 2 is kept, so read_status 2 with hasState true becomes 2 + 1 = 3. Tag
     * statuses, and STARRED as well, then settle the post_cat rows of the status's category.
     */
    public void markStateSaved(long accountId, Set<Long> posts, PostStatus state, boolean hasState) {
        if (state == PostStatus.READ) {
            synchronized (descriptor) { // пометка прочитанным
                db.execSQL("update post set read_status = (read_status & 2) + " + (hasState ? 1 : 0) +
                        " where _id in (" + DatabaseTools.idsToString(posts) + ")", EMPTY_ARGS);
            }
        } else {
            if (state == PostStatus.STARRED) { // пометка избранными
                synchronized (descriptor) {
                    db.execSQL("update post set starred_status = (starred_status & 2) + " + (hasState ? 1 : 0) +
                            " where _id in (" + DatabaseTools.idsToString(posts) + ")", EMPTY_ARGS);
                }
            }

            // STARRED falls through to here as well, so its tag links are settled after its status
            // bits.
            long catId;
            try {
                catId = getCatId(new FullId(accountId, state.addStatusGoogleTag));
            } catch (NoDataException e) {
                // A missing category row throws, so markStateSaved needs the status's category to
                // exist locally.
                throw new RuntimeException("Cat not found");
            }
            synchronized (descriptor) {
                // An acknowledged add resets the link to NONE so it is no longer pending; an
                // acknowledged removal deletes the link.
                if (hasState) {
                    db.execSQL("update post_cat set state = ? where cat_id = ? and " +
                                    "post_id in (" + DatabaseTools.idsToString(posts) + ")",
                            new String[]{Integer.toString(TagState.NONE.sql), Long.toString(catId)});
                } else {
                    db.execSQL("delete from post_cat where cat_id = ? and " +
                                    "post_id in (" + DatabaseTools.idsToString(posts) + ")",
                            new String[]{Long.toString(catId)});
                }
            }
        }
    }

    /**
     * Overwrites unread_server for every feed and category of the account with the server counts
     * in unread, which is keyed by google id. The id maps are read before the lock is taken, so
     * the transaction contains only writes.
     */
    public void updateUnreadCount(Map<String, Long> unread, Account account) {
        long start = System.currentTimeMillis();
        Map<String, Long> feedMap = new HashMap<>();
        Map<String, Long> catMap = new HashMap<>();

        Cursor c = db.rawQuery("select _id, feed_id from feed where " +
                        "account_id = ?"
                , new String[]{Long.toString(account.id)});
        try {
            while (c.moveToNext()) {
                feedMap.put(c.getString(1), c.getLong(0));
            }
        } finally {
            c.close();
        }

        Cursor cc = db.rawQuery("select _id, cat_id from cat where " +
                        "account_id = ?"
                , new String[]{Long.toString(account.id)});
        try {
            while (cc.moveToNext()) {
                catMap.put(cc.getString(1), cc.getLong(0));
            }
        } finally {
            cc.close();
        }

        synchronized (descriptor) {
            db.beginTransaction();
            try {
                for (String s : catMap.keySet()) {
                    long un = 0;
                    try {
                        // A key missing from the map makes the unboxing throw
                        // NullPointerException, which the empty catch absorbs, so the counter is
                        // stored as 0.
                        un = unread.get(s);
                    } catch (Exception e) {
                    }

                    if (Logs.enabled) {
                        Logs.d("DAO/Sync", "updateUnreadCount cat#" + s + " = " + un);
                    }
                    db.execSQL("update cat set unread_server = ? where _id = ?",
                            new String[]{Long.toString(un), Long.toString(catMap.get(s))});
                }

                for (String s : feedMap.keySet()) {

                    long un = 0;
                    try {
                        un = unread.get(s);
                    } catch (Exception e) {
                    }

                    if (Logs.enabled) {
                        Logs.d("DAO/Sync", "updateUnreadCount feed#" + s + " = " + un);
                    }
                    db.execSQL("update feed set unread_server = ? where _id = ?",
                            new String[]{Long.toString(un), Long.toString(feedMap.get(s))});
                }

                // This key is not a feed or category id; when present it updates the account's
                // last_unread_crawl in the same transaction. setUnreadCrawl locks the descriptor
                // again, which works because Java monitors are reentrant.
                Long newestCrawl = unread.get("NEWEST_CRAWL");
                if (newestCrawl != null) {
                    setUnreadCrawl(account.id, newestCrawl);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (Logs.enabled) {
            Logs.d("DAO/Sync", "updateUnreadCount time=" + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Обновляет список фидов
     *
     * @param feeds    - список фидов
     * @param feedMap  - словарь пар: google_id->фид
     * @param catMap   - словарь пар: google_id(категории)->категория
     * @param tags     - список меток
     * @param info     - информация для сортировки
     * @param ordering - список id -> порядок для сортировки
     * @return добавленные фиды
     */
    public Set<Feed> updateFeeds(long accountId, List<Feed> feeds, Map<String, Feed> feedMap, Map<String, Cat> catMap, List<Cat> tags,
                                 SortInfo info, Map<String, String> ordering) {
        // Cached ids are cleared before the rebuild, because rows deleted or inserted below would
        // otherwise leave stale mappings.
        FeedsCache.invalidate();
        Set<Feed> feedsAdded = new HashSet<>();
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                String root = null;
                // The ordering entry whose key contains the root state tag gives the ordering for
                // top-level items; without one, root stays null and is passed to the comparator
                // that way.
                for (String s : ordering.keySet()) {
                    if (s.contains("state/com.google/root")) {
                        root = ordering.get(s);
                    }
                }

                // Feeds with no category go straight into the root set, and feeds with categories
                // are grouped under them. Because this is a TreeSet, an item the comparator
                // reports as equal to one already present is kept only once, so a category shared
                // by many feeds appears a single time.
                SortedSet<HasId> rootElements = new TreeSet<>(new CommonComparator(info, root));
                for (Feed feed : feeds) {
                    if (feed.categories == null || feed.categories.size() == 0) {
                        rootElements.add(feed);
                        continue;
                    }
                    rootElements.addAll(feed.categories);

                    for (Cat cat : feed.categories) {
                        if (cat.feeds == null) {
                            // Each category's feed set is created once and sorted by that
                            // category's own ordering entry.
                            cat.feeds = new TreeSet<>(new CommonComparator(info, ordering.get(cat.catId)));
                        }
                        cat.feeds.add(feed);
                    }
                }
                rootElements.addAll(tags);

                // Positions are 1-based and follow the sorted root order. A category's feeds are
                // numbered again from 1 within feed_cat, while their own sortid is set to 1000000.
                int rootPos = 0;
                for (HasId rootItem : rootElements) {
                    ++rootPos;
                    if (rootItem instanceof Cat) {
                        Cat cat = (Cat) rootItem;
                        updateCat(accountId, cat, rootPos);
                        catMap.put(cat.catId, cat);

                        int feedPos = 0;

                        if (cat.feeds != null) {
                            for (Feed f : cat.feeds) {
                                ++feedPos;

                                // A feed listed under several categories is updated once per
                                // category; it counts as added only on the first call, the one
                                // that inserts the row.
                                if (updateFeed(accountId, f, 1000000, false)) {
                                    feedsAdded.add(f);
                                }

                                feedMap.put(f.feedId, f);
                                updateFeedCat(f.id, cat.id, feedPos);
                            }
                        }
                    } else {
                        Feed feed = (Feed) rootItem;
                        if (updateFeed(accountId, feed, rootPos, false)) {
                            feedsAdded.add(feed);
                        }
                        feedMap.put(feed.feedId, feed);
                    }
                }

                // удаления
                String[] accountArgs = new String[]{String.valueOf(accountId)};

                // Posts are deleted before their feeds. Feeds not marked in this round are removed
                // unless they have broadcast set, and categories and feed_cat links not marked are
                // removed too.
                db.delete("post", "feed_id in (select f._id from feed f where (f.updated" +
                        " <> 1 and f.broadcast is null) and f.account_id = ?)", accountArgs);
                db.delete("feed_cat", "updated <> 1 and cat_id in (select _id from cat where account_id" +
                        " = ?)", accountArgs);
                db.delete("feed", "(updated <> 1 and broadcast is null) and account_id" +
                        " = ?", accountArgs);
                db.delete("cat", "updated <> 1 and account_id = ?", accountArgs);

                ContentValues v = new ContentValues();
                v.put("updated", 0); // сбрасываем флаг обновления
                // Clearing the mark after the deletes means the next updateFeeds starts with every
                // row unmarked again.
                db.update("feed", v, "account_id = ?", accountArgs);
                db.update("cat", v, "account_id = ?", accountArgs);

                db.update("feed_cat", v, "cat_id in (select _id from cat where account_id = ?)", accountArgs);
                // feed_count is recomputed for every category in the database, not only for this
                // account.
                db.execSQL("update cat set feed_count = (select count(1) from feed_cat where cat_id = cat._id)");

                db.setTransactionSuccessful();

                return feedsAdded;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Upserts a category row and writes its id back into cat.id, where updateFeeds uses it for
     * feed_cat. The starred state tag always gets sortid -10, whatever its position. A failed
     * insert throws and rolls back the caller's transaction.
     */
    private void updateCat(long accountId, Cat cat, int order) {
        ContentValues values = toValues(accountId, cat,
                "state/com.google/starred".equals(cat.catId) ? -10 : order);

        try {
            cat.id = getCatId0(new FullId(accountId, cat.catId));
            db.update("cat", values, "_id = ?", new String[]{String.valueOf(cat.id)});
        } catch (NoDataException e) {
            values.put("_id", generateId());
            cat.id = db.insert("cat", null, values);

            if (cat.id == -1) {
                throw new RuntimeException("Can't insert data");
            }
        }
    }

    /**
     * Upserts a feed row and writes its id into feed.id. It returns true only when a new row was
     * inserted. A failed insert throws.
     */
    public boolean updateFeed(long accountId, Feed feed, int pos, boolean broadcast) {
        ContentValues values = toValues(accountId, feed, pos, broadcast);

        boolean created = false;

        try {
            feed.id = getFeedId0(new FullId(accountId, feed.feedId));
            db.update("feed", values, "_id = ?", new String[]{String.valueOf(feed.id)});
        } catch (NoDataException e) {
            values.put("_id", generateId());
            feed.id = db.insert("feed", null, values);
            created = true;
            if (feed.id == -1) {
                throw new RuntimeException("Can't insert data");
            }
        }

        return created;
    }

    /**
     * Inserts a placeholder row into id_gen and returns its row id, so feed and category ids come
     * from that one sequence rather than from their own tables.
     */
    private long generateId() {
        ContentValues v = new ContentValues();
        v.put("temp", (Integer) null);
        long id = db.insert("id_gen", null, v);
        if (Logs.enabled) Logs.d("DAO/Sync", "generatedId=" + id);
        return id;
    }

    /**
     * Upsert on the (feed_id, cat_id) pair that also sets updated = 1, so the cleanup in
     * updateFeeds keeps this link.
     */
    private void updateFeedCat(long feedId, long catId, int order) {
        ContentValues uv = new ContentValues();
        uv.put("sortid", order);
        uv.put("updated", 1);

        int updated = db.update("feed_cat", uv, "feed_id = ? and cat_id = ?",
                new String[]{String.valueOf(feedId), String.valueOf(catId)});
        if (updated == 0) {
            uv.put("feed_id", feedId);
            uv.put("cat_id", catId);
            db.insert("feed_cat", null, uv);
        }
    }

    /**
     * Only the images_loaded column of the one post changes; the write is locked but has no
     * transaction.
     */
    public void updateAllImagesLoaded(long postId, LoadStatus status) {
        ContentValues v = new ContentValues();
        v.put("images_loaded", status.sql);

        synchronized (descriptor) {
            db.update("post", v, "_id = ?", new String[]{String.valueOf(postId)});
        }
    }

    /**
     * A successful content load also resets images_loaded to NONE, so image loading state starts
     * again for that post.
     */
    public void updateContentLoaded(long postId, LoadStatus status) {
        ContentValues v = new ContentValues();
        v.put("content_loaded", status.sql);
        if (status == LoadStatus.OK) {
            v.put("images_loaded", LoadStatus.NONE.sql);
        }

        synchronized (descriptor) {
            db.update("post", v, "_id = ?", new String[]{String.valueOf(postId)});
        }
    }

    /**
     * Stores the enclosure download state of one post.
     */
    public void updateEnclosureLoaded(long postId, LoadStatus status) {
        ContentValues v = new ContentValues();
        v.put("enclosure_loaded", status.sql);

        synchronized (descriptor) {
            db.update("post", v, "_id = ?", new String[]{String.valueOf(postId)});
        }
    }

    /**
     * Returns the google ids of the posts in the stream. A category covers posts tagged in
     * post_cat and posts of feeds linked in feed_cat; every other stream type covers the whole
     * account.
     */
    public Set<String> fetchPostIds(StreamInfo stream) {
        Cursor c;
        HashSet<String> result = new HashSet<>();
        switch (stream.type) {

            case FEED:
                c = db.rawQuery("select p.google_id from post p where p.feed_id = ?"
                        , new String[]{String.valueOf(stream.id)});
                break;
            case CAT:
                c = db.rawQuery("select p.google_id from post p, feed f " +
                                "where p.feed_id = f._id and (p._id in (select post_id from post_cat where cat_id = ?) or " +
                                "f._id in (select feed_id from feed_cat where cat_id = ?))"
                        , new String[]{String.valueOf(stream.id), String.valueOf(stream.id)});
                break;
            default:
                c = db.rawQuery("select p.google_id from post p, feed f where p.feed_id = f._id and " +
                                "f.account_id = ?"
                        , new String[]{String.valueOf(stream.accountId)});
        }

        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns an open cursor of posts whose content_loaded is 0 or -1; the caller must close it. A
     * feed with custom settings uses its own load_content value, and any other feed uses the
     * account value bound as 'AUTO' or 'NEVER'. The unread filter applies only to that permission.
     * With starredWebImages, posts whose starred bit 2 is set pass even when loading is disabled,
     * but they must still be unloaded.
     */
    public Cursor fetchNotLoadedPosts(StreamInfo stream, boolean accountLoad, boolean onlyForUnread,
                                      boolean starredWebImages, boolean newToOld) {

        String loadContent = accountLoad ? "AUTO" : "NEVER";
        String extra = onlyForUnread ? "and (p.read_status & 2) = 0" : "";
        String starredExtra = starredWebImages ? " or p.starred_status & 2 = 2 " : "";

        Cursor cursor;
        switch (stream.type) {

            case FEED:
                cursor = db.rawQuery("select  p._id, f.custom_settings, f.mobilizer from post p, feed f where p.feed_id = f._id and " +
                                "f._id = ? " + " and (p.content_loaded = 0 " +
                                "or p.content_loaded = -1) " +
                                "and ((((f.custom_settings = 1 and f.load_content <> 'NEVER') or (f.custom_settings = 0 and ? <> 'NEVER')) " +
                                extra + " ) " + starredExtra + ") order by " +
                                getOrderByString(newToOld)
                        , new String[]{String.valueOf(stream.id), loadContent});
                break;
            case CAT:
                cursor = db.rawQuery("select  p._id, f.custom_settings, f.mobilizer from post p, feed f " +
                                "where p.feed_id = f._id and (p._id in (select post_id from post_cat where cat_id = ?) or " +
                                "f._id in (select feed_id from feed_cat where cat_id = ?)) and (p.content_loaded = 0 " +
                                "or p.content_loaded = -1) " +
                                "and ((((f.custom_settings = 1 and f.load_content <> 'NEVER') or (f.custom_settings = 0 and ? <> 'NEVER')) " +
                                extra + ") " + starredExtra + ") order by "
                                + getOrderByString(newToOld)

                        , new String[]{String.valueOf(stream.id), String.valueOf(stream.id), loadContent});
                break;
            default:
                cursor = db.rawQuery("select  p._id, f.custom_settings, f.mobilizer from post p, feed f where p.feed_id = f._id and f." +
                                "account_id = ? and (p.content_loaded = 0 or p.content_loaded = -1) " +
                                "and ((((f.custom_settings = 1 and f.load_content <> 'NEVER') or (f.custom_settings = 0 and ? <> 'NEVER')) " +
                                extra + ") " + starredExtra + ") order by "
                                + getOrderByString(newToOld)
                        , new String[]{String.valueOf(stream.accountId), loadContent});
        }

        return cursor;
    }

    /**
     * Returns an open cursor, to be closed by the caller, of posts with an enclosure link and
     * enclosure_loaded 0 or -1. Feeds with custom settings need load_audio or load_video on; other
     * feeds use the account string, where '0' means off. starredToo takes effect only together
     * with onlyForUnread, letting starred posts through the unread filter.
     */
    public Cursor fetchNotLoadedEnclosures(StreamInfo stream, String accountLoad, boolean onlyForUnread,
                                           boolean starredToo, boolean newToOld) {

        String extra;
        if (onlyForUnread) {
            if (starredToo) {
                extra = "and ((p.read_status & 2) = 0 or (p.starred_status & 2) = 2)";
            } else {
                extra = "and (p.read_status & 2) = 0";
            }
        } else {
            extra = "";
        }

        Cursor cursor;
        switch (stream.type) {
            case FEED:
                cursor = db.rawQuery("select p._id, p.enclosure_link, p.enclosure_type, f.custom_settings, f.load_audio, f.load_video from post p, feed f " +
                                "where p.feed_id = f._id and f._id = ? " +
                                "and ((f.custom_settings = 1 and (f.load_audio == 1 or f.load_video == 1)) or " +
                                "(f.custom_settings = 0 and ? <> '0')) and (p.enclosure_loaded = 0 or p.enclosure_loaded = -1) " +
                                "and p.enclosure_link is not null " + extra + " order by " +
                                getOrderByString(newToOld)
                        , new String[]{String.valueOf(stream.id), accountLoad});
                break;
            case CAT:
                cursor = db.rawQuery("select p._id, p.enclosure_link, p.enclosure_type, f.custom_settings, f.load_audio, f.load_video from post p, feed f " +
                                "where p.feed_id = f._id and (p._id in (select post_id from post_cat where cat_id = ?) or " +
                                "f._id in (select feed_id from feed_cat where cat_id = ?)) " +
                                "and ((f.custom_settings = 1 and (f.load_audio == 1 or f.load_video == 1)) or " +
                                "(f.custom_settings = 0 and ? <> '0')) and (p.enclosure_loaded = 0 or p.enclosure_loaded = -1) " +
                                "and p.enclosure_link is not null " + extra + " order by " +
                                getOrderByString(newToOld)
                        , new String[]{String.valueOf(stream.id), String.valueOf(stream.id), accountLoad});
                break;
            default:
                cursor = db.rawQuery("select p._id, p.enclosure_link, p.enclosure_type, f.custom_settings, f.load_audio, f.load_video from post p, feed f where p.feed_id = f._id and f." +
                                "account_id = ? and ((f.custom_settings = 1 and (f.load_audio == 1 or f.load_video == 1)) or " +
                                "(f.custom_settings = 0 and ? <> '0')) and (p.enclosure_loaded = 0 or p.enclosure_loaded = -1) " +
                                "and p.enclosure_link is not null " + extra + " order by " +
                                getOrderByString(newToOld)
                        , new String[]{String.valueOf(stream.accountId), accountLoad});
        }
        return cursor;
    }

    /**
     * Returns an open cursor of posts whose images_loaded is 0 or -1, with the same permission,
     * unread and starred structure as fetchNotLoadedPosts. The account flag is bound as "1" or
     * "0". content_loaded is returned as a column, not used as a filter.
     */
    public Cursor fetchPostsNoImages(StreamInfo stream, boolean accountLoad, boolean onlyForUnread,
                                     boolean starredWebImages, boolean newToOld) {

        String extra = onlyForUnread ? "and (p.read_status & 2) = 0" : "";
        String starredExtra = starredWebImages ? " or (p.starred_status & 2) = 2" : "";

        Cursor cursor;
        switch (stream.type) {
            case FEED:
                cursor = db.rawQuery("select p._id, p.enclosure_link, p.enclosure_type, f.custom_settings, f.load_audio, f.load_video, p.content_loaded from post p, feed f " +
                                "where p.feed_id = f._id and f._id = ? " +
                                "and (p.images_loaded = 0 or p.images_loaded = -1) " +
                                "and ((((f.custom_settings = 1 and f.load_images <> 0) or (f.custom_settings = 0 and ? <> '0')) " +
                                extra + " ) " + starredExtra + ") order by " +
                                getOrderByString(newToOld)
                        , new String[]{String.valueOf(stream.id), accountLoad ? "1" : "0"});
                break;
            case CAT:
                cursor = db.rawQuery("select p._id, p.enclosure_link, p.enclosure_type, f.custom_settings, f.load_audio, f.load_video, p.content_loaded from post p, feed f " +
                                "where p.feed_id = f._id and (p._id in (select post_id from post_cat where cat_id = ?) or " +
                                "f._id in (select feed_id from feed_cat where cat_id = ?)) " +
                                "and (p.images_loaded = 0 or p.images_loaded = -1) " +
                                "and ((((f.custom_settings = 1 and f.load_images <> 0) or (f.custom_settings = 0 and ? <> '0')) " +
                                extra + " ) "
                                + starredExtra + ") order by "
                                + getOrderByString(newToOld)

                        , new String[]{String.valueOf(stream.id), String.valueOf(stream.id), accountLoad ? "1" : "0"});
                break;
            default:
                cursor = db.rawQuery("select p._id, p.enclosure_link, p.enclosure_type, f.custom_settings, f.load_audio, f.load_video, p.content_loaded from post p, feed f " +
                                "where p.feed_id = f._id and f.account_id = ? " +
                                "and (p.images_loaded = 0 or p.images_loaded = -1) " +
                                "and ((((f.custom_settings = 1 and f.load_images <> 0) or (f.custom_settings = 0 and ? <> '0')) " +
                                extra + " ) "
                                + starredExtra + ") order by " +
                                getOrderByString(newToOld)
                        , new String[]{String.valueOf(stream.accountId), accountLoad ? "1" : "0"});
        }

        return cursor;
    }

    /**
     * Stores the newest server crawl for the account, as passed in; no comparison with the current
     * value is made.
     */
    public void setUnreadCrawl(long accountId, long newestCrawl) {
        synchronized (descriptor) {
            db.execSQL("update account set last_unread_crawl = ? where _id = ?",
                    new String[]{Long.toString(newestCrawl), Long.toString(accountId)});
        }
    }

    public long getUnreadCrawl(long accountId) {
        return DatabaseTools.fetchLONGAndClose(db.rawQuery("select last_unread_crawl from account where _id"
                + " = ?", new String[]{Long.toString(accountId)}));
    }

    /**
     * Stores the device's wall-clock time in milliseconds, not a server time.
     */
    public void setLastUpdated(long accountId) {
        ContentValues cv = new ContentValues();

        cv.put("last_updated", System.currentTimeMillis());
        synchronized (descriptor) {
            db.update("account", cv, "_id = ?", new String[]{Long.toString(accountId)});
        }
    }

    public long getLastUpdated(long accountId) {
        return DatabaseTools.fetchLONGAndClose(db.rawQuery("select last_updated from account where _id"
                + " = ?", new String[]{Long.toString(accountId)}));
    }

    /**
     * Returns every post row id across all accounts.
     */
    public Set<Long> fetchPostIds() {
        return DatabaseTools.fetchLongColumnAndClose(db.query("post", Queries.IdQuery.PROJECTION, null, null, null, null, null));
    }

    /**
     * Lists every pending tag change of the account, meaning each post_cat row whose state is not
     * 0. Sorting by category and then state keeps changes for the same tag and direction next to
     * each other. Each item carries a PostStatus built from the category's google id, whether the
     * change is an add, and the post's EntryId.
     */
    public List<StateChangeItem> findPostsToSyncTags(long accountId) {

        Cursor c = db.rawQuery("select c.cat_id, pc.post_id, pc.state, p.google_id, f.feed_id" +
                        " from post_cat pc, cat c, post p, feed f where c._id" +
                        " = pc.cat_id and c.account_id = ? and pc.state <> 0" +
                        " and p._id = pc.post_id" +
                        " and p.feed_id = f._id order by pc.cat_id, pc.state"
                , new String[]{Long.toString(accountId)});
        try {
            List<StateChangeItem> items = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                TagState state = TagState.valueOf(c.getInt(2));
                items.add(new StateChangeItem(new PostStatus(c.getString(0), null), state == TagState.ADDDED, new EntryId(c.getLong(1),
                        c.getString(3), c.getString(4))));
            }

            return items;
        } finally {
            c.close();
        }
    }

    public long getOldestCrawl(long accountId) {
        // Only unread posts count. When there are none, the second argument is returned, and
        // getFirstPostCrawl treats Long.MAX_VALUE as no unread posts.
        return DatabaseTools.fetchLongAndClose(db.rawQuery(
                "select min(crawl) from post where feed_id in (select _id from feed where account_id = ?) and (read_status & 2) = 0"
                , new String[]{Long.toString(accountId)}), Long.MAX_VALUE);
    }

    public long getNewestCrawl(long accountId) {
        // As in getOldestCrawl; here 0 stands for no unread posts.
        return DatabaseTools.fetchLongAndClose(db.rawQuery(
                "select max(crawl) from post where feed_id in (select _id from feed where account_id = ?) and (read_status & 2) = 0"
                , new String[]{Long.toString(accountId)}), 0L);
    }

    /**
     * Picks the crawl of the first unread post in display order, the newest for newest-first and
     * the oldest otherwise. It returns null when the account has no unread posts.
     */
    public Long getFirstPostCrawl(long accountId, boolean newToOld) {
        Long l = null;

        if (newToOld) {
            long crawl = getNewestCrawl(accountId);
            if (crawl == 0) {
                return l;
            }

            l = crawl;
        } else {
            long crawl = getOldestCrawl(accountId);
            if (crawl == Long.MAX_VALUE) {
                return l;
            }
            l = crawl;
        }

        return l;
    }

    /**
     * Trims the account's posts, measured from the crawl of the first unread post. It does nothing
     * when no unread post exists. Three deletes run in one transaction: starred links older than
     * the favourites age, unread posts beyond the unread cap, and read, saved posts older than the
     * read age.
     */
    public void deleteOldItems(long accountId) {
        Long crawl = getFirstPostCrawl(accountId, Settings.isNewToOld());
        if (Logs.enabled) {
            Logs.d("Delete", "deleteOldItems found crawl=" + crawl);
        }
        if (crawl == null || crawl == 0) {
            return;
        }

        AccountPreferences ap = AccountPreferencesActivity.getPreferences(accountId, ValraZo.getCtx());

        synchronized (descriptor) {
            db.beginTransaction();
            try {
                int maxUnreadFetch = ap.maxUnreadFetch;
                // Ages are in days and converted to milliseconds; maxReadAge 30 gives 30 * 86400 *
                // 1000 = 2,592,000,000.
                long crawlReadDiff = ap.maxReadAge * 86400L * 1000L; // 1 день = 86400 сек
                long crawlStarredDiff = ap.maxFavouritesAge * 86400L * 1000L;

                long starredTagId = 0;
                try {
                    // Without a starred category, 0 is used as the cat id in the post_cat delete
                    // below.
                    starredTagId = getCatId(new FullId(accountId, "state/com.google/starred"));
                } catch (NoDataException e) {
                    // метки избранного нет
                }

                // Берем crawl крайнего непрочитанного поста на устройстве (мин/макс в зависимости от порядка)
                // и удаляем избранные посты, которые отстоят от него дальше заданного срока.
                int postCatsDeleted = db.delete("post_cat", "cat_id = ? and abs(crawl - " + crawl + ") > " + crawlStarredDiff,
                        new String[]{Long.toString(starredTagId)});
                if (Logs.enabled) {
                    Logs.d("Delete", "deleteOldItems deleted post_cats=" + postCatsDeleted);
                }

                Cursor c = db.rawQuery("select _id, crawl from post where feed_id in (select _id from feed where account_id = ?) and (read_status & 2) = 0 order by crawl desc"
                        , new String[]{Long.toString(accountId)});

                int postsDeleted = 0;
                try {
                    // With maxUnreadFetch 500 and 520 unread posts, the crawl of the 500th newest
                    // is taken, and older unread posts that are not starred are deleted; posts
                    // with the same crawl are kept because the test is strict. With fewer posts,
                    // or a cap of 0 or less, moveToPosition fails and nothing is capped.
                    if (c.moveToPosition(maxUnreadFetch - 1)) {
                        long crawlToDeleteBefore = c.getLong(1);

                        postsDeleted += db.delete("post", "(starred_status & 2) = 0 and (read_status & 2) = 0 and feed_id in "
                                        + "(select _id from feed where account_id = ?) and crawl < ?",
                                new String[]{Long.toString(accountId), Long.toString(crawlToDeleteBefore)});
                    }
                } finally {
                    c.close();
                }

                postsDeleted +=
                        db.delete("post", "(starred_status & 2) = 0 and (read_status & 2) = (read_status & 1) * 2 " +
                                        "and (read_status & 1) = 1 and feed_id in (select _id from feed where account_id = ?) " +
                                        "and (abs(crawl - " + crawl + ") > " + crawlReadDiff + " or crawl is null)"
                                , new String[]{Long.toString(accountId)});

                if (Logs.enabled) {
                    Logs.d("Delete", "deleteOldItems deleted posts=" + postsDeleted);
                }
                // Statistics are recomputed in the same transaction as the deletes.
                WriteDao.updateAllStatInfo0(db, accountId);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Applies the server's full list of unread google ids for the stream in one locked
     * transaction, so readers never see the unmarking phase half done.
     */
    public void updateAllUnread(StreamInfo stream, List<String> ids) {
        long start = System.currentTimeMillis();
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                updateAllUnread0(stream, ids);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (Logs.enabled) {
            Logs.d("DAO/Sync", "updateAllUnread() time=" + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Runs in three phases. Every post in the stream loses its continuation marker. Listed posts
     * are set to read_status 0 and marked. Unmarked posts with read_status 0 or 2 become 3. For
     * example, an unlisted post with read_status 2 becomes 3, and a listed post with 3 becomes 0.
     * Unlisted posts with read_status 1 or 3 stay as they are. The caller must hold the lock and
     * transaction.
     */
    private void updateAllUnread0(StreamInfo stream, List<String> ids) {
        final String where;
        final String[] args;

        switch (stream.type) {

            case FEED:
                where = "feed_id = ?";
                args = new String[]{String.valueOf(stream.id)};
                break;
            case CAT:
                where = "(feed_id in (select feed_id from feed_cat where cat_id = ?) or _id in (select post_id from post_cat where cat_id = ?))";
                args = new String[]{Long.toString(stream.id), Long.toString(stream.id)};
                break;
            default:
                where = "feed_id in (select _id from feed where feed.account_id = ?)";
                args = new String[]{Long.toString(stream.accountId)};
        }

        db.execSQL("update post set continuation = null where " + where, args);

        // Capacity covers a batch up to the flush threshold plus a typical id, so the builder
        // seldom grows.
        StringBuilder b = new StringBuilder(25100);

        for (String id : ids) {
            // экранируем кавычки в идентификаторе
            b.append('\'').append(String.valueOf(id).replace("'", "''")).append("',");

            // Once the quoted list passes 25000 characters it is flushed as one statement. Each id
            // is followed by a comma, so the extra literal closes the list, and the stream
            // condition is repeated with the same bound arguments.
            if (b.length() > 25000) {
                b.append("'no'");

                db.execSQL("update post set read_status = 0, continuation = '1' where " +
                        "google_id in (" + b + ") and " + where, args);
                b.setLength(0);
            }
        }

        // Flushes the last partial batch; an empty ids list skips this, so no post is marked.
        if (b.length() > 0) {
            b.append("'no'");
            db.execSQL("update post set read_status = 0, continuation = '1' where " +
                    "google_id in (" + b + ") and " + where, args);
        }

        // Only posts left unmarked by the phases above are set to 3 here; read_status values 1 and
        // 3 are left as they are.
        db.execSQL("update post set read_status = 3 where continuation is null and (read_status = 0 or " +
                "read_status = 2) and " + where, args);
        // Statistics are recomputed after the last update, inside the caller's transaction.
        WriteDao.updateAllStatInfo0(db, stream.accountId);
    }
}
