/*
 * Stands in for the Feedly cloud API v3 at cloud.feedly.com (JSON): the sign-in redirect
 * (/v3/auth/auth answers 302 to redirect_uri?code=<user's code>&state=...), code and refresh-token
 * exchange, profile, subscriptions, categories, tags, unread counts, stream ids and contents, entries
 * .mget, markers (read/unread of entries, feeds, categories) and saved/tagged entries. Calls need
 * "Authorization: OAuth <token>" (401 otherwise); every other reply is exactly 200.
 */
package ru.valrazo.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.valrazo.stubs.StandIns.Req;
import ru.valrazo.stubs.StandIns.Resp;
import ru.valrazo.stubs.Store.Item;
import ru.valrazo.stubs.Store.User;

final class FeedlyStandIn {
	private static final String HOST = "cloud.feedly.com";

	private FeedlyStandIn() {
	}

	private static Resp json(int status, Object v) {
		return Resp.text(status, "application/json;charset=UTF-8", Json.write(v));
	}

	static Resp handle(Store s, Req r) {
		if (r.path.equals("/v3/auth/auth")) {
			// With no login parameter, the first user of this host is signed in without any
			// sign-in page. The code sent back is that user's stored password, which the token
			// exchange below matches. The service instead shows its own login and issues a
			// one-time code.
			User u = r.p("login") != null ? s.user(HOST, r.p("login")) : s.users.stream().filter(x -> x.host.equals(HOST)).findFirst().orElse(null);
			String to = r.p("redirect_uri") == null ? "http://localhost" : r.p("redirect_uri");
			String state = r.p("state") == null ? "" : r.p("state");
			return Resp.text(302, "text/html", "").header("Location",
					to + (u == null ? "?error=access_denied" : "?code=" + u.password) + "&state=" + state);
		}
		if (r.path.equals("/v3/auth/token")) return token(s, r);
		String a = r.authorization;
		User u = a != null && (a.startsWith("OAuth ") || a.startsWith("Bearer ")) ? s.byToken(HOST, a.substring(a.indexOf(' ') + 1)) : null;
		if (u == null) return json(401, Json.obj("errorCode", 401, "errorId", "stand-in", "errorMessage", "token expired or invalid"));
		String uid = "user/" + u.id + "/";
		switch (r.method + " " + r.path) {
			case "GET /v3/profile": {
				int sp = u.name.indexOf(' ');
				// The locale is always en here, whereas the service reports the account's own
				// setting.
				return json(200, Json.obj("id", u.id, "email", u.login, "givenName", sp < 0 ? u.name : u.name.substring(0, sp),
						"familyName", sp < 0 ? "" : u.name.substring(sp + 1), "fullName", u.name, "locale", "en", "client", "feedly"));
			}
			case "GET /v3/subscriptions": {
				List<Object> l = new ArrayList<Object>();
				int i = 0;
				for (Map.Entry<String, List<String>> e : u.subs.entrySet()) {
					Store.Feed f = s.feeds.get(e.getKey());
					List<Object> cats = new ArrayList<Object>();
					for (String c : e.getValue()) cats.add(Json.obj("id", uid + "category/" + c, "label", c));
					l.add(Json.obj("id", f.id(), "title", f.title, "website", f.htmlUrl, "categories", cats, "sortid", String.format("%08X", 0x20000000 + i++)));
				}
				return json(200, l);
			}
			case "GET /v3/categories": {
				List<Object> l = new ArrayList<Object>();
				for (String c : s.folders(u)) l.add(Json.obj("id", uid + "category/" + c, "label", c));
				return json(200, l);
			}
			case "GET /v3/tags": {
				List<Object> l = new ArrayList<Object>();
				l.add(Json.obj("id", uid + "tag/global.saved"));
				for (String t : s.itemLabels(u)) l.add(Json.obj("id", uid + "tag/" + t, "label", t));
				return json(200, l);
			}
			case "GET /v3/markers/counts": {
				List<Object> l = new ArrayList<Object>();
				l.add(count(s, u, uid + "category/global.all"));
				for (String c : s.folders(u)) l.add(count(s, u, uid + "category/" + c));
				for (String f : u.subs.keySet()) l.add(count(s, u, "feed/" + f));
				return json(200, Json.obj("unreadcounts", l));
			}
			case "GET /v3/streams/ids":
			case "GET /v3/streams/contents": {
				String id = r.p("streamId");
				if (id == null) return json(400, Json.obj("errorCode", 400, "errorMessage", "streamId required"));
				String c = r.p("continuation"), n = r.p("count"), newer = r.p("newerThan");
				List<Item> all = s.query(u, simple(id), "true".equals(r.p("unreadOnly")) ? Store.READ : null,
						newer == null ? null : Long.valueOf(newer), null, "oldest".equals(r.p("ranked")));
				int from = c == null ? 0 : Math.min(all.size(), Integer.parseInt(c)),
						to = Math.min(all.size(), from + Math.min(10000, n == null ? 20 : Integer.parseInt(n)));
				List<Object> out = new ArrayList<Object>();
				for (Item it : all.subList(from, to)) out.add(r.path.endsWith("ids") ? it.hex() : entry(u, it));
				Map<String, Object> m = r.path.endsWith("ids") ? Json.obj("ids", out) : Json.obj("id", id, "items", out);
				// The continuation is a plain offset into the query result, such as 20 after a
				// first page of 20 items; the service hands out an opaque string instead.
				if (to < all.size()) m.put("continuation", Integer.toString(to));
				return json(200, m);
			}
			case "POST /v3/entries/.mget": {
				List<Object> out = new ArrayList<Object>();
				for (Object id : list(Json.parse(r.body), "ids")) {
					Item it = s.items.get(Store.itemId((String) id));
					if (it != null) out.add(entry(u, it));
				}
				return json(200, out);
			}
			case "POST /v3/markers": {
				Map<?, ?> m = (Map<?, ?>) Json.parse(r.body);
				boolean read = "markAsRead".equals(m.get("action"));
				if ("entries".equals(m.get("type"))) {
					// Any action other than markAsRead, including the service's markAsSaved, tags
					// the entries with Store.KEPT here rather than saving them.
					for (Object id : list(m, "entryIds")) s.tag(u, Store.itemId((String) id), read ? Store.READ : Store.KEPT, true);
				} else {
					Object asOf = m.get("asOf");
					for (Object id : list(m, "feeds".equals(m.get("type")) ? "feedIds" : "categoryIds"))
						for (Item it : s.query(u, simple((String) id), null, null, asOf == null ? null : ((Number) asOf).longValue(), false))
							s.tag(u, it.id, read ? Store.READ : Store.KEPT, true);
				}
				return json(200, Json.obj());
			}
			default:
				break;
		}
		String[] seg = r.rawPath.split("/");
		if (seg.length >= 4 && seg[2].equals("tags") && (r.method.equals("PUT") || r.method.equals("DELETE"))) {
			List<Object> ids = new ArrayList<Object>();
			if (r.method.equals("PUT")) {
				Map<?, ?> m = (Map<?, ?>) Json.parse(r.body);
				ids.addAll(m.containsKey("entryId") ? List.of(m.get("entryId")) : list(m, "entryIds"));
			} else if (seg.length > 4) {
				for (String e : StandIns.decode(seg[4]).split(",")) ids.add(e);
			}
			for (String tag : StandIns.decode(seg[3]).split(","))
				for (Object id : ids) s.tag(u, Store.itemId((String) id), tagOf(tag), r.method.equals("PUT"));
			return json(200, Json.obj());
		}
		return json(404, Json.obj("errorCode", 404, "errorMessage", "no such method"));
	}

