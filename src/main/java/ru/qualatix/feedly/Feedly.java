/*
 * Implements the Api against the Feedly cloud JSON service. Every authenticated call goes through
 * request or get, which add an OAuth header built from the account's access token and then run
 * checkAuth, so setAccount must be called first. The result helpers read the body as a string for
 * the public methods to parse. Token exchange bypasses that path and posts form parameters
 * directly. Ids are reduced with AtomHandler.getSimpleId wherever they key unread counts or
 * SortInfo entries.
 */
package ru.qualatix.feedly;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melvono.common.logs.Logs;
import ru.brisarex.HttpTools;
import ru.brisarex.KeyValue;
import ru.brisarex.MapTools;
import ru.brisarex.RetryException;
import ru.brisarex.StreamTools;
import ru.brisarex.URLUTF8Encoder;
import ru.qualatix.api.Api;
import ru.qualatix.feedly.model.Profile;
import ru.qualatix.feedly.model.TokenResponse;
import ru.qualatix.greader.AtomHandler;
import ru.qualatix.greader.UnauthorizedException;
import ru.qualatix.greader.model.Cat;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.FeedlyEntry;
import ru.qualatix.greader.model.PostStatus;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.model.Account;

public class Feedly implements Api {

    private final Protocol protocol;
    /**
     * Read on every authenticated call for the access token and user id, so it must be set before
     * any request.
     */
    private Account account;

    public Feedly(Protocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Calling getResponseCode sends the request and turns the outcome into exceptions. An
     * IOException mentioning an authentication challenge, or a 401, becomes UnauthorizedException;
     * for a 401 the readable error body is the message. Any status other than 200 becomes
     * RetryException.
     */
    public void checkAuth(HttpURLConnection conn) throws IOException {
        int statusCode;
        try {
            statusCode = conn.getResponseCode();
        } catch (IOException e) {
            if (e.toString().contains("authentication challenge")) {
                throw new UnauthorizedException("No error");
            }

            throw e;
        }
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            final InputStream in = conn.getErrorStream();
            String err = "";
            try {
                // A failure while reading the error body is swallowed, so the unauthorized error
                // is still thrown, with an empty message.
                err = StreamTools.readToString(in);
            } catch (final Exception e) {
            // ignore
            } finally {
                StreamTools.close(in);
            }
            Logs.d("GoogleReader", "err: " + err);
            throw new UnauthorizedException(err);
        }
        if (statusCode != HttpURLConnection.HTTP_OK) {
            throw new RetryException("HTTP status = " + statusCode);
        }
    }

    private HttpURLConnection request(String url, String data, String method) throws IOException {
        // The JSON content type is declared for every call made through this path, including
        // DELETE with no body.
        final HttpURLConnection conn = HttpTools.request(url,MapTools.asMap("Authorization", "OAuth " + account.accessToken,
            "Content-Type", "application/json"), data, method);
        checkAuth(conn);
        return conn;
    }

    private HttpURLConnection get(String url, List<KeyValue<String, String>> params) throws IOException {
        final HttpURLConnection conn = HttpTools.get(url, params, Collections.singletonMap("Authorization", "OAuth " + account.accessToken));
        checkAuth(conn);
        return conn;
    }

    /**
     * postResult, putResult and deleteResult differ only in the HTTP method; each one logs the
     * response and closes the stream even on failure.
     */
    private String postResult(String url, String postData) throws IOException {
        final InputStream in = request(protocol.url("cloud.feedly.com", url), postData, "POST").getInputStream();
        try {
            String result = StreamTools.readToString(in);
            Logs.d("cloud.feedly.com", url + " result=" + result);
            return result;
        } finally {
            StreamTools.close(in);
        }
    }

    private String putResult(String url, String postData) throws IOException {
        final InputStream in = request(protocol.url("cloud.feedly.com", url), postData, "PUT").getInputStream();
        try {
            String result = StreamTools.readToString(in);
            Logs.d("cloud.feedly.com", url + " result=" + result);
            return result;
        } finally {
            StreamTools.close(in);
        }
    }

