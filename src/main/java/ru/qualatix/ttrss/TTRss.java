/*
 * Adapts the TT-RSS JSON API to the app's Api interface. Every operation goes through call, which
 * posts a JSON body with the session id to the account URL. It maps failures to RetryException,
 * DoNotRetryIoException or UnauthorizedException. Stream ids become getHeadlines arguments in
 * target, and headlines pages through the results. categories is fetched again on each use, so a
 * label lookup costs an extra request. setAccount must run before any other method, since call
 * reads the account's URL and token.
 */
package ru.qualatix.ttrss;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brisarex.DoNotRetryIoException;
import ru.brisarex.HttpTools;
import ru.brisarex.MapTools;
import ru.brisarex.RetryException;
import ru.brisarex.StreamTools;
import ru.qualatix.api.Api;
import ru.qualatix.greader.UnauthorizedException;
import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.PostStatus;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.model.Account;

/**
 * The TT-RSS JSON API at the account's URL, with the session id stored as the access token. Ids take
 * the Google Reader forms the app stores: feeds "feed/<id>", categories "label/<title>", posts the
 * article id.
 */
public class TTRss implements Api {
    private static final String STARRED = "state/com.google/starred";
    private Account account;

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Sends one call and returns its "content". A lost session is reported as Unauthorized.
     */
    private Object call(JSONObject request) throws Exception {
        // The session id is put into the caller's request object, so a reused request carries it
        // again on the next call.
        HttpURLConnection conn = HttpTools.request(account.url, MapTools.asMap("Content-Type", "application/json"),
                request.put("sid", account.accessToken).toString(), "POST");
        // An HTTP failure raises RetryException before the body is read; API errors are handled
        // only after parsing.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new RetryException("HTTP status = " + conn.getResponseCode());
        InputStream in = conn.getInputStream();
        JSONObject result;
        try {
            result = new JSONObject(StreamTools.readToString(in));
        } finally {
            StreamTools.close(in);
        }
        // A non-zero status is an API error: NOT_LOGGED_IN becomes UnauthorizedException, and any
        // other error text, including an empty one, becomes DoNotRetryIoException.
        if (result.getInt("status") != 0) {
            String error = result.getJSONObject("content").optString("error");
            if ("NOT_LOGGED_IN".equals(error))
                throw new UnauthorizedException(error);
            throw new DoNotRetryIoException("TT-RSS error: " + error);
        }
        return result.get("content");
    }

    private static JSONObject op(String op) throws JSONException {
        return new JSONObject().put("op", op);
    }

    /**
     * Expects content to be a JSON array whose elements are all objects.
     */
    private static List<JSONObject> list(Object content) throws JSONException {
        JSONArray array = (JSONArray) content;
        List<JSONObject> result = new ArrayList<JSONObject>(array.length());
        for (int i = 0; i < array.length(); i++)
            result.add(array.getJSONObject(i));
        return result;
    }

