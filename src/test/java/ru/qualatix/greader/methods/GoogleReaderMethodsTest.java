/*
 * Runs GoogleReader against a JDK HttpServer on a free local port. The server records each request
 * as method, decoded path, query, body and Authorization header, and answers from replies keyed by
 * raw path. The token path returns a fresh tok1, tok2 and so on for each call, and edit-tag can be
 * made to fail once with 401. Any other unmatched atom or contents path gets the ATOM feed, and
 * the rest get "OK". Tests assert both the exact request strings and the parsed results: unread
 * counts, tags, subscriptions, sort data, item ids, entry fields and edit requests.
 */
package ru.qualatix.greader.methods;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.CommonComparator;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.HasId;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The Google Reader methods against a canned local server: request forms and namespace-aware parsing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class GoogleReaderMethodsTest {
    /**
     * One entry with gr namespace attributes. It has item id 0x4D2, the reading-list, starred and
     * label categories, html content under an xml:base, an enclosure, and a source naming the feed
     * stream.
     */
    private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gr=\"http://www.google.com/schemas/reader/atom/\">"
            + "<gr:continuation>c1</gr:continuation>"
            + "<entry gr:crawl-timestamp-msec=\"1370000000123\"><id>tag:google.com,2005:reader/item/00000000000004D2</id>"
            + "<category term=\"user/1/state/com.google/reading-list\"/><category term=\"user/1/state/com.google/starred\"/>"
            + "<category term=\"user/1/label/Tech\"/><title type=\"html\">Title</title>"
            + "<published>2013-06-01T10:00:00Z</published><link rel=\"alternate\" href=\"http://h/a/1\" type=\"text/html\"/>"
            + "<link rel=\"enclosure\" href=\"http://h/x.mp3\" type=\"audio/mpeg\"/>"
            + "<content xml:base=\"http://h/\" type=\"html\">&lt;p&gt;text</content><author><name>Ann</name></author>"
            + "<source gr:stream-id=\"feed/http://h/rss\"><id>tag:feed</id><title type=\"html\">Feed</title></source></entry></feed>";

    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, String> replies = new HashMap<String, String>();
    /**
     * Number of token requests served, so each reply is a new token.
     */
    private int tokens;
    /**
     * Makes the next edit-tag call fail with 401 once, then resets.
     */
    private boolean rejectNextEdit;
    private GoogleReader reader;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port, which is read back when building the reader.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            String path = ex.getRequestURI().getRawPath();
            // Path, query and body are URL-decoded so the asserts can show '/' and ':' unescaped.
            requests.add(ex.getRequestMethod() + " " + URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8")
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8"))
                    + (body.isEmpty() ? "" : " " + URLDecoder.decode(body, "UTF-8"))
                    + " auth=" + ex.getRequestHeaders().getFirst("Authorization"));
            int status = 200;
            String reply = replies.get(path);
            if (path.equals("/reader/api/0/token")) {
                reply = "tok" + (++tokens);
            } else if (path.equals("/reader/api/0/edit-tag") && rejectNextEdit) {
                rejectNextEdit = false;
                status = 401;
                reply = "expired";
            } else if (reply == null) {
                // Default replies let methods that fetch extra streams work without setup.
                reply = path.startsWith("/reader/atom/") || path.contains("contents") ? ATOM : "OK";
            }
            byte[] bytes = reply.getBytes("UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        reader = new GoogleReader("http://", "127.0.0.1:" + server.getAddress().getPort());
        // The account's auth value "AUTH" must reach every request as "GoogleLogin auth=AUTH".
        reader.setAccount(new Account(1, "a", 0, AccountType.BAZQUX, "AUTH", null, null, null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String last() {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void unreadCountsUseSimpleIdsAndTheNewestUnreadCrawl() throws Exception {
        replies.put("/reader/api/0/unread-count", "<object><number name=\"max\">1000</number><list name=\"unreadcounts\">"
                + "<object><string name=\"id\">feed/http://h/rss</string><number name=\"count\">3</number></object>"
                + "<object><string name=\"id\">user/1/label/Tech</string><number name=\"count\">2</number></object></list></object>");
        Map<String, Long> counts = reader.getUnreadCount();
        assertEquals(3L, (long) counts.get("feed/http://h/rss"));
        // The "user/1/" prefix is dropped from label ids, while feed ids stay whole.
        assertEquals(2L, (long) counts.get("label/Tech"));
        // Filled by a second request, the reading list with n=1 excluding read items, whose
        // entry's crawl-timestamp-msec is 1370000000123.
        assertEquals(1370000000123L, (long) counts.get("NEWEST_CRAWL"));
        assertEquals("GET /reader/api/0/unread-count?output=xml auth=GoogleLogin auth=AUTH", requests.get(0));
        assertEquals("GET /reader/atom/user/-/state/com.google/reading-list?n=1&xt=user/-/state/com.google/read auth=GoogleLogin auth=AUTH", last());
    }

    @Test
    public void tagsSubscriptionsAndOrderingFillTheSortInfo() throws Exception {
        replies.put("/reader/api/0/tag/list", "<object><list name=\"tags\">"
                + "<object><string name=\"id\">user/1/state/com.google/starred</string><string name=\"sortid\">S0</string></object>"
                + "<object><string name=\"id\">user/1/label/Tech</string><string name=\"sortid\">S1</string></object></list></object>");
        replies.put("/reader/api/0/subscription/list", "<object><list name=\"subscriptions\">"
                + "<object><string name=\"id\">feed/a</string><string name=\"title\">A</string><string name=\"sortid\">F1</string>"
                + "<number name=\"firstitemmsec\">77</number><list name=\"categories\"><object><string name=\"id\">user/1/label/Tech</string>"
                + "<string name=\"label\">Tech</string></object></list></object>"
                + "<object><string name=\"id\">feed/b</string><string name=\"title\">B</string><string name=\"sortid\">F2</string>"
                + "<list name=\"categories\"><object><string name=\"id\">user/1/label/Tech</string><string name=\"label\">Tech</string></object></list></object>"
                + "</list></object>");
        replies.put("/reader/api/0/preference/stream/list", "<object><object name=\"streamprefs\">"
                + "<list name=\"user/1/state/com.google/root\"><object><string name=\"id\">subscription-ordering</string><string name=\"value\">S1F2</string></object></list>"
                + "<list name=\"user/1/label/Tech\"><object><string name=\"id\">other</string><string name=\"value\">x</string></object>"
                + "<object><string name=\"id\">subscription-ordering</string><string name=\"value\">F2F1</string></object></list></object></object>");
        SortInfo info = new SortInfo(new HashMap<String, String>(), new HashMap<String, Integer>());
        assertEquals(Arrays.asList("user/1/state/com.google/starred", "user/1/label/Tech"), reader.getTags(info));
        Map<String, Long> unread = new HashMap<String, Long>();
        unread.put("feed/a", 4L);
        unread.put("label/Tech", 5L);
        List<Feed> feeds = reader.getSubscriptions(info, unread);
        assertEquals(2, feeds.size());
        // feed/a takes 4 from the unread map; feed/b has no entry and gets 0.
        assertEquals(4, feeds.get(0).unreadCount);
        assertEquals(0, feeds.get(1).unreadCount);
        assertEquals(77L, (long) feeds.get(0).firstItemMsec);
        // Both feeds hold the same Cat object for label/Tech, which also takes its count of 5 from
        // the map.
        assertSame(feeds.get(0).categories.get(0), feeds.get(1).categories.get(0));
        assertEquals("label/Tech", feeds.get(0).categories.get(0).catId);
        assertEquals(5, feeds.get(0).categories.get(0).unreadCount);
        assertEquals("S1", info.sortMap.get("label/Tech"));
        assertEquals(2, (int) info.order.get("label/Tech"));
        assertEquals("F2", info.sortMap.get("feed/b"));
        assertEquals(2, (int) info.order.get("feed/b"));
        Map<String, String> ordering = reader.getOrdering();
        // Ordering keys drop "user/1/", and the non-ordering "other" preference is skipped.
        assertEquals("S1F2", ordering.get("state/com.google/root"));
        assertEquals("F2F1", ordering.get("label/Tech"));
    }

    @Test
    public void idsAreHexAndTimesGoInSeconds() throws Exception {
        replies.put("/reader/api/0/stream/items/ids", "<object><list name=\"itemRefs\">"
                + "<object><number name=\"id\">1234</number></object><object><number name=\"id\">-1</number></object></list></object>");
        // Ids are 16 hex digits: 1234 is 0x4d2, and -1 becomes ffffffffffffffff in 64-bit two's
        // complement.
        assertEquals(Arrays.asList("00000000000004d2", "ffffffffffffffff"),
                reader.getIds("user/-/label/Tech", 20, false, true, 5000L, "c7"));
        // 5000 ms is sent as ot=5. The first call also adds the read-state exclusion, r=o and the
        // continuation c7.
        assertEquals("GET /reader/api/0/stream/items/ids?s=user/-/label/Tech&n=20&xt=user/-/state/com.google/read&ot=5&r=o&c=c7&output=xml"
                + " auth=GoogleLogin auth=AUTH", last());
        reader.getIds(null, 10000, true, false, null, null);
        // A null stream falls back to the reading list, and options that are absent or off are
        // left out of the query.
        assertEquals("GET /reader/api/0/stream/items/ids?s=user/-/state/com.google/reading-list&n=10000&output=xml auth=GoogleLogin auth=AUTH", last());
    }

    @Test
    public void categoriesWithNoOrderSortOnceEach() {
        SortInfo info = new SortInfo(new HashMap<String, String>(), new HashMap<String, Integer>());
        Cat a = new Cat(0, "label/A", "A", 0), b = new Cat(0, "label/B", "B", 0);
        TreeSet<HasId> set = new TreeSet<HasId>(new CommonComparator<HasId>(info, null));
        // The duplicates collapse, and with no sort data the categories come out A before B.
        set.addAll(Arrays.asList(b, a, b, a));
        assertEquals(Arrays.asList(a, b), new ArrayList<HasId>(set));
    }

    @Test
    public void itemContentsParseWithNamespaces() throws Exception {
        List<Entry> items = reader.getItems(Arrays.asList("00000000000004d2"));
        // The item id is expanded to the tag form, and the token fetched first is sent as T=tok1.
        assertEquals("POST /reader/api/0/stream/items/contents?output=atom i=tag:google.com,2005:reader/item/00000000000004d2&T=tok1"
                + " auth=GoogleLogin auth=AUTH", last());
        Entry e = items.get(0);
        assertEquals("00000000000004d2", e.googleId);
        // Namespaced attributes fill crawl and feedId. xml:base becomes baseLink, and the escaped
        // content is unescaped into summary.
        assertEquals(1370000000123L, e.crawl);
        assertEquals("feed/http://h/rss", e.feedId);
        assertEquals("Feed", e.feedTitle);
        assertEquals("Title", e.title);
        assertEquals("http://h/", e.baseLink);
        assertEquals("<p>text", e.summary);
        assertEquals("http://h/x.mp3", e.enclosureLink);
        assertEquals("Ann", e.author);
        assertTrue(e.isStarred() && e.isReadingList() && !e.isRead());
        assertTrue(e.getUserLabels().contains("label/Tech"));
    }

    @Test
    public void editsCarryTheTokenAndRetryOnceWithAFreshOne() throws Exception {
        rejectNextEdit = true;
        // The first try gets 401, so a fresh token is fetched and the call retried once; the last
        // request carries tok2. The a and r tags gain the "user/-/" prefix.
        reader.editTag(Arrays.asList(new EntryId(1, "00000000000004d2", "feed/http://h/rss")), "state/com.google/read", "state/com.google/kept-unread");
        assertEquals("POST /reader/api/0/edit-tag a=user/-/state/com.google/read&r=user/-/state/com.google/kept-unread&async=true"
                + "&i=tag:google.com,2005:reader/item/00000000000004d2&s=feed/http://h/rss&T=tok2 auth=GoogleLogin auth=AUTH", last());
        reader.markAllAsRead(null, 1500L);
        // A null stream means the reading list, and 1500 is sent as ts=1500000.
        assertEquals("POST /reader/api/0/mark-all-as-read s=user/-/state/com.google/reading-list&ts=1500000&T=tok2 auth=GoogleLogin auth=AUTH", last());
        reader.markAllAsRead("feed/x", null);
        // A null time leaves ts out. The token is still tok2, so it is reused rather than fetched
        // per edit.
        assertEquals("POST /reader/api/0/mark-all-as-read s=feed/x&T=tok2 auth=GoogleLogin auth=AUTH", last());
        reader.checkConnection();
        // checkConnection asks the token endpoint.
        assertEquals("GET /reader/api/0/token auth=GoogleLogin auth=AUTH", last());
    }
}