    private String deleteResult(String url, String postData) throws IOException {
        final InputStream in = request(protocol.url("cloud.feedly.com", url), postData, "DELETE").getInputStream();
        try {
            String result = StreamTools.readToString(in);
            Logs.d("cloud.feedly.com", url + " result=" + result);
            return result;
        } finally {
            StreamTools.close(in);
        }
    }

    /**
     * Unlike the other result helpers, this one does not log the response.
     */
    private String getResult(String url, List<KeyValue<String, String>> params) throws IOException {
        final InputStream in = get(protocol.url("cloud.feedly.com", url), params).getInputStream();
        try {
            return StreamTools.readToString(in);
        } finally {
            StreamTools.close(in);
        }
    }

    /**
     * Exchanges an authorization code for access and refresh tokens at the HTTPS token endpoint,
     * whatever protocol is configured. No checkAuth runs here, so HTTP errors surface from
     * getInputStream. The reply must hold access_token, refresh_token and expires_in, or
     * JSONException is thrown.
     */
    public TokenResponse getRefreshToken(String code) throws IOException, JSONException {
        final InputStream in = HttpTools.post(Protocol.HTTPS.url("cloud.feedly.com", "/v3/auth/token"),
            MapTools.asPairs("code", code,
                "client_id", "YOUR_CLIENT_ID",
                "client_secret", "YOUR_CLIENT_SECRET",
                "redirect_uri", "http://localhost",
                "grant_type", "authorization_code"), null).getInputStream();
        try {
            String s = StreamTools.readToString(in);

            JSONObject js = new JSONObject(s);
            return new TokenResponse(js.getString("access_token"),
                js.getString("refresh_token"),
                js.getLong("expires_in"));
        } finally {
            StreamTools.close(in);
        }
    }

    /**
     * Uses the same endpoint with the refresh_token grant; no refresh token is read from the
     * reply, so the one passed in goes into the result.
     */
    public TokenResponse getAccessToken(String refreshToken) throws IOException, JSONException {
        final InputStream in = HttpTools.post(Protocol.HTTPS.url("cloud.feedly.com", "/v3/auth/token"),
            MapTools.asPairs(
                "refresh_token", refreshToken,
                "client_id", "YOUR_CLIENT_ID",
                "client_secret", "YOUR_CLIENT_SECRET",
                "grant_type", "refresh_token"), null).getInputStream();
        try {
            String s = StreamTools.readToString(in);

            JSONObject js = new JSONObject(s);
            return new TokenResponse(js.getString("access_token"),
                refreshToken,
                js.getLong("expires_in"));
        } finally {
            StreamTools.close(in);
        }
    }

    /**
     * givenName and familyName are optional and come back as empty strings when absent, while id
     * and email are required.
     */
    public Profile getProfile() throws IOException, JSONException {
        String s = getResult("/v3/profile", null);
        JSONObject js = new JSONObject(s);
        return new Profile(js.getString("id"), js.getString("email"), js.optString("givenName"), js.optString("familyName"));
    }

    /**
     * Keys are the simple ids of the unreadcounts entries, so they match the lookups in
     * getSubscriptions.
     */
    @Override
    public Map<String, Long> getUnreadCount() throws Exception {
        final HashMap<String, Long> result = new HashMap<>();
        JSONObject json = new JSONObject(getResult("/v3/markers/counts", null));
        JSONArray array = json.getJSONArray("unreadcounts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsi = array.getJSONObject(i);
            result.put(AtomHandler.getSimpleId(jsi.getString("id")), jsi.getLong("count"));
        }
        return result;
    }

