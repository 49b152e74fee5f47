/*
 * Helpers that every method class uses to build parameter lists, send a GET or POST through
 * GoogleReader and parse the XML or Atom reply with a SAX handler. Stream and tag ids pass through
 * wire before they are sent. Writes go through post, which adds the edit token and retries once
 * after an UnauthorizedException.
 */
package ru.qualatix.greader.methods;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

import ru.brisarex.KeyValue;
import ru.brisarex.StreamTools;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.ObjectHandler;
import ru.qualatix.greader.UnauthorizedException;
import ru.qualatix.greader.model.Obj;

/**
 * Request and parse steps shared by the methods. Every call opens a new connection, since
 * executeRunnable may run a method several times.
 */
final class Calls {
    static final String READING_LIST = "user/-/state/com.google/reading-list";
    static final String ITEM_PREFIX = "tag:google.com,2005:reader/item/";

    private Calls() {
    }

    /**
     * The app passes simple tags ("state/com.google/read", "label/Tech"); the wire form is
     * "user/-/...". Feed ids and user ids pass unchanged.
     */
    static String wire(String id) {
        return id.startsWith("feed/") || id.startsWith("user/") ? id : "user/-/" + id;
    }

    /**
     * Arguments alternate key and value, and a pair with a null value is dropped. For example
     * params("n", null, "c", "abc") gives only c=abc. An odd count throws
     * ArrayIndexOutOfBoundsException. The list is mutable, so callers can append repeated keys.
     */
    static List<KeyValue<String, String>> params(String... keysAndValues) {
        List<KeyValue<String, String>> list = new ArrayList<KeyValue<String, String>>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null)
                list.add(new KeyValue<String, String>(keysAndValues[i], keysAndValues[i + 1]));
        return list;
    }

    /**
     * The stream is closed even when parsing throws, and the same handler is returned so the
     * caller can read what it filled in.
     */
    static <H extends DefaultHandler> H parse(GoogleReader r, HttpURLConnection conn, H handler) throws Exception {
        InputStream in = r.execute(conn);
        try {
            r.getFactory().newSAXParser().parse(in, handler);
        } finally {
            StreamTools.close(in);
        }
        return handler;
    }

    static Obj getObj(GoogleReader r, String path, List<KeyValue<String, String>> params) throws Exception {
        // This appends to the caller's own list, so that list is changed by the call.
        params.add(new KeyValue<String, String>("output", "xml"));
        return parse(r, r.get(path, params), new ObjectHandler()).getObj();
    }

    static List<Obj> list(Obj o, String name) {
        List<Obj> l = o == null ? null : o.lists.get(name);
        // A null object or an absent list gives an empty immutable list, so callers can loop
        // without checks.
        return l != null ? l : Collections.<Obj>emptyList();
    }

    /**
     * Posts with the edit token. A rejected token may have expired, so it is fetched again once.
     */
    static <H extends DefaultHandler> H post(GoogleReader r, String path, List<KeyValue<String, String>> params, H handler) throws Exception {
        try {
            return post0(r, path, params, handler);
        } catch (UnauthorizedException e) {
            r.clearToken();
            return post0(r, path, params, handler);
        }
    }

    private static <H extends DefaultHandler> H post0(GoogleReader r, String path, List<KeyValue<String, String>> params, H handler) throws Exception {
        // The token goes into a copy, so the retry in post does not send the rejected T alongside
        // the new one.
        List<KeyValue<String, String>> p = new ArrayList<KeyValue<String, String>>(params);
        p.add(new KeyValue<String, String>("T", r.getToken()));
        HttpURLConnection conn = r.post(path, p);
        // With no handler the reply stream is opened and closed unread, and null is returned.
        if (handler != null)
            return parse(r, conn, handler);
        StreamTools.close(r.execute(conn));
        return null;
    }
}
