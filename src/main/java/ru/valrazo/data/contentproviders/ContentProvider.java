/*
 * Serves the app database and a few runtime flags as read-only cursors addressed by content URIs.
 * query matches the URI to a code. It then either passes straight to a table or view, builds a
 * one-row MatrixCursor, or composes stream SQL through streamSql and queryStream. In that SQL the
 * stream's own placeholders always come before the caller's selection arguments. Insert, update
 * and delete are rejected.
 */
package ru.valrazo.data.contentproviders;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.valrazo.ValraZo;
import ru.valrazo.data.contentproviders.cursors.PluginListCursor;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.StreamType;
import ru.valrazo.sync.Sync;

/**
 * Read-only provider over ValraZo.getDb() (authority ru.valrazo.beta.prefix.data, declared in the
 * manifest). Paths, {x} being path segments:
 * <ul>
 * <li>account: table account; projection, selection and order are passed through.</li>
 * <li>account2: _id, account_type, label, source, last_updated of every account (label at 2).</li>
 * <li>plugin: PluginListCursor of the discovered plugins; notifies on this uri.</li>
 * <li>vars/{accountId}: one row: syncing (1/0), online (1/0).</li>
 * <li>stream_info/{accountId}/{TYPE}/{id}/{online}/{unreadOnly}/{newToOld}: one row: post count,
 * more (1 when the widget list shows only WIDGET_LIMIT of them).</li>
 * <li>wpost_item/{appWidgetId}: widget rows; selection is "accountId/TYPE/id/unreadOnly", order is
 * "desc" or "asc" (by crawl, then published); at most WIDGET_LIMIT rows.</li>
 * <li>post_item/{accountId}/{TYPE}/{id}: posts of a stream (ALL or id 0 = account, CAT = posts
 * of its feeds and posts tagged with it) with the caller's projection (e.g. Queries.PostQuery),
 * selection and order.</li>
 * <li>root_feed_item: view root_feed_item (Queries.RootQuery), selection e.g. "account_id = ?";
 * default order sortid.</li>
 * <li>feed_item: view feed_item (Queries.FeedQuery), selection e.g. "cat_id = ?"; default order is
 * the feed's position inside the category.</li>
 * </ul>
 */
public final class ContentProvider extends android.content.ContentProvider {
    public static final String AUTHORITY = "ru.valrazo.beta.prefix.data";
    private static final Uri BASE = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI_ACCOUNT = Uri.withAppendedPath(BASE, "account");
    public static final Uri CONTENT_URI_ACCOUNT_2 = Uri.withAppendedPath(BASE, "account2");
    public static final Uri CONTENT_URI_PLUGIN = Uri.withAppendedPath(BASE, "plugin");
    public static final Uri CONTENT_URI_VARS = Uri.withAppendedPath(BASE, "vars");
    public static final Uri CONTENT_URI_STREAM_INFO = Uri.withAppendedPath(BASE, "stream_info");
    public static final Uri CONTENT_URI_WPOST_ITEM = Uri.withAppendedPath(BASE, "wpost_item");
    public static final Uri CONTENT_URI_POST_ITEM = Uri.withAppendedPath(BASE, "post_item");
    public static final Uri CONTENT_URI_ROOT_FEED_ITEM = Uri.withAppendedPath(BASE, "root_feed_item");
    public static final Uri CONTENT_URI_FEED_ITEM = Uri.withAppendedPath(BASE, "feed_item");

    /**
     * This is both the LIMIT on widget rows and the threshold for the more flag. 150 matching
     * posts give count 150 and more 1; exactly 100 give more 0.
     */
    public static final int WIDGET_LIMIT = 100;