    /**
     * Builds one Feed per subscription in response order and fills info with each feed's sortid
     * and a 1-based position; e.g. the third subscription gets order 3. catMap makes every feed in
     * the same category share one Cat, created with that category's unread count.
     */
    @Override
    public List<Feed> getSubscriptions(SortInfo info, Map<String, Long> unreadCounts) throws Exception {
        JSONArray js = new JSONArray(getResult("/v3/subscriptions", null));
        final Map<String, Cat> catMap = new HashMap<>();
        final List<Feed> result = new ArrayList<Feed>();
        int pos = 0;
        for (int i = 0; i < js.length(); i++) {
            pos++;
            JSONObject jsf = js.getJSONObject(i);


            ArrayList<Cat> cats = new ArrayList<>();
            JSONArray categories = jsf.getJSONArray("categories");
            for (int j = 0; j < categories.length(); j++) {
                JSONObject jsc = categories.getJSONObject(j);
                Cat cat = catMap.get(AtomHandler.getSimpleId(jsc.getString("id")));
                if (cat == null) {
                    long unreadCount = 0;
                    try {
                        // A missing count makes unboxing the null Long throw, which is caught so
                        // the count stays 0; a null map ends the same way.
                        unreadCount = unreadCounts.get(AtomHandler.getSimpleId(jsc.getString("id")));
                    } catch (Exception e) {
                    }
                    cat = new Cat(0, AtomHandler.getSimpleId(jsc.getString("id")),
                        jsc.optString("label"), unreadCount);
                    catMap.put(cat.catId, cat);
                }
                cats.add(cat);
            }
            info.sortMap.put(AtomHandler.getSimpleId(jsf.getString("id")), jsf.optString("sortid"));
            info.order.put(AtomHandler.getSimpleId(jsf.getString("id")), pos);
            long unreadCount = 0;
            try {
                unreadCount = unreadCounts.get(AtomHandler.getSimpleId(jsf.getString("id")));
            } catch (Exception e) {
            }
            // The Feed keeps the full Feedly id, while the order and unread lookups use the simple
            // id.
            result.add(new Feed(0, jsf.getString("id"), jsf.getString("title"), unreadCount, cats, 0L));
        }

        return result;
    }

    /**
     * Positions carry on from categories into tags, so with three categories the first tag gets
     * order 4; the returned list holds the full ids in that same order.
     */
    @Override
    public List<String> getTags(SortInfo info) throws Exception {
        final ArrayList<String> result = new ArrayList<>();
        int pos = 0;
        JSONArray categories = new JSONArray(getResult("/v3/categories", null));
        for (int i = 0; i < categories.length(); i++) {
            pos++;
            JSONObject js = categories.getJSONObject(i);

            info.order.put(AtomHandler.getSimpleId(js.getString("id")), pos);
            result.add(js.getString("id"));
        }
        JSONArray tags = new JSONArray(getResult("/v3/tags", null));
        for (int i = 0; i < tags.length(); i++) {
            pos++;
            JSONObject js = tags.getJSONObject(i);
            info.order.put(AtomHandler.getSimpleId(js.getString("id")), pos);
            result.add(js.getString("id"));
        }
        return result;
    }

    /**
     * No server ordering is fetched; getSubscriptions and getTags fill SortInfo instead.
     */
    @Override
    public Map<String, String> getOrdering() throws Exception {
        return Collections.emptyMap();
    }

