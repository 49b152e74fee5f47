/*
 * Stands in for a Tiny Tiny RSS server's JSON API at any URL whose path ends in /api/ (for example
 * http://127.0.0.1/tt-rss/api/): POST {"op":...,"sid":...}, answered {"seq":n,"status":0|1,"content":...}.
 * Ops: login, logout, isLoggedIn, getApiLevel, getVersion, getConfig, getUnread, getCounters,
 * getCategories, getFeeds, getHeadlines, getArticle, updateArticle, catchupFeed, getLabels,
 * setArticleLabel. Feed ids: 1.. in subscription order; categories: 1.. by first folder (0 none);
 * articles: the item id; virtual feeds -1 starred, -2 published, -3 fresh, -4 all, 0 archived;
 * labels (item tags) -1025, -1026, ...
 */
package ru.valrazo.stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.valrazo.stubs.StandIns.Req;
import ru.valrazo.stubs.StandIns.Resp;
import ru.valrazo.stubs.Store.Item;
import ru.valrazo.stubs.Store.User;

final class TtRss {
	private static final String HOST = "tt-rss";
	private static final int LABEL_BASE = -1024;

	private TtRss() {
	}

	static Resp handle(Store s, Req r) {
		Map<?, ?> q;
		try {
			q = (Map<?, ?>) Json.parse(r.body);
		} catch (RuntimeException e) {
			q = new LinkedHashMap<String, Object>();
		}
		Object seq = q.get("seq") == null ? 0 : q.get("seq");
		String op = str(q, "op", "");
		Object content;
		int status = 0;
		User u = s.byToken(HOST, str(q, "sid", ""));
		if (op.equals("login")) {
			u = s.user(HOST, str(q, "user", null));
			if (u != null && u.password.equals(str(q, "password", null))) {
				// The api_level is always 8 here, whatever the client sent, while a real TT-RSS
				// server reports the API level of the version it runs.
				content = Json.obj("session_id", u.issueToken(), "api_level", 8);
			} else {
				status = 1;
				content = Json.obj("error", "LOGIN_ERROR");
			}
		} else if (op.equals("isLoggedIn")) {
			content = Json.obj("status", u != null);
		} else if (op.equals("getApiLevel")) {
			content = Json.obj("level", 8);
		} else if (op.equals("getVersion")) {
			// Always 1.7.9 here, while a real TT-RSS server reports the version it actually runs.
			content = Json.obj("version", "1.7.9");
		} else if (u == null) {
			status = 1;
			content = Json.obj("error", "NOT_LOGGED_IN");
		} else {
			content = op(s, u, op, q);
			if (content == null) {
				status = 1;
				content = Json.obj("error", "UNKNOWN_METHOD", "method", op);
			}
		}
		return Resp.text(200, "text/json; charset=utf-8", Json.write(Json.obj("seq", seq, "status", status, "content", content)));
	}

	private static String str(Map<?, ?> q, String k, String def) {
		Object v = q.get(k);
		return v == null ? def : v.toString();
	}

	private static int num(Map<?, ?> q, String k, int def) {
		Object v = q.get(k);
		return v == null || v.toString().isEmpty() ? def : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
	}

	private static boolean bool(Map<?, ?> q, String k) {
		Object v = q.get(k);
		return v != null && (Boolean.TRUE.equals(v) || "true".equals(v) || "1".equals(v.toString()) || "t".equals(v));
	}

	private static List<Long> ids(Map<?, ?> q, String k) {
		List<Long> r = new ArrayList<Long>();
		for (String x : str(q, k, "").split(","))
			if (!x.trim().isEmpty()) r.add(Long.parseLong(x.trim()));
		return r;
	}

