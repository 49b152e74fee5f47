/*
 * Client for a Google Reader style HTTP API on a configurable host. Each Api method wraps a
 * NetworkRunnable and runs it through executeRunnable, which retries network failures, and the
 * runnables call back into get, post, execute, getToken and getFactory. setAccount must be called
 * before get, since it installs the Authorization header and get reads the account. Responses pass
 * through checkAuth, which turns 400, 401 and 403 into UnauthorizedException and any other non-200
 * status into RetryException. The edit token and the parser factory are cached per instance behind
 * synchronized accessors.
 */
package ru.qualatix.greader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import ru.melvono.common.logs.Logs;
import ru.brisarex.ExceptionTools;
import ru.brisarex.HttpTools;
import ru.brisarex.KeyValue;
import ru.brisarex.MapTools;
import ru.brisarex.RetryException;
import ru.brisarex.StreamTools;
import ru.qualatix.api.Api;
import ru.qualatix.greader.methods.CheckConnection;
import ru.qualatix.greader.methods.EditTag;
import ru.qualatix.greader.methods.GetAtom;
import ru.qualatix.greader.methods.GetIds;
import ru.qualatix.greader.methods.GetItemContents;
import ru.qualatix.greader.methods.GetOrdering;
import ru.qualatix.greader.methods.GetSubscriptions;
import ru.qualatix.greader.methods.GetTags;
import ru.qualatix.greader.methods.GetUnreadCount;
import ru.qualatix.greader.methods.MarkAllAsRead;
import ru.qualatix.greader.model.AtomResult;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.model.Account;

public class GoogleReader implements Api {

    /**
     * Cached result of getToken; null means the next getToken call fetches it again.
     */
    private String token;
    private SAXParserFactory factory;
    private final String protocol;
    private final String host;

