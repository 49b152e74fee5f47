/*
 * Checks the database layer under Robolectric. The schema scripts must create and migrate to the
 * same tables and views. Rows written by the write and sync DAOs must read back through ReadDao
 * and the ContentProvider URIs. Plugin and exception rows are also checked. setUp clears ValraZo's
 * cached database and DAO fields by reflection and registers the provider, so each test opens a
 * new database that tearDown closes. Tests that need data call fill(), which stores one account, a
 * category tree and four posts, and keeps their database ids in fields for the assertions.
 */
package ru.valrazo.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.ValraZo;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.data.contentproviders.cursors.PluginListCursor;
import ru.valrazo.data.dao.FeedsCache;
import ru.valrazo.data.dao.Inter;
import ru.valrazo.data.dao.NewSyncDao;
import ru.valrazo.data.dao.ReadDao;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.Article;
import ru.valrazo.model.FeedPreferences;
import ru.valrazo.model.StreamType;
import ru.valrazo.plugins.Plugin;
import ru.valrazo.plugins.Plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Schema, DAOs and ContentProvider over the app's own database paths; the DAO singletons are
 * reset for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DataLayerTest {
    /**
     * Used both as a category id and as a tag on posts, so a post tagged with it becomes a child
     * of that category.
     */
    private static final String STARRED = "state/com.google/starred";
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        // The names are looked up with getDeclaredField, so renaming one makes setUp fail with
        // NoSuchFieldException. With these fields null, the ValraZo getters build new instances,
        // which the schema test relies on after it nulls "db".
        for (String f : new String[]{"db", "readDao", "writeDao", "newSyncDao", "exceptionDao"}) setStatic(f, null);
        // FeedsCache is reached through a static call, so it is invalidated here to keep an
        // earlier test's feeds out of this one.
        FeedsCache.invalidate();
        // Registers the provider under its authority so that the resolver queries below reach it.
        Robolectric.setupContentProvider(ContentProvider.class, ContentProvider.AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // Only closes a database that a test actually opened; otherwise db stays null.
        if (ValraZo.db != null) ValraZo.db.close();
    }

    /**
     * Writes a private static field of ValraZo; setUp passes null to drop the cached instances.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = ValraZo.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // ---- schema ----

    @Test
    public void schemaIsCreatedAndEqualsTheMigratedOne() throws Exception {
        SQLiteDatabase db = ValraZo.getDb();
        // A newly created database must report 85, the same version the migrated database must
        // reach below.
        assertEquals(85, db.getVersion());
        final String created = schema(db);
        // drop.sql removes every object, so drop + create works again
        DataDescriptor.getCurrent().dropAll(db);
        // schema() leaves out android_metadata and sqlite_sequence, so an empty string means no
        // user table or view is left.
        assertEquals("", schema(db));
        DataDescriptor.getCurrent().onCreate(db);
        assertEquals(created, schema(db));
        db.close();
        // Nulling the cached handle makes the next getDb() open the file again, after it has been
        // replaced by the old-version database.
        setStatic("db", null);

        // a version-72 database: create.sql without what migrations 73..85 add, with stand-in views
        final java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("data");
        // deleteDatabase also removes the journal files, so the old database starts empty.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The first regex drops every line that starts with one of the listed column names. The
        // second closes the gap when the dropped line was the last in its table: "b text,\n)"
        // becomes "b text\n)".
        String v72 = script("create")
                .replaceAll("(?m)^\\s*(unread_cached|last_unread_crawl|access_token|account_type|user_id|refresh_token|url|ignore) [^\\n]*\\n", "")
                .replaceAll(",\\s*\\)", "\n)");
        // Splitting on ';' requires that no statement holds a semicolon inside it. The blank piece
        // after the last ';' is skipped.
        for (String s : v72.split(";")) {
            if (s.trim().length() > 0 && !s.contains("status_cache") && !s.contains("create view")) old.execSQL(s);
        }
        for (String v : new String[]{"feed_lenta", "cat_lenta", "root_feed_item", "feed_item"}) old.execSQL("create view " + v + " as select 1 x");
        // If opening the file dropped and recreated the schema instead of upgrading it, this row
        // would be lost and the count at the end would be 0.
        old.execSQL("insert into cat (_id, account_id, cat_id, label) values (7, 1, 'label/kept', 'kept')");
        old.setVersion(72);
        old.close();

        db = ValraZo.getDb();
        assertEquals(85, db.getVersion());
        assertEquals(created, schema(db));
        // the row survives: the upgrade ran instead of drop + create
        assertEquals(1, count(db, "select count(1) from cat where cat_id = 'label/kept'"));
    }

    private static String script(String name) {
        // The resource is read through the class loader, so the path has no leading slash.
        InputStream in = DataDescriptor.class.getClassLoader().getResourceAsStream("ru/qualatix/myreader/db/scripts/" + name + ".sql");
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // script as one token.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Every table and view with its columns as pragma table_info gives them. */
    private static String schema(SQLiteDatabase db) {
        StringBuilder b = new StringBuilder();
        // Sorting by name makes the dump independent of creation order.
        Cursor c = db.rawQuery("select type, name from sqlite_master where type in ('table', 'view') and name not in ('android_metadata', 'sqlite_sequence') order by name", null);
        while (c.moveToNext()) {
            b.append(c.getString(0)).append(' ').append(c.getString(1)).append(":\n");
            // Uses table_info columns 1 to 5: name, type, notnull, dflt_value and pk. Column 0,
            // cid, is left out. Views also report their columns here.
            Cursor t = db.rawQuery("pragma table_info(" + c.getString(1) + ")", null);
            while (t.moveToNext()) {
                b.append("  ").append(t.getString(1)).append(' ').append(t.getString(2)).append(" notnull=").append(t.getInt(3))
                        .append(" default=").append(t.getString(4)).append(" pk=").append(t.getInt(5)).append('\n');
            }
            t.close();
        }
        c.close();
        return b.toString();
    }

    /**
     * Returns the first column of the first row: a count, or an _id for the lookups in fill(). The
     * query must give at least one row, because getLong throws when the cursor is not on a row.
     */
    private static long count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    // ---- written by WriteDao / NewSyncDao, read by ReadDao and the provider ----

    private long accountId, catX, starred, feed1, feed3;
    /**
     * Maps the names p1..p4 to their _id in the post table; postIds() maps query results back
     * through it.
     */
    private final Map<String, Long> posts = new HashMap<>();

    /**
     * Category label/x holds feed/2 then feed/1; feed/3 sits at the root; the starred category
     * has no feeds. Posts: p1 (feed/1, read), p2 (feed/1), p3 (feed/2), p4 (feed/3, starred).
     */
    private void fill() {
        // The true argument makes this the selected account; user id, refresh token and a null url
        // are stored with it.
        accountId = ValraZo.getWriteDao().insertAccount("acc", "token", AccountType.FEEDLY, true, "user", "refresh", null);
        Cat x = new Cat(0, "label/x", "X", 2);
        Cat star = new Cat(0, STARRED, "Starred", 0);
        // feed/1 and feed/2 list label/x as their category; feed/3 gets an empty list and so sits
        // at the root.
        List<Feed> feeds = Arrays.asList(
                new Feed(0, "feed/1", "F1", 1, Collections.singletonList(x), null),
                new Feed(0, "feed/2", "F2", 1, Collections.singletonList(x), null),
                new Feed(0, "feed/3", "F3", 1, Collections.<Cat>emptyList(), null));
        // Each stream gets a sort id, and the ordering map lists a parent's children as
        // concatenated sort ids. Root "D4C3" puts label/x (D4) before feed/3 (C3). label/x "B2A1"
        // puts feed/2 (B2) before feed/1 (A1), the order the feed-item query asserts.
        Map<String, String> sortMap = new HashMap<>();
        sortMap.put("feed/1", "A1");
        sortMap.put("feed/2", "B2");
        sortMap.put("feed/3", "C3");
        sortMap.put("label/x", "D4");
        Map<String, String> ordering = new HashMap<>();
        ordering.put("user/-/state/com.google/root", "D4C3");
        ordering.put("label/x", "B2A1");
        // Only the starred category goes in the list of extra categories; label/x arrives through
        // the feeds.
        ValraZo.getNewSyncDao().updateFeeds(accountId, feeds, new HashMap<String, Feed>(), new HashMap<String, Cat>(),
                Collections.singletonList(star), new SortInfo(sortMap, new HashMap<String, Integer>()), ordering);

        // Crawl times 1000..4000 make p1 the oldest and p4 the newest, which fixes every expected
        // order. p1 carries the read state and p4 the starred tag.
        insert(entry("p1", "feed/1", 1000, true, false), entry("p2", "feed/1", 2000, false, false),
                entry("p3", "feed/2", 3000, false, false), entry("p4", "feed/3", 4000, false, true));
        SQLiteDatabase db = ValraZo.getDb();
        // Ids depend on insertion, so the assertions use these looked-up values instead of
        // constants.
        catX = count(db, "select _id from cat where cat_id = 'label/x'");
        starred = count(db, "select _id from cat where cat_id = ?", STARRED);
        feed1 = count(db, "select _id from feed where feed_id = 'feed/1'");
        feed3 = count(db, "select _id from feed where feed_id = 'feed/3'");
        for (String p : new String[]{"p1", "p2", "p3", "p4"}) posts.put(p, count(db, "select _id from post where google_id = ?", p));
    }

    private void insert(Entry... entries) {
        // All four entries are stored in one call under the account's ALL stream.
        ValraZo.getNewSyncDao().insertEntries(Arrays.asList(entries), new StreamInfo(accountId, 0, StreamType.ALL, false), new HashSet<Long>());
    }

    /** published = crawl - 100 */
    private static Entry entry(String id, String feedId, long crawl, boolean read, boolean star) {
        // Collections.singleton is immutable, so it is copied into a HashSet before the read and
        // starred states are added.
        HashSet<String> cats = new HashSet<>(Collections.singleton("state/com.google/reading-list"));
        if (read) cats.add("state/com.google/read");
        if (star) cats.add(STARRED);
        // Example: entry("p2", "feed/1", 2000, ...) gives title "Tp2", a link ending in "/p2",
        // published 1900 and crawl 2000.
        return new Entry(id, "T" + id, feedId, null, crawl - 100, null, "http://x/" + id, null, null, "author", crawl,
                false, cats, 0, null, null, null);
    }

    @Test
    public void readDaoReadsWhatTheWritersStored() {
        fill();
        ReadDao dao = ValraZo.getReadDao();
        // WriteDao.insertAccount(selected = true) selects the new account
        assertEquals(accountId, dao.getSelectedAccount().id);
        // A second account inserted as selected takes over the selection; the third, inserted with
        // false, leaves it with the second.
        long second = ValraZo.getWriteDao().insertAccount("acc2", "t", AccountType.TT_RSS, true, null, null, "http://tt");
        assertEquals(second, dao.getSelectedAccount().id);
        ValraZo.getWriteDao().insertAccount("acc3", "t", AccountType.BAZQUX, false, null, null, null);
        assertEquals(second, dao.getSelectedAccount().id);
        Account a = dao.getAccount(accountId);
        assertEquals("acc", a.label);
        assertEquals(AccountType.FEEDLY, a.accountType);
        assertEquals("refresh", a.refreshToken);
        assertNull(dao.getAccount(-1));
        final List<String> labels = new ArrayList<>();
        // A null selection lists all three accounts in insertion order; column 3 of the projection
        // reads 0 for each.
        dao.processAllAccounts(null, Queries.AccountQuery.PROJECTION, new ReadDao.CursorProcessor() {
            @Override
            public void process(Cursor c) {
                labels.add(ReadDao.readAccount(c).label + "/" + c.getLong(3));
            }
        });
        assertEquals(Arrays.asList("acc/0", "acc2/0", "acc3/0"), labels);
        final List<String> feeds = new ArrayList<>();
        dao.processFeeds(accountId, new String[]{"_id", "feed_id"}, new ReadDao.CursorProcessor() {
            @Override
            public void process(Cursor c) {
                feeds.add(c.getString(1));
            }
        });
        // All three feeds belong to the account, including the root one.
        assertEquals(3, feeds.size());

        // NULL last_unread_crawl of a new account reads as 0; no unread post gives the defaults
        assertEquals(0L, ValraZo.getNewSyncDao().getUnreadCrawl(second));
        assertEquals(Long.MAX_VALUE, ValraZo.getNewSyncDao().getOldestCrawl(second));

        Article p2 = dao.getPost(posts.get("p2"));
        assertEquals("Tp2", p2.title);
        assertEquals("F1", p2.feedTitle);
        // 1900 is crawl 2000 minus the 100 that entry() subtracts.
        assertEquals(1900L, p2.published.getTime());
        assertFalse(p2.read);
        assertTrue(dao.getPost(posts.get("p1")).read);
        assertTrue(dao.getPost(posts.get("p4")).starred);
        assertEquals(Mobilizers.INSTAPAPER, p2.feedPreferences.mobilizer);
        assertNull(dao.getPost(-1));
        // The reading-list state that every entry carries does not come back as a tag; only the
        // starred one does.
        assertEquals(Collections.singleton(STARRED), dao.getTags(posts.get("p4")));
        assertTrue(dao.getTags(posts.get("p2")).isEmpty());
        assertTrue(dao.getLocalReadStatus(posts.get("p1")));
        assertFalse(dao.getLocalReadStatus(posts.get("p2")));
        assertEquals(Long.valueOf(feed1), dao.getFeedId(posts.get("p1")));
        assertNull(dao.getFeedId(-1));
        // p1's feed sits in label/x, so its parent is catX. feed/3 is at the root, so p4's only
        // parent comes from its starred tag.
        assertEquals(Collections.singleton(catX), dao.getParentsByPost(posts.get("p1"), feed1));
        assertEquals(Collections.singleton(starred), dao.getParentsByPost(posts.get("p4"), feed3));

        FeedPreferences fp = dao.getFeedPrefs(feed1);
        // A feed with no saved prefs reads every flag false except openCached, with the default
        // mobilizer.
        assertFalse(fp.custom || fp.openWeb || fp.loadContent || fp.ignore);
        assertTrue(fp.openCached);
        assertEquals(Mobilizers.INSTAPAPER, fp.mobilizer);
        // Going by the assertion after it, the arguments are custom, openWeb, openCached,
        // loadContent, loadImages, loadAudio, loadVideo, mobilizer and ignore, in that order.
        ValraZo.getWriteDao().saveFeedPrefs(feed1, true, true, false, true, true, false, true, Mobilizers.READABILITY, true);
        fp = dao.getFeedPrefs(feed1);
        assertTrue(fp.custom && fp.openWeb && !fp.openCached && fp.loadContent && fp.loadImages && !fp.loadAudio && fp.loadVideo && fp.ignore);
        assertEquals(Mobilizers.READABILITY, fp.mobilizer);
        // Id -1 has no prefs row and still gives the default mobilizer, not null.
        assertEquals(Mobilizers.INSTAPAPER, dao.getFeedPrefs(-1).mobilizer);

        // p1 is read, so ALL counts p2, p3 and p4 = 3. label/x holds feed/1 and feed/2, giving p2
        // and p3 = 2. feed/3 has only p4 = 1.
        assertEquals(3, dao.getUnreadCount(new StreamInfo(accountId, 0, StreamType.ALL, true)));
        assertEquals(2, dao.getUnreadCount(new StreamInfo(accountId, catX, StreamType.CAT, true)));
        assertEquals(1, dao.getUnreadCount(new StreamInfo(accountId, feed3, StreamType.FEED, true)));

        StreamInfo s = new StreamInfo(accountId, catX, StreamType.CAT, false);
        assertNull(dao.getInter(s, true));
        // A second save for the same stream and flag replaces the first, so "c2" is read back.
        dao.saveInter(new Inter(s, true, "c1"));
        dao.saveInter(new Inter(s, true, "c2"));
        assertEquals("c2", dao.getInter(s, true).continuation);
        // Both the Inter's boolean and the StreamInfo's last flag are part of the key, so changing
        // either finds nothing.
        assertNull(dao.getInter(s, false));
        assertNull(dao.getInter(new StreamInfo(accountId, catX, StreamType.CAT, true), true));
    }

    @Test
    public void aFeedWithNoCategoryListIsStoredAtTheRoot() {
        accountId = ValraZo.getWriteDao().insertAccount("acc", "token", AccountType.FEEDLY, true, "user", "refresh", null);
        // The category list is null here, unlike the empty list of feed/3 in fill(), and the feed
        // must still be stored.
        ValraZo.getNewSyncDao().updateFeeds(accountId, Collections.singletonList(new Feed(0, "feed/1", "F1", 1, null, null)),
                new HashMap<String, Feed>(), new HashMap<String, Cat>(), Collections.<Cat>emptyList(),
                new SortInfo(new HashMap<String, String>(), new HashMap<String, Integer>()), new HashMap<String, String>());
        assertEquals(1, count(ValraZo.getDb(), "select count(1) from feed where feed_id = 'feed/1'"));
    }

    @Test
    public void providerGivesTreeAndPostsWithCountsAndOrder() {
        fill();
        // a second sync of p2 updates the row (unique feed_id, google_id) instead of adding one
        insert(entry("p2", "feed/1", 2000, false, false));
        assertEquals(4, count(ValraZo.getDb(), "select count(1) from post"));

        Cursor c = cr.query(ContentProvider.CONTENT_URI_ROOT_FEED_ITEM, Queries.RootQuery.PROJECTION, "account_id = ?",
                new String[]{Long.toString(accountId)}, null);
        // Format indices are 1-based, so %8$s prints projection column 7. The all-posts row comes
        // first, and label/x and feed/3 follow in the "D4C3" order.
        assertEquals(Arrays.asList("all/ALL/3/3", STARRED + "/CAT/0/1", "label/x/CAT/2/2", "feed/3/FEED/1/1"),
                rows(c, "%8$s/%4$s/%3$s/%7$s"));
        c = cr.query(ContentProvider.CONTENT_URI_ROOT_FEED_ITEM, Queries.RootQuery.PROJECTION, "account_id = ? and str_id = ?",
                new String[]{Long.toString(accountId), STARRED}, null);
        c.moveToFirst();
        // a category without feeds has a count, not NULL
        assertFalse(c.isNull(6));
        c.close();

        // The feeds under catX come back in the "B2A1" order from fill().
        c = cr.query(ContentProvider.CONTENT_URI_FEED_ITEM, Queries.FeedQuery.PROJECTION, "cat_id = ?", new String[]{Long.toString(catX)}, null);
        assertEquals(Arrays.asList("feed/2", "feed/1"), rows(c, "%6$s"));

        // Sorted by crawl, new to old: 4000, 3000, 2000, 1000, that is p4 to p1.
        assertEquals(Arrays.asList("p4", "p3", "p2", "p1"), postIds(StreamType.ALL, 0, null, true));
        // The read p1 falls out under read_status < 2, and the rest run old to new.
        assertEquals(Arrays.asList("p2", "p3", "p4"), postIds(StreamType.ALL, 0, "read_status < 2", false));
        assertEquals(Arrays.asList("p3", "p2", "p1"), postIds(StreamType.CAT, catX, null, true));
        assertEquals(Arrays.asList("p2", "p1"), postIds(StreamType.FEED, feed1, null, true));
        // The starred category has no feeds, yet it shows p4 through the tag alone.
        assertEquals(Collections.singletonList("p4"), postIds(StreamType.CAT, starred, null, true));
        // the starred tag row has no crawl: published stands in for it
        c = cr.query(stream(StreamType.CAT, starred), Queries.PostQuery.PROJECTION, null, null, null);
        c.moveToFirst();
        assertEquals(3900L, c.getLong(12));
        c.close();

        // With a null projection, columns 1 and 3 of the result give the id and the label.
        c = cr.query(ContentProvider.CONTENT_URI_ACCOUNT_2, null, null, null, "_id");
        assertEquals(Collections.singletonList(accountId + "/acc"), rows(c, "%1$s/%3$s"));
        c = cr.query(ContentProvider.CONTENT_URI_ACCOUNT, Queries.AccountSimpleQuery.PROJECTION, "_id = ?", new String[]{Long.toString(accountId)}, null);
        assertEquals(Collections.singletonList(accountId + "/0"), rows(c, "%1$s/%2$s"));

        c = cr.query(ContentProvider.CONTENT_URI_STREAM_INFO.buildUpon().appendEncodedPath(accountId + "/CAT/" + catX + "/false/true/true").build(),
                null, null, null, null);
        assertEquals(Collections.singletonList("2/0"), rows(c, "%1$s/%2$s"));
        // the widget's selection and order are not SQL; its time column is computed
        c = cr.query(ContentProvider.CONTENT_URI_WPOST_ITEM.buildUpon().appendEncodedPath("5").build(), Queries.WidgetQuery.PROJECTION,
                accountId + "/ALL/0/true", null, "asc");
        // %b prints "true" for any non-null argument that is not a Boolean, so "/true" only proves
        // that column 4 is not NULL. The read p1 is absent and the rest run old to new under
        // "asc".
        assertEquals(Arrays.asList("Tp2/true", "Tp3/true", "Tp4/true"), rows(c, "%2$s/%4$b"));
    }

    private Uri stream(StreamType type, long id) {
        // appendPath encodes each segment; the type segment is the enum constant's name, e.g.
        // "CAT".
        return ContentProvider.CONTENT_URI_POST_ITEM.buildUpon().appendPath(Long.toString(accountId)).appendPath(type.name())
                .appendPath(Long.toString(id)).build();
    }

    private List<String> postIds(StreamType type, long id, String selection, boolean newToOld) {
        List<String> result = new ArrayList<>();
        // Column 1 of each row is the post _id, mapped back to its name by a linear search of
        // posts; ids not in posts are dropped.
        for (String postId : rows(cr.query(stream(type, id), Queries.PostQuery.PROJECTION, selection, null, NewSyncDao.getOrderByString(newToOld)), "%1$s")) {
            for (Map.Entry<String, Long> e : posts.entrySet()) if (e.getValue().toString().equals(postId)) result.add(e.getKey());
        }
        return result;
    }

    /** Each row formatted with its columns as strings; closes the cursor. */
    private static List<String> rows(Cursor c, String format) {
        List<String> result = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                Object[] values = new Object[c.getColumnCount()];
                // getString gives null for a NULL column, which String.format prints as "null".
                for (int i = 0; i < values.length; i++) values[i] = c.getString(i);
                result.add(String.format(format, values));
            }
        } finally {
            c.close();
        }
        return result;
    }

    // ---- plugins and crash reports ----

    @Test
    public void pluginRowsHaveTextIdsAndNumericItemIds() {
        // Plugins.plugins is a shared static list; clearing it leaves only the plugin added below
        // in the cursor.
        Plugins.plugins.clear();
        Plugins.plugins.add(new Plugin("pkg", "copy_text", 11, 12, null, null, null, true));
        Cursor c = cr.query(ContentProvider.CONTENT_URI_PLUGIN, PluginListCursor.PROJECTION, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("copy_text", c.getString(0));
        // The same column gives the text id through getString and the hash of "pkg/copy_text"
        // through getLong.
        assertEquals(("pkg/copy_text").hashCode(), c.getLong(0));
        assertEquals(11, c.getInt(1));
        assertEquals(12, c.getInt(2));
        assertEquals("pkg", c.getString(3));
        assertEquals(0, c.getInt(4));
        c.close();
    }

    @Test
    public void exceptionDaoGivesTheLastReportOnce() {
        assertNull(ValraZo.getExceptionDao().getException());
        ValraZo.getExceptionDao().reportException("first");
        ValraZo.getExceptionDao().reportException(null);
        ValraZo.getExceptionDao().reportException("trace");
        // After "first", null and "trace", the read gives "trace". It is given only once, so the
        // next read returns null.
        assertEquals("trace", ValraZo.getExceptionDao().getException());
        assertNull(ValraZo.getExceptionDao().getException());
    }
}