	private static Object op(Store s, User u, String op, Map<?, ?> q) {
		List<String> feeds = new ArrayList<String>(u.subs.keySet()), cats = s.folders(u), labels = s.itemLabels(u);
		switch (op) {
			case "logout":
				u.token = null;
				return Json.obj("status", "OK");
			case "getConfig":
				return Json.obj("icons_dir", "feed-icons", "icons_url", "feed-icons", "daemon_is_running", true, "num_feeds", feeds.size());
			case "getUnread":
				return Json.obj("unread", s.unread(u, Store.READING));
			case "getCounters": {
				String mode = str(q, "output_mode", "flc");
				List<Object> l = new ArrayList<Object>();
				if (mode.contains("f")) {
					for (int i = 0; i < feeds.size(); i++)
						l.add(Json.obj("id", i + 1, "counter", s.unread(u, "feed/" + feeds.get(i)), "has_img", 0, "updated", ""));
					for (int f : new int[] {-1, -2, -3, -4, 0}) l.add(Json.obj("id", f, "counter", unread(s, u, virtual(s, u, f))));
				}
				if (mode.contains("l"))
					for (int i = 0; i < labels.size(); i++)
						l.add(Json.obj("id", LABEL_BASE - 1 - i, "counter", s.unread(u, "tag/" + labels.get(i)), "description", labels.get(i)));
				if (mode.contains("c")) {
					for (int i = 0; i <= cats.size(); i++) l.add(Json.obj("id", i, "kind", "cat", "counter", unread(s, u, category(s, u, i))));
				}
				l.add(Json.obj("id", "global-unread", "counter", s.unread(u, Store.READING)));
				l.add(Json.obj("id", "subscribed-feeds", "counter", feeds.size()));
				return l;
			}
			case "getCategories": {
				List<Object> l = new ArrayList<Object>();
				boolean unreadOnly = bool(q, "unread_only"), empty = bool(q, "include_empty");
				for (int i = 1; i <= cats.size() + 1; i++) {
					int id = i > cats.size() ? 0 : i;
					List<Item> items = category(s, u, id);
					boolean hasFeeds = id != 0 || u.subs.values().stream().anyMatch(List::isEmpty);
					if ((hasFeeds || empty) && (!unreadOnly || unread(s, u, items) > 0))
						l.add(Json.obj("id", id, "title", id == 0 ? "Uncategorized" : cats.get(id - 1), "unread", unread(s, u, items), "order_id", i));
				}
				l.add(Json.obj("id", -1, "title", "Special", "unread", unread(s, u, virtual(s, u, -3)), "order_id", 0));
				if (!labels.isEmpty()) l.add(Json.obj("id", -2, "title", "Labels", "unread", unread(s, u, virtual(s, u, -5)), "order_id", 0));
				return l;
			}
			case "getFeeds": {
				int cat = num(q, "cat_id", -3), limit = num(q, "limit", 0), offset = num(q, "offset", 0);
				List<Object> l = new ArrayList<Object>();
				if (cat == -1 || cat == -4) {
					String[] titles = {"Archived articles", "Starred articles", "Published articles", "Fresh articles", "All articles"};
					for (int f : new int[] {-4, -3, -1, -2, 0}) l.add(Json.obj("id", f, "title", titles[-f], "unread", unread(s, u, virtual(s, u, f)), "cat_id", -1));
				}
				if (cat == -2 || cat == -4)
					for (int i = 0; i < labels.size(); i++)
						l.add(Json.obj("id", LABEL_BASE - 1 - i, "title", labels.get(i), "unread", s.unread(u, "tag/" + labels.get(i)), "cat_id", -2));
				for (int i = 0; i < feeds.size(); i++) {
					int c = catOf(u, cats, feeds.get(i));
					if (cat == -3 || cat == -4 || cat == c) {
						Store.Feed f = s.feeds.get(feeds.get(i));
						l.add(Json.obj("feed_url", f.url, "title", f.title, "id", i + 1, "unread", s.unread(u, f.id()), "has_icon", false,
								"cat_id", c, "last_updated", (int) (latest(s, f) / 1000), "order_id", i + 1));
					}
				}
				if (bool(q, "unread_only")) l.removeIf(o -> ((Number) ((Map<?, ?>) o).get("unread")).intValue() == 0);
				l = l.subList(Math.min(offset, l.size()), limit > 0 ? Math.min(l.size(), offset + limit) : l.size());
				return l;
			}
			case "getHeadlines": {
				// The search parameter of getHeadlines is ignored here, while TT-RSS narrows the
				// headlines by it.
				List<Item> items = items(s, u, q, feeds, labels);
				String view = str(q, "view_mode", "all_articles");
				if (view.equals("adaptive")) view = unread(s, u, items) > 0 ? "unread" : "all_articles";
				long since = num(q, "since_id", 0);
				List<Object> l = new ArrayList<Object>();
				for (Item it : items) {
					Map<String, Object> a = article(s, u, it, feeds, labels);
					if (it.id > since && (view.equals("unread") ? !u.read(it) : view.equals("marked") ? u.tags(it.id).contains(Store.STARRED)
							: !view.equals("published") || u.tags(it.id).contains(Store.BROADCAST))) {
						if (!bool(q, "show_content")) a.remove("content");
						if (bool(q, "show_excerpt")) a.put("excerpt", excerpt(it.html));
						if (!bool(q, "include_attachments")) a.remove("attachments");
						l.add(a);
					}
				}
				if ("date_reverse".equals(str(q, "order_by", ""))) Collections.reverse(l);
				int skip = Math.min(num(q, "skip", 0), l.size()), limit = Math.min(200, num(q, "limit", 60));
				l = new ArrayList<Object>(l.subList(skip, Math.min(l.size(), skip + limit)));
				return bool(q, "include_header") ? List.of(Json.obj("id", num(q, "feed_id", -4), "first_id", l.isEmpty() ? 0 : ((Map<?, ?>) l.get(0)).get("id"),
						"is_cat", bool(q, "is_cat")), l) : l;
			}
			case "getArticle": {
				List<Object> l = new ArrayList<Object>();
				for (long id : ids(q, "article_id")) {
					Item it = s.items.get(id);
					if (it != null && u.subs.containsKey(it.feed.url)) l.add(article(s, u, it, feeds, labels));
				}
				return l;
			}
			case "updateArticle": {
				int mode = num(q, "mode", 0), field = num(q, "field", 0), updated = 0;
				String tag = field == 0 ? Store.STARRED : field == 1 ? Store.BROADCAST : field == 2 ? Store.READ : null;
				// Field 3, the article note sent with data, changes nothing here and reports 0
				// updated, whereas TT-RSS stores the note.
				if (tag == null) return Json.obj("status", "OK", "updated", 0);
				for (long id : ids(q, "article_ids")) {
					if (!s.items.containsKey(id)) continue;
					// the field "unread" is the tag "read" inverted
					boolean was = u.tags(id).contains(tag), on = mode == 2 ? !was : (mode == 1) != (field == 2);
					if (on != was) updated++;
					s.tag(u, id, tag, on);
				}
				return Json.obj("status", "OK", "updated", updated);
			}
			case "catchupFeed": {
				String mode = str(q, "mode", "all");
				long age = mode.equals("1day") ? 86400000L : mode.equals("1week") ? 7 * 86400000L : mode.equals("2week") ? 14 * 86400000L : 0;
				for (Item it : items(s, u, q, feeds, labels))
					if (age == 0 || it.crawl < Instant.now().toEpochMilli() - age) s.tag(u, it.id, Store.READ, true);
				return Json.obj("status", "OK");
			}
			case "getLabels": {
				List<Object> l = new ArrayList<Object>();
				int article = num(q, "article_id", 0);
				for (int i = 0; i < labels.size(); i++)
					l.add(Json.obj("id", LABEL_BASE - 1 - i, "caption", labels.get(i), "fg_color", "", "bg_color", "",
							"checked", article != 0 && u.tags(article).contains("label/" + labels.get(i))));
				return l;
			}
			case "setArticleLabel": {
				int label = num(q, "label_id", 0), updated = 0;
				if (label >= LABEL_BASE || LABEL_BASE - 1 - label >= labels.size()) return Json.obj("status", "OK", "updated", 0);
				for (long id : ids(q, "article_ids"))
					if (s.items.containsKey(id)) {
						s.tag(u, id, "label/" + labels.get(LABEL_BASE - 1 - label), bool(q, "assign"));
						updated++;
					}
				return Json.obj("status", "OK", "updated", updated);
			}
			default:
				return null;
		}
	}