	private static List<?> list(Object map, String key) {
		Object v = ((Map<?, ?>) map).get(key);
		return v == null ? List.of() : (List<?>) v;
	}

	/** Feedly stream id to the store's stream form. */
	private static String simple(String id) {
		String x = Store.simple(id);
		if (x.equals("category/global.all")) return Store.READING;
		if (x.startsWith("category/")) return "folder/" + x.substring(9);
		return x.startsWith("tag/") ? tagOf(x) : x;
	}

	private static String tagOf(String tagId) {
		String x = Store.simple(tagId);
		if (x.equals("tag/global.saved")) return Store.STARRED;
		if (x.equals("tag/global.read")) return Store.READ;
		return "label/" + x.substring(x.indexOf('/') + 1);
	}

	private static Map<String, Object> count(Store s, User u, String id) {
		List<Item> unread = s.query(u, simple(id), Store.READ, null, null, false);
		return Json.obj("id", id, "count", unread.size(), "updated", unread.isEmpty() ? 0 : unread.get(0).crawl);
	}

	private static Map<String, Object> entry(User u, Item it) {
		String uid = "user/" + u.id + "/";
		List<Object> cats = new ArrayList<Object>(), tags = new ArrayList<Object>();
		List<String> folders = u.subs.get(it.feed.url);
		if (folders != null)
			for (String c : folders) cats.add(Json.obj("id", uid + "category/" + c, "label", c));
		for (String t : u.tags(it.id)) {
			if (t.equals(Store.STARRED)) tags.add(Json.obj("id", uid + "tag/global.saved"));
			if (t.startsWith("label/")) tags.add(Json.obj("id", uid + "tag/" + t.substring(6), "label", t.substring(6)));
		}
		Map<String, Object> m = Json.obj("id", it.hex(), "originId", it.link, "title", it.title, "author", it.author,
				"published", it.published, "updated", it.published, "crawled", it.crawl, "unread", !u.read(it),
				"origin", Json.obj("streamId", it.feed.id(), "title", it.feed.title, "htmlUrl", it.feed.htmlUrl),
				"alternate", List.of(Json.obj("href", it.link, "type", "text/html")),
				"content", Json.obj("content", it.html, "direction", "ltr"), "categories", cats, "tags", tags);
		if (it.enclosure != null) m.put("enclosure", List.of(Json.obj("href", it.enclosure, "type", it.enclosureType)));
		return m;
	}

	private static Resp token(Store s, Req r) {
		User u = null;
		if ("authorization_code".equals(r.p("grant_type"))) {
			for (User x : s.users)
				if (x.host.equals(HOST) && x.password.equals(r.p("code"))) u = x;
		} else if ("refresh_token".equals(r.p("grant_type"))) {
			for (User x : s.users)
				if (x.host.equals(HOST) && x.refreshToken.equals(r.p("refresh_token"))) u = x;
		}
		if (u == null) return json(400, Json.obj("errorCode", 400, "errorId", "stand-in", "errorMessage", "invalid grant"));
		Map<String, Object> m = Json.obj("id", u.id, "access_token", u.issueToken(), "expires_in", 604800, "token_type", "Bearer", "plan", "standard");
		if ("authorization_code".equals(r.p("grant_type"))) m.put("refresh_token", u.refreshToken);
		return json(200, m);
	}
}
