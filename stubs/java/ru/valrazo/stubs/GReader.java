/*
 * Stands in for the Google Reader API at www.google.com and its clone at bazqux.com (one state per
 * host): ClientLogin, the edit token, tag and subscription lists, ordering prefs, unread counts,
 * stream item ids (XML) and contents (Atom), edit-tag and mark-all-as-read. Every call but ClientLogin
 * needs "Authorization: GoogleLogin auth=<token>" (401 otherwise); POSTs need the edit token T.
 * A refused ClientLogin answers 200 with "Error=BadAuthentication", so the app maps the error code.
 */
package ru.valrazo.stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.valrazo.stubs.StandIns.Req;
import ru.valrazo.stubs.StandIns.Resp;
import ru.valrazo.stubs.Store.Item;
import ru.valrazo.stubs.Store.User;

final class GReader {
	private static final String XML = "text/xml; charset=utf-8";

	private GReader() {
	}

	static Resp handle(Store s, Req r) {
		if (r.path.equals("/accounts/ClientLogin")) {
			User u = s.user(r.host, r.p("Email"));
			// The service answered such a refusal with status 403, not 200.
			if (u == null || !u.password.equals(r.p("Passwd"))) return Resp.text(200, "text/plain", "Error=BadAuthentication\n");
			String auth = u.issueToken();
			return Resp.text(200, "text/plain", "SID=sid-" + auth + "\nLSID=lsid-" + auth + "\nAuth=" + auth + "\n");
		}
		String a = r.authorization;
		User u = a != null && a.startsWith("GoogleLogin auth=") ? s.byToken(r.host, a.substring(17)) : null;
		if (u == null) return Resp.text(401, "text/html", "<html><body>Unauthorized</body></html>");
		if (r.method.equals("POST") && !editToken(u).equals(r.p("T")))
			return Resp.text(401, "text/html", "<html><body>Bad token</body></html>").header("X-Reader-Google-Bad-Token", "true");
		String p = r.path;
		if (p.startsWith("/reader/atom/")) return atom(s, u, r, p.substring(13));
		switch (p) {
			case "/reader/api/0/token":
				return Resp.text(200, "text/plain", editToken(u));
			case "/reader/api/0/unread-count":
				return unreadCount(s, u);
			case "/reader/api/0/tag/list":
				return tagList(s, u);
			case "/reader/api/0/subscription/list":
				return subscriptions(s, u);
			case "/reader/api/0/preference/stream/list":
				return ordering(s, u);
			case "/reader/api/0/stream/items/ids":
				return ids(s, u, r);
			case "/reader/api/0/stream/items/contents": {
				List<Item> items = new ArrayList<Item>();
				for (String i : r.all("i")) {
					Item it = s.items.get(Store.itemId(i));
					if (it != null) items.add(it);
				}
				return Resp.text(200, "application/atom+xml; charset=utf-8", feed(s, u, "user/" + u.id + "/state/com.google/reading-list", items, null));
			}
			case "/reader/api/0/edit-tag":
				for (String i : r.all("i")) {
					long id = Store.itemId(i);
					if (!s.items.containsKey(id)) continue;
					for (String t : r.all("a")) s.tag(u, id, Store.simple(t), true);
					for (String t : r.all("r")) s.tag(u, id, Store.simple(t), false);
				}
				return Resp.text(200, "text/plain", "OK");
			case "/reader/api/0/mark-all-as-read": {
				String ts = r.p("ts");
				for (Item it : s.query(u, stream(r.p("s")), null, null, ts == null ? null : Long.parseLong(ts) / 1000, false))
					s.tag(u, it.id, Store.READ, true);
				return Resp.text(200, "text/plain", "OK");
			}
			default:
				return Resp.text(404, "text/html", "<html><body>Not found</body></html>");
		}
	}

	private static String editToken(User u) {
		// The edit token is derived from a hash of the session token, so here it stays valid for
		// as long as that session token does. The service's edit tokens ran out after a while, and
		// clients had to fetch a new one.
		return "T" + Integer.toHexString(("edit/" + u.token).hashCode());
	}