    /**
     * Fetches one page of entry ids for a stream; the continuation token from the caller selects a
     * later page.
     */
    @Override
    public List<String> getIds(String streamId, Integer n, boolean newToOld, boolean unreadOnly, Long newerThan, String continuation) throws Exception {
        JSONObject json = new JSONObject(getResult("/v3/streams/ids", streamsParams(streamId, n, newToOld, unreadOnly, newerThan, continuation)));
        JSONArray ids = json.getJSONArray("ids");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            result.add(ids.getString(i));
        }
        return result;
    }

    /**
     * Fetches full entries for the given ids in one POST with body {"ids":[...]} and converts each
     * one with jsonToEntry, in response order.
     */
    @Override
    public List<Entry> getItems(List<String> ids) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray idsJson = new JSONArray(ids);
        json.put("ids", idsJson);
        JSONArray entries = new JSONArray(postResult("/v3/entries/.mget", json.toString()));
        final ArrayList<Entry> result = new ArrayList<Entry>();
        for (int i = 0; i < entries.length(); i++) {
            result.add(jsonToEntry(entries.getJSONObject(i)));
        }
        return result;
    }

    /**
     * A null stream means the user's global.all category. A stream starting with user/-/category/
     * gets the account's user id in place of the dash, e.g. user/-/category/tech becomes
     * user/<userId>/category/tech. count, newerThan and continuation are added only when non-null.
     */
    private List<KeyValue<String, String>> streamsParams(String streamId, Integer n, boolean newToOld, boolean unreadOnly, Long newerThan, String continuation) {
        if (streamId == null) {
            streamId = "user/" + account.userId + "/category/global.all";
        }
        List<KeyValue<String, String>> params = MapTools.asPairs(
            "streamId", streamId.startsWith("user/-/category/") ? "user/" + account.userId + "/category/" +
                streamId.substring("user/-/category/".length()) : streamId,
            "ranked", newToOld ? "newest" : "oldest",
            "unreadOnly", unreadOnly ? "true" : "false");
        if (n != null) {
            params.add(new KeyValue<>("count", Integer.toString(n)));
        }
        if (newerThan != null) {
            params.add(new KeyValue<>("newerThan", Long.toString(newerThan)));
        }
        if (continuation != null) {
            params.add(new KeyValue<>("continuation", continuation));
        }
        return params;
    }

    private static JSONArray entryIdsToJson(List<EntryId> posts) {
        ArrayList<String> ids = new ArrayList<>(posts.size());
        for (EntryId entryId : posts) {
            ids.add(entryId.googleId);
        }
        return new JSONArray(ids);
    }

    /**
     * Builds a markers body for entries, e.g.
     * {"action":"markAsRead","type":"entries","entryIds":[...]}.
     */
    private static JSONObject markersJson(List<EntryId> posts, String type) throws JSONException {
        JSONObject post = new JSONObject();
        post.put("action", type);
        post.put("type", "entries");
        post.put("entryIds", entryIdsToJson(posts));
        return post;
    }

    /**
     * READ's add tag paired with its remove tag marks the entries read, and the swapped pair keeps
     * them unread. STARRED's add tag as add puts them all on the global.saved tag in one PUT; as
     * remove it deletes them with one request per entry. Any other combination sends nothing but
     * is still logged.
     */
    @Override
    public void editTag(List<EntryId> posts, String add, String remove) throws Exception {
        if (PostStatus.READ.addStatusGoogleTag.equals(add) && PostStatus.READ.removeStatusGoogleTag.equals(remove)) {
            postResult("/v3/markers", markersJson(posts, "markAsRead").toString());
        } else if (PostStatus.READ.addStatusGoogleTag.equals(remove) && PostStatus.READ.removeStatusGoogleTag.equals(add)) {
            postResult("/v3/markers", markersJson(posts, "keepUnread").toString());
        } else if (PostStatus.STARRED.addStatusGoogleTag.equals(add)) {
            JSONObject post = new JSONObject();
            post.put("entryIds", entryIdsToJson(posts));
            putResult("/v3/tags/" + URLUTF8Encoder.encode("user/" + account.userId + "/tag/global.saved"),
                post.toString());
        } else if (PostStatus.STARRED.addStatusGoogleTag.equals(remove)) {
            for (EntryId post : posts) {
                // The tag id contains slashes, so it and each entry id are URL-encoded as path
                // segments.
                deleteResult("/v3/tags/" + URLUTF8Encoder.encode("user/" + account.userId + "/tag/global.saved") + "/" + URLUTF8Encoder.encode(post.googleId), null);
            }
        }
        Logs.d("Feedly", "editTag " + posts + " add=" + add + " remove=" + remove);
    }

    /**
     * A null stream is global.all; starred is the global.saved tag. crawl (ms) becomes asOf, now when
     * null.
     */
    @Override
    public void markAllAsRead(String streamId, Long crawl) throws Exception {
        // Trace: null gives user/-/category/global.all, rewritten below to
        // user/<userId>/category/global.all with type categories and key categoryIds. A stream
        // ending in state/com.google/starred becomes the global.saved tag, with type tags. A feed/
        // id uses feeds and feedIds.
        String id = streamId == null ? "user/-/category/global.all" : streamId.endsWith("state/com.google/starred")
            ? "user/-/tag/global.saved" : streamId;
        // Only ids that begin with user/-/ get the user id put in; other ids pass through
        // unchanged.
        if (id.startsWith("user/-/")) {
            id = "user/" + account.userId + id.substring("user/-".length());
        }
        String type = id.startsWith("feed/") ? "feeds" : id.contains("/tag/") ? "tags" : "categories";
        JSONObject post = new JSONObject();
        post.put("action", "markAsRead");
        post.put("type", type);
        post.put(type.equals("feeds") ? "feedIds" : type.equals("tags") ? "tagIds" : "categoryIds",
            new JSONArray(Collections.singletonList(id)));
        post.put("asOf", crawl != null ? crawl : System.currentTimeMillis());
        postResult("/v3/markers", post.toString());
    }

    /**
     * Checks general connectivity with a plain GET to an external site rather than to Feedly; any
     * error or non-200 status becomes RetryException.
     */
    @Override
    public void checkConnection() throws Exception {
        try {
            final HttpURLConnection conn = HttpTools.get("http://www.google.com", null, null);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RetryException("No connection");
            }
        } catch (Exception e) {
            throw new RetryException("No connection");
        }
    }

    private static void parseCategories(JSONArray categories, Set<String> set) throws JSONException {
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                set.add(categories.getJSONObject(i).getString("id"));
            }
        }
    }

    /**
     * Converts one Feedly entry into a FeedlyEntry. Category and tag ids are merged into one set,
     * so duplicates collapse. origin, id, published, crawled and unread, plus origin's streamId
     * and htmlUrl, are required, and a missing one throws JSONException.
     */
    public static Entry jsonToEntry(JSONObject json) throws JSONException {
        JSONObject feed = json.getJSONObject("origin");
        HashSet<String> set = new HashSet<>();
        parseCategories(json.optJSONArray("categories"), set);
        parseCategories(json.optJSONArray("tags"), set);


        JSONArray alternate = json.optJSONArray("alternate");
        String link = null;
        if (alternate != null) {
            // If several alternates are text/html, the last one wins; link stays null when there
            // is none.
            for (int i = 0; i < alternate.length(); i++) {
                JSONObject alt = alternate.getJSONObject(i);
                if ("text/html".equals(alt.optString("type"))) {
                    link = alt.getString("href");
                }
            }
        }

        JSONObject content = json.optJSONObject("content");
        JSONObject summary = json.optJSONObject("summary");
        String html = null;
        if (content != null) {
            html = content.optString("content");
        }
        if (html == null && summary != null) {
            html = summary.optString("content");
        }

        JSONArray enclosures = json.optJSONArray("enclosure");
        JSONObject enclosure = null;
        // Only the first enclosure is used; its href and type stay null when there are no
        // enclosures.
        if (enclosures != null && enclosures.length() > 0) {
            enclosure = enclosures.getJSONObject(0);
        }

        return new FeedlyEntry(json.getString("id"), json.optString("title"),
            feed.getString("streamId"), feed.optString("title"), json.getLong("published"), json.optLong("updated"), link, null, html,
            json.optString("author"), json.getLong("crawled"), false, set, 0,
            enclosure != null ? enclosure.optString("href") : null,
            enclosure != null ? enclosure.optString("type") : null, feed.getString("htmlUrl"), Boolean.parseBoolean(json.getString("unread")));
    }
}