	private static int catOf(User u, List<String> cats, String feed) {
		List<String> l = u.subs.get(feed);
		return l.isEmpty() ? 0 : cats.indexOf(l.get(0)) + 1;
	}

	private static List<Item> category(Store s, User u, int cat) {
		List<String> cats = s.folders(u);
		List<Item> r = new ArrayList<Item>();
		for (Item it : s.query(u, Store.READING, null, null, null, false))
			if (catOf(u, cats, it.feed.url) == cat) r.add(it);
		return r;
	}

	/** Items of a virtual feed: -1 starred, -2 published, -3 fresh (3 h), -4 all, 0 archived (none), -5 any labelled. */
	private static List<Item> virtual(Store s, User u, int feed) {
		long fresh = Instant.now().toEpochMilli() - 3 * 3600000L;
		List<Item> r = new ArrayList<Item>();
		for (Item it : s.query(u, Store.READING, null, null, null, false)) {
			Set<String> t = u.tags(it.id);
			// Archived (0) is always empty here, since only items of subscribed feeds are looked
			// at, while in TT-RSS it holds the articles kept after their feed was unsubscribed.
			if (feed == -1 ? t.contains(Store.STARRED) : feed == -2 ? t.contains(Store.BROADCAST) : feed == -3 ? it.crawl > fresh
					: feed == -5 ? t.stream().anyMatch(x -> x.startsWith("label/")) : feed != 0) r.add(it);
		}
		return r;
	}