    /**
     * Shared by every request; setAccount puts the Authorization header here.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private Account account;

    public GoogleReader(String protocol, String host) {
        this.protocol = protocol;
        this.host = host;
    }

    public GoogleReader(String protocol) {
        this(protocol, "www.google.com");
    }

    @Override
    public void setAccount(Account account) {
        this.account = account;
        headers.put("Authorization", "GoogleLogin auth=" + account.accessToken);
    }

    public HttpURLConnection get(String url, List<KeyValue<String, String>> params) throws IOException {
        // account is dereferenced here, so calling get before setAccount throws
        // NullPointerException.
        Logs.d("GoogleReader", "req: " + url + "; auth = " + (account.accessToken == null ? "null;" : "not null; ") + params);
        return HttpTools.get(protocol + host + url, params, headers);
    }

    public HttpURLConnection post(String url, List<KeyValue<String, String>> params) throws IOException {
        // params are not logged: they may carry credentials
        Logs.d("GoogleReader", "req: " + url + "; auth = " + (account != null && account.accessToken == null ? "null;" : "not null; "));
        return HttpTools.post(protocol + host + url, params, headers);
    }

    public InputStream execute(HttpURLConnection req) throws IOException {
        // The status is checked before the body is opened, so error responses surface as
        // exceptions rather than as a stream to parse.
        checkAuth(req);
        return req.getInputStream();
    }

    public void checkAuth(final HttpURLConnection conn) throws IOException {
        int statusCode;
        try {
            statusCode = conn.getResponseCode();
        } catch (IOException e) {
            // An IOException whose text mentions an authentication challenge is reported as
            // UnauthorizedException; other I/O errors propagate unchanged.
            if (e.toString().contains("authentication challenge")) {
                throw new UnauthorizedException("No error");
            }
            throw e;
        }
        // 400 is treated like 401 and 403: the error body is read, logged and placed in the
        // exception message.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN
                || statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            InputStream err = conn.getErrorStream();
            String errs;
            try {
                // A failed read leaves errs empty; the error stream is closed either way.
                errs = StreamTools.readToString(err);
            } catch (Exception e) {
                errs = "";
            } finally {
                StreamTools.close(err);
            }
            Logs.d("GoogleReader", "err: " + errs);
            throw new UnauthorizedException(errs);
        }
        // Any status other than 200, e.g. 204 or 503, becomes RetryException.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            throw new RetryException("HTTP status = " + statusCode);
        }
    }

    /**
     * Runs the runnable up to six times: three attempts back to back, a 3-second pause, then three
     * more. A non-network exception is rethrown at once, and if all six attempts fail with network
     * errors, the sixth error is thrown. The elapsed time is logged in every case.
     */
    public <T> T executeRunnable(NetworkRunnable<T> runnable) throws Exception {
        final long start = System.currentTimeMillis();
        try {
            Exception error = null;
            for (int i = 0; i < 3; i++) {
                try {
                    return runnable.execute(this);
                } catch (Exception e) {
                    if (ExceptionTools.isNetworkError(e)) {
                        if (Logs.enabled) Logs.d("GoogleReader", "retrying...");
                        // retry
                    } else {
                        throw e;
                    }
                }
            }
            Thread.sleep(3000);
            for (int i = 0; i < 3; i++) {
                try {
                    return runnable.execute(this);
                } catch (Exception e) {
                    error = e;
                    if (ExceptionTools.isNetworkError(e)) {
                        if (Logs.enabled) Logs.d("GoogleReader", "retrying...");
                        // retry
                    } else {
                        throw e;
                    }
                }
            }
            // error is non-null here, because reaching this line means each second-round attempt
            // threw and stored its exception.
            throw error;
        } finally {
            Logs.d("GoogleReader", "executeRunnable " + runnable.getClass() + " time=" + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Posts credentials to ClientLogin and parses the body as key=value lines into a map. Each
     * line is split at its first '=', so "Auth=a=b" gives key Auth and value "a=b"; lines without
     * '=' are skipped.
     */
    public Map<String, String> authentificate(String user, String password) throws IOException {
        HttpURLConnection req = post("/accounts/ClientLogin",
                MapTools.asPairs(
                        "service", "reader",
                        "Email", user,
                        "Passwd", password,
                        "source", "myreader/0.1-beta"
                )
        );
        Map<String, String> result = new HashMap<String, String>();
        InputStream stream = execute(req);
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        try {
            while (true) {
                String line = r.readLine();
                if (line == null) {
                    break;
                }
                int pos = line.indexOf("=");
                if (pos != -1) {
                    result.put(line.substring(0, pos), line.substring(pos + 1));
                }
            }
        } finally {
            StreamTools.close(r);
            StreamTools.close(stream);
        }
        return result;
    }

    /**
     * Created once per client; namespace awareness is required by AtomHandler, which matches local
     * names and namespaced attributes.
     */
    public synchronized SAXParserFactory getFactory() {
        if (factory == null) {
            factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
        }
        return factory;
    }

    @Override
    public List<Feed> getSubscriptions(SortInfo sortInfo, Map<String, Long> unread) throws Exception {
        return executeRunnable(new GetSubscriptions(sortInfo, unread));
    }

    @Override
    public Map<String, Long> getUnreadCount() throws Exception {
        Map<String, Long> map = executeRunnable(new GetUnreadCount());
        // An extra GetAtom request supplies the newest crawl time, stored under NEWEST_CRAWL from
        // its first entry; when it returns no entries, the key is left out.
        AtomResult result = executeRunnable(new
                GetAtom(null, null, 1, null, false, true, null, null, null));
        if (result.entries.size() > 0) {
            if (Logs.enabled) Logs.d("GoogleReader", "Got newest crawl from reader api: " + result.entries.get(0).crawl);
            map.put("NEWEST_CRAWL", result.entries.get(0).crawl);
        }
        return map;
    }

    @Override
    public List<String> getTags(SortInfo sortInfo) throws Exception {
        return executeRunnable(new GetTags(sortInfo));
    }

    @Override
    public void checkConnection() throws Exception {
        executeRunnable(new CheckConnection());
    }

    @Override
    public Map<String, String> getOrdering() throws Exception {
        return executeRunnable(new GetOrdering());
    }

    @Override
    public List<String> getIds(String streamId, Integer n, boolean newToOld, boolean unreadOnly,
                               Long newerThan, String continuation) throws Exception {
        // A null stream id selects the whole reading list.
        String tag = streamId == null ? "state/com.google/reading-list" : streamId;
        // unreadOnly passes the read-state tag to GetIds and null otherwise, and newToOld is
        // negated before it is passed.
        return executeRunnable(new GetIds(
                unreadOnly ? "state/com.google/read" : null,
                tag,
                newerThan,
                null,
                n, !newToOld, continuation
        ));
    }

    @Override
    public List<Entry> getItems(List<String> ids) throws Exception {
        return executeRunnable(new GetItemContents(ids)).entries;
    }

    public synchronized void clearToken() {
        token = null;
    }

    /**
     * Fetched once and cached. The body must be exactly one line, otherwise RetryException is
     * thrown and token stays null, so a later call tries again. This request does not go through
     * executeRunnable.
     */
    public synchronized String getToken() throws IOException {
        if (token == null) {
            HttpURLConnection req = get("/reader/api/0/token", null);
            InputStream stream = execute(req);
            List<String> lines = new LinkedList<String>();
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));
            try {
                while (true) {
                    String line = r.readLine();
                    if (line == null) {
                        break;
                    }
                    lines.add(line);
                }
            } finally {
                StreamTools.close(r);
            }
            if (lines.size() != 1) {
                throw new RetryException("Token returned: " + lines);
            }
            token = lines.get(0);
        }
        return token;
    }

    @Override
    public void markAllAsRead(final String streamName, final Long timestamp) throws Exception {
        executeRunnable(new MarkAllAsRead(streamName, timestamp));
    }

    @Override
    public void editTag(List<EntryId> posts, String add, String remove) throws Exception {
        executeRunnable(new EditTag(posts, add, remove));
    }

}