    private static final int ACCOUNT = 1, ACCOUNT_2 = 2, PLUGIN = 3, VARS = 4, STREAM_INFO = 5, WPOST_ITEM = 6,
            POST_ITEM = 7, ROOT_FEED_ITEM = 8, FEED_ITEM = 9;
    /**
     * Each * matches exactly one path segment, so a stream_info URI needs six segments after its
     * head and post_item needs three.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "account", ACCOUNT);
        matcher.addURI(AUTHORITY, "account2", ACCOUNT_2);
        matcher.addURI(AUTHORITY, "plugin", PLUGIN);
        matcher.addURI(AUTHORITY, "vars/*", VARS);
        matcher.addURI(AUTHORITY, "stream_info/*/*/*/*/*/*", STREAM_INFO);
        matcher.addURI(AUTHORITY, "wpost_item/*", WPOST_ITEM);
        matcher.addURI(AUTHORITY, "post_item/*/*/*", POST_ITEM);
        matcher.addURI(AUTHORITY, "root_feed_item", ROOT_FEED_ITEM);
        matcher.addURI(AUTHORITY, "feed_item", FEED_ITEM);
    }

    /**
     * Fixed columns; the caller's projection is ignored for account2.
     */
    private static final String[] ACCOUNT_2_PROJECTION = {"_id", "account_type", "label", "source", "last_updated"};

    /**
     * A correlated subquery: each row sorts by the feed_cat sortid of its own feed and category. A
     * feed in two categories can therefore sit at a different place in each.
     */
    private static final String FEED_ITEM_ORDER = "(select fc.sortid from feed_cat fc where fc.feed_id = feed_item._id and fc.cat_id = feed_item.cat_id)";

    /**
     * cat_lenta with crawl falling back to published: the tag's crawl is set only when the post was
     * loaded through that category or tagged here.
     */
    private static final String CAT_POSTS = "select _id, feed_id, cat_id, google_id, title, published, updated, link, summary, author, "
            + "ifnull(crawl, published) crawl, read_status, starred_status, images_loaded, via, liking_users, continuation, actual, "
            + "enclosure_link, enclosure_type, enclosure_type_s, content_loaded, enclosure_loaded, image, feed_title, open_cached, "
            + "load_content, load_audio, load_video, view_open, account_id, custom_settings, mobilizer, thumbnail_cached "
            + "from cat_lenta where cat_id = ?";