	/** The simple form of a stream id; null is the reading list. */
	private static String stream(String id) {
		return id == null || id.isEmpty() ? Store.READING : Store.simple(id);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void str(StringBuilder b, String name, String v) {
		b.append("<string name=\"").append(name).append("\">").append(esc(v)).append("</string>");
	}

	private static void num(StringBuilder b, String name, long v) {
		b.append("<number name=\"").append(name).append("\">").append(v).append("</number>");
	}

	private static Resp unreadCount(Store s, User u) {
		Map<String, long[]> counts = new LinkedHashMap<String, long[]>();
		for (Item it : s.query(u, Store.READING, Store.READ, null, null, false)) {
			List<String> keys = new ArrayList<String>();
			keys.add(it.feed.id());
			for (String l : u.subs.get(it.feed.url)) keys.add("user/" + u.id + "/label/" + l);
			for (String t : u.tags(it.id))
				if (t.startsWith("label/") && !keys.contains("user/" + u.id + "/" + t)) keys.add("user/" + u.id + "/" + t);
			keys.add("user/" + u.id + "/" + Store.READING);
			for (String k : keys) {
				long[] c = counts.computeIfAbsent(k, x -> new long[] {0, 0});
				c[0]++;
				c[1] = Math.max(c[1], it.crawl);
			}
		}
		StringBuilder b = new StringBuilder("<object>");
		num(b, "max", 1000);
		b.append("<list name=\"unreadcounts\">");
		for (Map.Entry<String, long[]> e : counts.entrySet()) {
			b.append("<object>");
			str(b, "id", e.getKey());
			num(b, "count", Math.min(1000, e.getValue()[0]));
			num(b, "newestItemTimestampUsec", e.getValue()[1] * 1000);
			b.append("</object>");
		}
		return Resp.text(200, XML, b.append("</list></object>").toString());
	}

	private static List<String> labels(Store s, User u) {
		List<String> r = s.folders(u);
		for (String l : s.itemLabels(u))
			if (!r.contains(l)) r.add(l);
		return r;
	}

	private static String labelSortId(int i) {
		return String.format("%08X", 0x10000000 + i);
	}

	private static String feedSortId(int i) {
		return String.format("%08X", 0x20000000 + i);
	}

	private static Resp tagList(Store s, User u) {
		StringBuilder b = new StringBuilder("<object><list name=\"tags\">");
		for (String t : new String[] {Store.STARRED, Store.BROADCAST}) {
			b.append("<object>");
			str(b, "id", "user/" + u.id + "/" + t);
			str(b, "sortid", t.equals(Store.STARRED) ? "00000001" : "00000002");
			b.append("</object>");
		}
		List<String> labels = labels(s, u);
		for (int i = 0; i < labels.size(); i++) {
			b.append("<object>");
			str(b, "id", "user/" + u.id + "/label/" + labels.get(i));
			str(b, "sortid", labelSortId(i));
			b.append("</object>");
		}
		return Resp.text(200, XML, b.append("</list></object>").toString());
	}

	private static Resp subscriptions(Store s, User u) {
		StringBuilder b = new StringBuilder("<object><list name=\"subscriptions\">");
		int i = 0;
		for (Map.Entry<String, List<String>> e : u.subs.entrySet()) {
			Store.Feed f = s.feeds.get(e.getKey());
			long first = 0;
			for (Item it : s.items.values())
				if (it.feed == f && (first == 0 || it.crawl < first)) first = it.crawl;
			b.append("<object>");
			str(b, "id", f.id());
			str(b, "title", f.title);
			b.append("<list name=\"categories\">");
			for (String l : e.getValue()) {
				b.append("<object>");
				str(b, "id", "user/" + u.id + "/label/" + l);
				str(b, "label", l);
				b.append("</object>");
			}
			b.append("</list>");
			str(b, "sortid", feedSortId(i++));
			num(b, "firstitemmsec", first);
			str(b, "htmlUrl", f.htmlUrl);
			b.append("</object>");
		}
		return Resp.text(200, XML, b.append("</list></object>").toString());
	}

	/** Root: the folders' sortids, then those of feeds in no folder; each folder: its feeds' sortids. */
	private static Resp ordering(Store s, User u) {
		List<String> labels = labels(s, u), feeds = new ArrayList<String>(u.subs.keySet());
		Map<String, StringBuilder> prefs = new LinkedHashMap<String, StringBuilder>();
		StringBuilder root = new StringBuilder();
		prefs.put("user/" + u.id + "/state/com.google/root", root);
		for (String l : s.folders(u)) {
			root.append(labelSortId(labels.indexOf(l)));
			prefs.put("user/" + u.id + "/label/" + l, new StringBuilder());
		}
		for (int i = 0; i < feeds.size(); i++) {
			List<String> ls = u.subs.get(feeds.get(i));
			if (ls.isEmpty()) root.append(feedSortId(i));
			for (String l : ls) prefs.get("user/" + u.id + "/label/" + l).append(feedSortId(i));
		}
		StringBuilder b = new StringBuilder("<object><object name=\"streamprefs\">");
		for (Map.Entry<String, StringBuilder> e : prefs.entrySet()) {
			b.append("<list name=\"").append(esc(e.getKey())).append("\"><object>");
			str(b, "id", "subscription-ordering");
			str(b, "value", e.getValue().toString());
			b.append("</object></list>");
		}
		return Resp.text(200, XML, b.append("</object></object>").toString());
	}

	/** Applies s/xt/ot/nt (seconds)/r=o, then the offset c and the count n. Returns the page and the next c (or null). */
	private static Object[] page(Store s, User u, Req r, String stream, int defaultCount) {
		String xt = r.p("xt"), ot = r.p("ot"), nt = r.p("nt"), c = r.p("c"), n = r.p("n");
		List<Item> all = s.query(u, stream, xt == null ? null : Store.simple(xt), ot == null ? null : Long.parseLong(ot) * 1000 - 1,
				nt == null ? null : Long.parseLong(nt) * 1000 + 999, "o".equals(r.p("r")));
		int from = c == null ? 0 : Math.min(all.size(), Integer.parseInt(c)), to = Math.min(all.size(), from + (n == null ? defaultCount : Integer.parseInt(n)));
		// The continuation is a plain offset into the query result, such as "20" after a first
		// page of 20 items; the service gave an opaque string.
		return new Object[] {all.subList(from, to), to < all.size() ? Integer.toString(to) : null};
	}

	private static Resp ids(Store s, User u, Req r) {
		Object[] pg = page(s, u, r, stream(r.p("s")), 20);
		StringBuilder b = new StringBuilder("<object><list name=\"itemRefs\">");
		for (Object o : (List<?>) pg[0]) {
			Item it = (Item) o;
			b.append("<object>");
			num(b, "id", it.id);
			// directStreamIds is always empty here, while the service listed the streams the item
			// belonged to.
			b.append("<list name=\"directStreamIds\"/>");
			num(b, "timestampUsec", it.crawl * 1000);
			b.append("</object>");
		}
		b.append("</list>");
		if (pg[1] != null) str(b, "continuation", (String) pg[1]);
		return Resp.text(200, XML, b.append("</object>").toString());
	}

	@SuppressWarnings("unchecked")
	private static Resp atom(Store s, User u, Req r, String path) {
		String id = path.isEmpty() ? r.p("s") : path;
		Object[] pg = page(s, u, r, stream(id), 20);
		return Resp.text(200, "application/atom+xml; charset=utf-8", feed(s, u, id == null ? "user/" + u.id + "/" + Store.READING : id, (List<Item>) pg[0], (String) pg[1]));
	}

	private static String date(long ms) {
		return Instant.ofEpochMilli(ms / 1000 * 1000).toString();
	}

	private static String feed(Store s, User u, String streamId, List<Item> items, String continuation) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><feed xmlns:idx=\"urn:atom-extension:indexing\" "
				+ "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:gr=\"http://www.google.com/schemas/reader/atom/\" "
				+ "xmlns=\"http://www.w3.org/2005/Atom\">");
		b.append("<generator uri=\"http://www.google.com/reader\">Google Reader</generator>");
		b.append("<id>tag:google.com,2005:reader/").append(esc(streamId)).append("</id><title>").append(esc(streamId)).append("</title>");
		if (continuation != null) b.append("<gr:continuation>").append(continuation).append("</gr:continuation>");
		for (Item it : items) {
			b.append("<entry gr:crawl-timestamp-msec=\"").append(it.crawl).append("\"><id gr:original-id=\"").append(esc(it.link)).append("\">")
					.append("tag:google.com,2005:reader/item/").append(it.hex()).append("</id>");
			List<String> cats = new ArrayList<String>();
			List<String> labels = u.subs.get(it.feed.url);
			if (labels != null) {
				cats.add(Store.READING);
				for (String l : labels) cats.add("label/" + l);
			}
			for (String t : u.tags(it.id))
				if (!cats.contains(t)) cats.add(t);
			for (String c : cats)
				b.append("<category term=\"user/").append(u.id).append('/').append(esc(c)).append("\" scheme=\"http://www.google.com/reader/\" label=\"")
						.append(esc(c.substring(c.lastIndexOf('/') + 1))).append("\"/>");
			b.append("<title type=\"html\">").append(esc(it.title)).append("</title>");
			b.append("<published>").append(date(it.published)).append("</published><updated>").append(date(it.published)).append("</updated>");
			b.append("<link rel=\"alternate\" href=\"").append(esc(it.link)).append("\" type=\"text/html\"/>");
			if (it.enclosure != null)
				b.append("<link rel=\"enclosure\" href=\"").append(esc(it.enclosure)).append("\" type=\"").append(esc(it.enclosureType)).append("\"/>");
			b.append("<content base=\"").append(esc(it.feed.htmlUrl)).append("\" type=\"html\">").append(esc(it.html)).append("</content>");
			if (it.author.isEmpty()) b.append("<author gr:unknown-author=\"true\"><name>(author unknown)</name></author>");
			else b.append("<author><name>").append(esc(it.author)).append("</name></author>");
			b.append("<source gr:stream-id=\"").append(esc(it.feed.id())).append("\"><id>tag:google.com,2005:reader/").append(esc(it.feed.id()))
					.append("</id><title type=\"html\">").append(esc(it.feed.title)).append("</title><link rel=\"alternate\" href=\"")
					.append(esc(it.feed.htmlUrl)).append("\" type=\"text/html\"/></source></entry>");
		}
		return b.append("</feed>").toString();
	}
}
