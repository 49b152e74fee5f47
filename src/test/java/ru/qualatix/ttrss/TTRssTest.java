/*
 * Exercises TTRss over real HTTP against a local HttpServer that parses each JSON request body,
 * records it in requests and answers from the replies map. setUp fills replies and starts the
 * server before every test, then points a TT_RSS Account with session "SID" at its port; tearDown
 * stops it. Tests may overwrite replies before a call because the handler looks them up per
 * request. Assertions then read the recorded requests, mostly through last(), to check what TTRss
 * sent besides what it made of the answers.
 */
package ru.qualatix.ttrss;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.brisarex.DoNotRetryIoException;
import ru.brisarex.ExceptionTools;
import ru.qualatix.greader.UnauthorizedException;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * TTRss against a canned TT-RSS endpoint: the JSON requests it sends and how replies map to the
 * app's ids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class TTRssTest {
    private HttpServer server;
    /**
     * Every request body in arrival order; last() and the negative offsets in
     * idsArePagedAndFilteredByTime depend on this order.
     */
    private final List<JSONObject> requests = new ArrayList<JSONObject>();
    /**
     * Reply contents keyed by op plus cat_id when the request has one, e.g. op getFeeds with
     * cat_id -4 looks up "getFeeds-4"; an op without an entry gets {"status":"OK"} as content.
     */
    private final Map<String, String> replies = new HashMap<String, String>();
    private TTRss api;

    @Before
    public void setUp() throws Exception {
        replies.put("getCategories", "[{\"id\":\"-1\",\"title\":\"Special\",\"unread\":3},{\"id\":\"4\",\"title\":\"Tech\",\"unread\":2},"
                + "{\"id\":0,\"title\":\"Uncategorized\",\"unread\":1}]");
        String feeds = "{\"id\":7,\"title\":\"Seven\",\"unread\":2,\"cat_id\":4},{\"id\":8,\"title\":\"Eight\",\"unread\":1,\"cat_id\":0}";
        // The -3 list holds only the two positive-id feeds while the -4 list adds the entries -1
        // (Starred) and -4 (All), so a test can tell which cat_id TTRss asked for.
        replies.put("getFeeds-3", "[" + feeds + "]");
        replies.put("getFeeds-4", "[" + feeds + ",{\"id\":-1,\"title\":\"Starred\",\"unread\":5},{\"id\":-4,\"title\":\"All\",\"unread\":3}]");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes;
            try {
                JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                requests.add(request);
                String op = request.getString("op") + (request.has("cat_id") ? request.getString("cat_id") : "");
                String content = replies.containsKey(op) ? replies.get(op) : "{\"status\":\"OK\"}";
                // Headlines are generated per page, and only for requests without cat_id since
                // that joins the key: i runs from skip to min(230, skip + limit) with id 1000 - i
                // and updated 2000 - i, so skip 200 with limit 50 yields ids 800 down to 771 and
                // stops at 230.
                if (op.equals("getHeadlines")) {
                    // 230 unread headlines, ids 1000 - skip downwards, one second apart
                    StringBuilder b = new StringBuilder("[");
                    for (int i = request.getInt("skip"); i < Math.min(230, request.getInt("skip") + request.getInt("limit")); i++)
                        b.append(b.length() > 1 ? "," : "").append("{\"id\":").append(1000 - i).append(",\"updated\":").append(2000 - i).append('}');
                    content = b.append(']').toString();
                }
                // Contents starting with {"status":1 go out as they are, as an error reply;
                // everything else becomes the content of a status 0 envelope, so {"status":false}
                // for isLoggedIn arrives as content.
                bytes = (content.startsWith("{\"status\":1") ? content : "{\"seq\":0,\"status\":0,\"content\":" + content + "}").getBytes("UTF-8");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Every answer, errors included, is HTTP 200; failures show only inside the JSON.
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        api = new TTRss();
        api.setAccount(new Account(1, "me@tt-rss", 0, AccountType.TT_RSS, "SID", null, null,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private JSONObject last() {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void subscriptionsTagsAndCountsMapToReaderIds() throws Exception {
        SortInfo info = new SortInfo(new HashMap<String, String>(), new HashMap<String, Integer>());
        // Only category 4 becomes a tag; -1 and 0 come back from getCategories but yield no label.
        assertEquals(Arrays.asList("user/-/label/Tech"), api.getTags(info));
        Map<String, Long> unread = api.getUnreadCount();
        assertEquals(2L, (long) unread.get("label/Tech"));
        assertEquals(2L, (long) unread.get("feed/7"));
        // The 5 comes from the Starred entry of the cat_id -4 list, while its All entry is kept
        // out of the map, as checked below.
        assertEquals(5L, (long) unread.get("state/com.google/starred"));
        // 2000000 matches the updated value 2000 s of the first generated headline, in
        // milliseconds.
        assertEquals(2000000L, (long) unread.get("NEWEST_CRAWL"));
        assertFalse(unread.containsKey("feed/-4"));
        // getSubscriptions reuses the counts and asks for feeds with cat_id -3, the list without
        // negative ids, as the last request shows.
        List<Feed> feeds = api.getSubscriptions(info, unread);
        assertEquals(2, feeds.size());
        assertEquals("feed/7", feeds.get(0).feedId);
        assertEquals("label/Tech", feeds.get(0).categories.get(0).catId);
        assertEquals("Tech", feeds.get(0).categories.get(0).label);
        assertTrue(feeds.get(1).categories.isEmpty());
        assertEquals(2, (int) info.order.get("feed/8"));
        assertEquals(1, (int) info.order.get("label/Tech"));
        assertEquals("SID", last().getString("sid"));
        assertEquals(-3, last().getInt("cat_id"));
    }

    @Test
    public void idsArePagedAndFilteredByTime() throws Exception {
        // The server ignores the time, so TTRss itself drops headlines whose updated 2000 - i is
        // at or below 1780, i.e. i from 220 to 229.
        List<String> ids = api.getIds("user/-/label/Tech", 250, true, true, 1780 * 1000L, null);
        // 230 exist; only those updated after 1780 s pass
        assertEquals(220, ids.size());
        assertEquals("1000", ids.get(0));
        // Three pages were fetched: the first, then skip 200 with limit 50 to reach the 250 asked
        // for, and, since that page held only 30, a skip 230 that comes back empty.
        JSONObject first = requests.get(requests.size() - 3);
        assertEquals("getHeadlines", first.getString("op"));
        assertEquals(4, first.getInt("feed_id"));
        assertTrue(first.getBoolean("is_cat"));
        assertEquals("unread", first.getString("view_mode"));
        assertEquals(200, requests.get(requests.size() - 2).getInt("skip"));
        assertEquals(50, requests.get(requests.size() - 2).getInt("limit"));
        assertEquals(230, last().getInt("skip"));
        // Continuation "5" becomes skip 5, so i = 5 and 6 give ids 995 and 994; the two false
        // flags switch to all_articles and date_reverse.
        assertEquals(Arrays.asList("995", "994"), api.getIds("feed/7", 2, false, false, null, "5"));
        assertEquals(7, last().getInt("feed_id"));
        assertEquals("date_reverse", last().getString("order_by"));
        assertEquals("all_articles", last().getString("view_mode"));
    }

    @Test
    public void articlesBecomeEntries() throws Exception {
        replies.put("getArticle", "[{\"id\":42,\"title\":\"T\",\"link\":\"http://h/42\",\"unread\":false,\"marked\":true,\"updated\":1500,"
                + "\"feed_id\":\"7\",\"feed_title\":\"Seven\",\"author\":\"Ann\",\"content\":\"<p>x</p>\","
                + "\"attachments\":[{\"content_url\":\"http://h/a.mp3\",\"content_type\":\"audio/mpeg\"}]}]");
        // Both ids go out in one getArticle request joined by commas; the reply holds only article
        // 42.
        Entry e = api.getItems(Arrays.asList("42", "43")).get(0);
        assertEquals("42,43", last().getString("article_id"));
        assertEquals("42", e.googleId);
        assertEquals("feed/7", e.feedId);
        // updated 1500 s becomes crawl in ms; unread false and marked true turn into read and
        // starred.
        assertEquals(1500000L, e.crawl);
        assertEquals("<p>x</p>", e.summary);
        assertEquals("http://h/a.mp3", e.enclosureLink);
        assertTrue(e.isRead() && e.isStarred() && e.isReadingList());
    }

    @Test
    public void statusChangesAndCatchup() throws Exception {
        List<EntryId> posts = Arrays.asList(new EntryId(1, "42", "feed/7"), new EntryId(2, "43", "feed/7"));
        // update() renders op, article_ids, mode and field: adding read sends mode 0 on field 2,
        // adding kept-unread mode 1 on field 2, adding or removing starred mode 1 or 0 on field 0.
        api.editTag(posts, "state/com.google/read", "state/com.google/kept-unread");
        assertEquals("updateArticle 42,43 0 2", update(last()));
        api.editTag(posts, "state/com.google/kept-unread", "state/com.google/read");
        assertEquals("updateArticle 42,43 1 2", update(last()));
        api.editTag(posts, "state/com.google/starred", null);
        assertEquals("updateArticle 42,43 1 0", update(last()));
        api.editTag(posts, null, "state/com.google/starred");
        assertEquals("updateArticle 42,43 0 0", update(last()));
        // With a stream id, marking all is one catchupFeed on the category; with only a time, the
        // matching headline ids are sent in one updateArticle.
        api.markAllAsRead("user/-/label/Tech", null);
        assertEquals("catchupFeed", last().getString("op"));
        assertEquals(4, last().getInt("feed_id"));
        assertTrue(last().getBoolean("is_cat"));
        // only unread headlines updated before 1773 s: ids 772 and 771
        api.markAllAsRead(null, 1773 * 1000L);
        assertEquals("updateArticle 772,771 0 2", update(last()));
    }

    private static String update(JSONObject r) throws Exception {
        return r.getString("op") + " " + r.getString("article_ids") + " " + r.getInt("mode") + " " + r.getInt("field");
    }

    @Test
    public void lostSessionIsUnauthorizedOtherErrorsAreNotNetworkErrors() throws Exception {
        // A status 1 envelope with NOT_LOGGED_IN must surface as UnauthorizedException; another
        // error such as API_DISABLED must become a DoNotRetryIoException that ExceptionTools does
        // not count as a network error.
        replies.put("getCategories", "{\"status\":1,\"content\":{\"error\":\"NOT_LOGGED_IN\"}}");
        try {
            api.getTags(new SortInfo(new HashMap<String, String>(), new HashMap<String, Integer>()));
            fail();
        } catch (UnauthorizedException e) {
            // expected
        }
        replies.put("getCategories", "{\"status\":1,\"content\":{\"error\":\"API_DISABLED\"}}");
        try {
            api.getTags(new SortInfo(new HashMap<String, String>(), new HashMap<String, Integer>()));
            fail();
        } catch (DoNotRetryIoException e) {
            assertFalse(ExceptionTools.isNetworkError(e));
        }
        // isLoggedIn answering status false inside content also counts as a lost session for
        // checkConnection.
        replies.put("isLoggedIn", "{\"status\":false}");
        try {
            api.checkConnection();
            fail();
        } catch (UnauthorizedException e) {
            // expected
        }
    }
}