	/** The items of feed_id (with is_cat: of the category). */
	private static List<Item> items(Store s, User u, Map<?, ?> q, List<String> feeds, List<String> labels) {
		int feed = num(q, "feed_id", -4);
		if (bool(q, "is_cat")) return category(s, u, feed);
		if (feed > 0) return s.query(u, "feed/" + feeds.get(feed - 1), null, null, null, false);
		return feed < LABEL_BASE ? s.query(u, "tag/" + labels.get(LABEL_BASE - 1 - feed), null, null, null, false) : virtual(s, u, feed);
	}

	private static int unread(Store s, User u, List<Item> items) {
		int n = 0;
		for (Item it : items)
			if (!u.read(it)) n++;
		return n;
	}

	private static long latest(Store s, Store.Feed f) {
		long r = 0;
		for (Item it : s.items.values())
			if (it.feed == f) r = Math.max(r, it.crawl);
		return r;
	}

	private static String excerpt(String html) {
		String t = html.replaceAll("<[^>]*>", "").trim();
		return t.length() > 100 ? t.substring(0, 100) + "&hellip;" : t;
	}

	private static Map<String, Object> article(Store s, User u, Item it, List<String> feeds, List<String> labels) {
		Set<String> t = u.tags(it.id);
		List<Object> ls = new ArrayList<Object>(), att = new ArrayList<Object>();
		for (int i = 0; i < labels.size(); i++)
			if (t.contains("label/" + labels.get(i))) ls.add(List.of(LABEL_BASE - 1 - i, labels.get(i), "", ""));
		if (it.enclosure != null)
			att.add(Json.obj("id", it.id, "content_url", it.enclosure, "content_type", it.enclosureType, "title", "", "duration", "",
					"width", 0, "height", 0, "post_id", it.id));
		// Here tags is always empty, score and comments_count are always 0 and note is always
		// null, where TT-RSS reports the article's own tags, score, comment count and note.
		return Json.obj("id", it.id, "guid", it.link, "unread", !t.contains(Store.READ), "marked", t.contains(Store.STARRED),
				"published", t.contains(Store.BROADCAST), "updated", it.published / 1000, "is_updated", false, "title", it.title,
				"link", it.link, "feed_id", feeds.indexOf(it.feed.url) + 1, "tags", List.of(), "labels", ls, "feed_title", it.feed.title,
				"comments_count", 0, "comments_link", "", "always_display_attachments", false, "author", it.author, "score", 0,
				"note", null, "lang", "en", "content", it.html, "attachments", att);
	}
}