    @Override
    public boolean onCreate() {
        // No setup is needed because every query asks ValraZo.getDb() for the database.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Index 0 is the path head, so the {x} parts start at index 1.
        final List<String> segments = uri.getPathSegments();
        switch (matcher.match(uri)) {
            case ACCOUNT:
                return ValraZo.getDb().query("account", projection, selection, selectionArgs, null, null, sortOrder);
            case ACCOUNT_2:
                return ValraZo.getDb().query("account", ACCOUNT_2_PROJECTION, selection, selectionArgs, null, null, sortOrder);
            case PLUGIN: {
                final Cursor c = new PluginListCursor();
                c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_PLUGIN);
                return c;
            }
            case VARS: {
                final MatrixCursor c = new MatrixCursor(new String[]{"syncing", "online"});
                // The account id must be numeric; otherwise parseLong throws
                // NumberFormatException.
                c.addRow(new Object[]{Sync.isFullSyncing(Long.parseLong(segments.get(1))) ? 1 : 0, ModeManager.isOnline() ? 1 : 0});
                return c;
            }
            case STREAM_INFO: {
                final List<String> args = new ArrayList<>();
                final String inner = streamSql(segments.get(1), segments.get(2), segments.get(3), args);
                // Counts the stream's rows, keeping only read_status below 2 when segment 5 parses
                // as true. Any text other than a case-insensitive "true" counts as false.
                final Cursor count = ValraZo.getDb().rawQuery("select count(1) from (" + inner + ")"
                        + (Boolean.parseBoolean(segments.get(5)) ? " where read_status < 2" : ""), args.toArray(new String[0]));
                final MatrixCursor c = new MatrixCursor(new String[]{"count", "more"});
                // count(1) always yields one row, so an empty stream still gives count 0. The
                // values are copied into the MatrixCursor, so the database cursor can be closed
                // before returning.
                try {
                    count.moveToFirst();
                    c.addRow(new Object[]{count.getInt(0), count.getInt(0) > WIDGET_LIMIT ? 1 : 0});
                } finally {
                    count.close();
                }
                return c;
            }
            case WPOST_ITEM: {
                // Here selection is not SQL but four slash-separated fields. For example
                // "3/FEED/12/true" gives account 3, FEED stream 12, unread rows only. A null
                // selection throws NullPointerException.
                final String[] s = selection.split("/");
                // Any order other than exactly "desc" falls back to ascending.
                final String dir = "desc".equals(sortOrder) ? "desc" : "asc";
                // The unread filter has no placeholders, so no selection arguments are passed.
                return queryStream(s[0], s[1], s[2], projection, Boolean.parseBoolean(s[3]) ? "read_status < 2" : null, null,
                        "crawl " + dir + ", published " + dir, Integer.toString(WIDGET_LIMIT));
            }
            case POST_ITEM:
                // The caller's selection, arguments and order apply to the rows of the wrapped
                // stream query.
                return queryStream(segments.get(1), segments.get(2), segments.get(3), projection, selection, selectionArgs, sortOrder, null);
            case ROOT_FEED_ITEM:
                return ValraZo.getDb().query("root_feed_item", projection, selection, selectionArgs, null, null, sortOrder != null ? sortOrder : "sortid");
            case FEED_ITEM:
                // Without an order, feeds follow their position inside their own category.
                return ValraZo.getDb().query("feed_item", projection, selection, selectionArgs, null, null, sortOrder != null ? sortOrder : FEED_ITEM_ORDER);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * The stream's posts are wrapped in a subquery, so selection and order may use any column of
     * the post views.
     */
    private static Cursor queryStream(String accountId, String type, String id, String[] projection, String selection,
                                      String[] selectionArgs, String sortOrder, String limit) {
        final List<String> args = new ArrayList<>();
        final String inner = streamSql(accountId, type, id, args);
        // The caller's arguments go after the stream's, because the inner SQL and its placeholders
        // come first in the built text.
        if (selectionArgs != null) {
            for (String a : selectionArgs) args.add(a);
        }
        // This builds SELECT projection FROM (inner) WHERE selection ORDER BY order LIMIT limit,
        // and a null projection selects *.
        return ValraZo.getDb().rawQuery(SQLiteQueryBuilder.buildQueryString(false, "(" + inner + ")", projection, selection,
                null, null, sortOrder, limit), args.toArray(new String[0]));
    }

    private static String streamSql(String accountId, String type, String id, List<String> args) {
        // An unknown type name makes valueOf throw IllegalArgumentException.
        final StreamType t = StreamType.valueOf(type);
        // For ALL the id is never parsed, because of short-circuit evaluation. For other types the
        // id must be numeric, and 0 also selects the whole account.
        if (t == StreamType.ALL || Long.parseLong(id) == 0) {
            args.add(accountId);
            return "select * from feed_lenta where account_id = ?";
        } else if (t == StreamType.FEED) {
            args.add(id);
            return "select * from feed_lenta where feed_id = ?";
        }
        // Any other type is treated as a category. The three placeholders are the category in
        // feed_cat, in post_cat and in CAT_POSTS, so the id is added three times. Posts with a
        // post_cat row for the category in a state other than 2 are kept out of the first half.
        // union all then appends the cat_lenta rows, matching columns by position with
        // feed_lenta's.
        args.add(id);
        args.add(id);
        args.add(id);
        return "select * from feed_lenta where feed_id in (select feed_id from feed_cat where cat_id = ?) "
                + "and _id not in (select post_id from post_cat where cat_id = ? and state <> 2) union all " + CAT_POSTS;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Read-only: this method, delete and update always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