    /**
     * Real categories (id > 0), in server order.
     */
    private List<JSONObject> categories() throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        // include_empty keeps categories that have no articles, while ids of zero or below are
        // dropped.
        for (JSONObject c : list(call(op("getCategories").put("include_empty", true))))
            if (c.getInt("id") > 0)
                result.add(c);
        return result;
    }

    /**
     * getHeadlines arguments for a stream id: null is all articles, starred is special feed -1, a
     * label is a category.
     */
    private JSONObject target(String op, String streamId) throws Exception {
        // Starts from feed_id -4 with is_cat false, which a null stream returns unchanged; the
        // branches below overwrite these keys.
        JSONObject request = op(op).put("feed_id", -4).put("is_cat", false);
        if (streamId == null)
            return request;
        if (streamId.startsWith("feed/"))
            return request.put("feed_id", Integer.parseInt(streamId.substring(5)));
        if (streamId.endsWith(STARRED))
            return request.put("feed_id", -1);
        // Any other stream is taken as a label whose title is the text after "label/", so
        // "user/-/label/News" looks for category "News". If no category title matches, it fails
        // with DoNotRetryIoException.
        String title = streamId.substring(streamId.indexOf("label/") + 6);
        for (JSONObject c : categories())
            if (title.equals(c.getString("title")))
                return request.put("feed_id", c.getInt("id")).put("is_cat", true);
        throw new DoNotRetryIoException("TT-RSS category not found: " + title);
    }

    /**
     * Up to n headlines, page by page; continuation is the count to skip.
     */
    private List<JSONObject> headlines(String streamId, int n, boolean newToOld, boolean unreadOnly, String continuation) throws Exception {
        // newToOld picks feed_dates ordering, otherwise date_reverse; unreadOnly limits the view
        // to unread articles.
        JSONObject request = target("getHeadlines", streamId).put("view_mode", unreadOnly ? "unread" : "all_articles")
                .put("order_by", newToOld ? "feed_dates" : "date_reverse");
        // The continuation is a decimal count of articles to skip, so "100" starts at the 101st
        // headline.
        int skip = continuation == null ? 0 : Integer.parseInt(continuation);
        List<JSONObject> result = new ArrayList<JSONObject>();
        while (result.size() < n) {
            // The same request is resent with limit and skip overwritten. For n = 450 and
            // continuation "100" the calls are limit 200 skip 100, limit 200 skip 300, then limit
            // 50 skip 500. An empty page ends the loop early.
            List<JSONObject> page = list(call(request.put("limit", Math.min(200, n - result.size())).put("skip", skip + result.size())));
            if (page.isEmpty())
                break;
            result.addAll(page);
        }
        return result;
    }

    /**
     * Joins the ids with commas into one updateArticle call; an empty id list sends nothing.
     */
    private void updateArticles(List<String> ids, int mode, int field) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String id : ids)
            b.append(b.length() == 0 ? "" : ",").append(id);
        if (b.length() > 0)
            call(op("updateArticle").put("article_ids", b.toString()).put("mode", mode).put("field", field));
    }

    @Override
    public void checkConnection() throws Exception {
        // A missing or false status in the content counts as logged out.
        if (!((JSONObject) call(op("isLoggedIn"))).optBoolean("status"))
            throw new UnauthorizedException("NOT_LOGGED_IN");
    }

    /**
     * Read and starred states are sent; other tags have no TT-RSS counterpart here.
     */
    @Override
    public void editTag(List<EntryId> posts, String add, String remove) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (EntryId post : posts)
            ids.add(post.googleId);
        // field 2 is "unread", field 0 is "starred"; mode 1 sets, 0 clears
        if (PostStatus.READ.addStatusGoogleTag.equals(add))
            updateArticles(ids, 0, 2);
        else if (PostStatus.READ.addStatusGoogleTag.equals(remove))
            updateArticles(ids, 1, 2);
        else if (STARRED.equals(add))
            updateArticles(ids, 1, 0);
        else if (STARRED.equals(remove))
            updateArticles(ids, 0, 0);
    }

    @Override
    public List<Feed> getSubscriptions(SortInfo sort, Map<String, Long> unread) throws Exception {
        Map<Integer, Cat> cats = new HashMap<Integer, Cat>();
        for (JSONObject c : categories()) {
            String catId = "label/" + c.getString("title");
            // Category counts come from the caller's unread map, keyed like getUnreadCount's
            // labels; a missing key gives 0.
            Long count = unread.get(catId);
            cats.put(c.getInt("id"), new Cat(0, catId, c.getString("title"), count == null ? 0 : count));
        }
        List<Feed> feeds = new ArrayList<Feed>();
        for (JSONObject f : list(call(op("getFeeds").put("cat_id", -3)))) {
            String feedId = "feed/" + f.getInt("id");
            List<Cat> feedCats = new ArrayList<Cat>();
            // A feed without cat_id reads as 0, which matches no stored category because only ids
            // above 0 are kept, so that feed gets an empty category list.
            if (cats.containsKey(f.optInt("cat_id")))
                feedCats.add(cats.get(f.optInt("cat_id")));
            feeds.add(new Feed(0, feedId, f.getString("title"), f.optLong("unread"), feedCats, 0L));
            // Positions are 1-based in the order returned, so the third feed, say "feed/12", maps
            // to 3.
            sort.order.put(feedId, feeds.size());
        }
        return feeds;
    }

    @Override
    public List<String> getTags(SortInfo sort) throws Exception {
        List<String> tags = new ArrayList<String>();
        for (JSONObject c : categories()) {
            // The tag carries the user/-/ prefix, but the sort key uses the bare "label/<title>"
            // form, also 1-based.
            tags.add("user/-/label/" + c.getString("title"));
            sort.order.put("label/" + c.getString("title"), tags.size());
        }
        return tags;
    }

    @Override
    public List<String> getIds(String streamId, Integer maxCount, boolean newToOld, boolean unreadOnly, Long timeFrom, String continuation) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (JSONObject h : headlines(streamId, maxCount == null ? 200 : maxCount, newToOld, unreadOnly, continuation))
            if (timeFrom == null || h.getLong("updated") * 1000 > timeFrom)
                ids.add(h.getString("id"));
        return ids;
    }

    @Override
    public List<Entry> getItems(List<String> ids) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String id : ids)
            b.append(b.length() == 0 ? "" : ",").append(id);
        List<Entry> entries = new ArrayList<Entry>();
        for (JSONObject a : list(call(op("getArticle").put("article_id", b.toString())))) {
            Set<String> tags = new HashSet<String>();
            // Every article gets the reading-list tag; the read and starred tags are added from
            // the unread and marked flags.
            tags.add("state/com.google/reading-list");
            if (!a.optBoolean("unread"))
                tags.add(PostStatus.READ.addStatusGoogleTag);
            if (a.optBoolean("marked"))
                tags.add(STARRED);
            JSONArray attachments = a.optJSONArray("attachments");
            // Only the first attachment becomes the enclosure URL and type; with no attachments
            // both are null.
            JSONObject enclosure = attachments != null && attachments.length() > 0 ? attachments.getJSONObject(0) : null;
            // The seconds value is scaled to milliseconds and used for all three time fields of
            // the entry.
            long time = a.getLong("updated") * 1000;
            entries.add(new Entry(a.getString("id"), a.optString("title"), "feed/" + a.getString("feed_id"), a.optString("feed_title"),
                    time, time, a.optString("link"), null, a.optString("content"), a.optString("author"), time, false, tags, 0,
                    enclosure != null ? enclosure.optString("content_url") : null,
                    enclosure != null ? enclosure.optString("content_type") : null, null));
        }
        return entries;
    }

    @Override
    public Map<String, String> getOrdering() throws Exception {
        // Ordering comes from the positions getSubscriptions and getTags record.
        return new HashMap<String, String>();
    }

    /**
     * Without olderThan, the whole stream is caught up; otherwise only its unread articles older
     * than it are marked read.
     */
    @Override
    public void markAllAsRead(String feed, Long olderThan) throws Exception {
        if (olderThan == null) {
            call(target("catchupFeed", feed));
            return;
        }
        List<String> ids = new ArrayList<String>();
        // Fetches every unread headline, newest first, in pages of 200 until an empty page. It
        // then keeps those strictly older than olderThan; if none match, updateArticles sends no
        // request.
        for (JSONObject h : headlines(feed, Integer.MAX_VALUE, true, true, null))
            if (h.getLong("updated") * 1000 < olderThan)
                ids.add(h.getString("id"));
        updateArticles(ids, 0, 2);
    }

    /**
     * Feeds by "feed/<id>", categories by "label/<title>", starred, and the newest unread article's
     * time as NEWEST_CRAWL.
     */
    @Override
    public Map<String, Long> getUnreadCount() throws Exception {
        Map<String, Long> result = new HashMap<String, Long>();
        for (JSONObject c : categories())
            result.put("label/" + c.getString("title"), c.optLong("unread"));
        // Positive ids are stored as feeds and -1 as starred; any other id is ignored.
        for (JSONObject f : list(call(op("getFeeds").put("cat_id", -4)))) {
            if (f.getInt("id") > 0)
                result.put("feed/" + f.getInt("id"), f.optLong("unread"));
            else if (f.getInt("id") == -1)
                result.put(STARRED, f.optLong("unread"));
        }
        // Asks for one unread headline across all articles, newest first; NEWEST_CRAWL is left out
        // when nothing is unread.
        List<JSONObject> newest = headlines(null, 1, true, true, null);
        if (!newest.isEmpty())
            result.put("NEWEST_CRAWL", newest.get(0).getLong("updated") * 1000);
        return result;
    }
}
