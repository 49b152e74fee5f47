/*
 * In-memory state behind every stand-in (Google Reader, BazQux, Feedly, TT-RSS, the page server and
 * the mobilizers): users per service, feeds, items, each user's subscriptions and item tags, the
 * files served on 127.0.0.1 and share counts, loaded from the data file (stubs/data/stand-ins.txt,
 * whose comments describe the lines). Tags use the simple Google Reader form: state/com.google/read,
 * state/com.google/starred, state/com.google/kept-unread, state/com.google/broadcast, label/X.
 */
package ru.valrazo.stubs;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {
	public static final String READING = "state/com.google/reading-list", READ = "state/com.google/read",
			STARRED = "state/com.google/starred", KEPT = "state/com.google/kept-unread", BROADCAST = "state/com.google/broadcast";

	public static final class User {
		/** host: www.google.com, bazqux.com, cloud.feedly.com or tt-rss. password: the Feedly sign-in code for Feedly users. */
		public final String host, login, password, id, name, refreshToken;
		/** The valid access token (Google Auth, Feedly OAuth token, TT-RSS session id); null once expired. */
		public String token;
		private final String firstToken;
		private int issued;
		/** Subscribed feed url to its labels (folders), in subscription order. */
		public final Map<String, List<String>> subs = new LinkedHashMap<String, List<String>>();
		/** Item id to its tags. */
		public final Map<Long, Set<String>> tags = new HashMap<Long, Set<String>>();

		User(String[] f) {
			host = f[1];
			login = f[2];
			password = f[3];
			id = f[4];
			token = firstToken = f[5];
			name = f[6];
			refreshToken = f[5] + "-refresh";
		}

		/** The valid token, or a new one when the last has expired. */
		public String issueToken() {
			if (token == null) token = firstToken + "-" + (++issued);
			return token;
		}

		public Set<String> tags(long item) {
			return tags.computeIfAbsent(item, k -> new HashSet<String>());
		}

		public boolean read(Item it) {
			return tags(it.id).contains(READ);
		}
	}

	public static final class Feed {
		public final String url, title, htmlUrl;

		Feed(String[] f) {
			url = f[1];
			title = f[2];
			htmlUrl = f[3];
		}

		public String id() {
			return "feed/" + url;
		}
	}

	public static final class Item {
		public final long id, published, crawl;
		public final Feed feed;
		public final String title, author, link, enclosure, enclosureType, html;

		Item(String[] f, Feed feed) {
			id = Long.parseUnsignedLong(f[1], 16);
			this.feed = feed;
			published = Instant.parse(f[3]).toEpochMilli();
			crawl = Long.parseLong(f[4]);
			title = f[5];
			author = f[6];
			link = f[7];
			String[] e = f[8].split(" ");
			enclosure = e[0].isEmpty() ? null : e[0];
			enclosureType = e.length > 1 ? e[1] : null;
			html = f[9];
		}

		/** The id as the app stores it (16 lower-case hex digits). */
		public String hex() {
			return String.format("%016x", id);
		}
	}

	/** A file served on 127.0.0.1: spec is empty for pages, WxH for images, a byte count otherwise. */
	public static final class FileRes {
		public final String path, type, spec;

		FileRes(String[] f) {
			path = f[1];
			type = f[2];
			spec = f[3];
		}
	}

	public final Map<String, Feed> feeds = new LinkedHashMap<String, Feed>();
	public final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
	public final List<User> users = new ArrayList<User>();
	public final Map<String, FileRes> files = new HashMap<String, FileRes>();
	public final Map<String, Integer> shares = new HashMap<String, Integer>();

	static Store load(Path file) throws IOException {
		Store s = new Store();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", line.startsWith("item|") ? 10 : -1);
			switch (f[0]) {
				case "user":
					s.users.add(new User(f));
					break;
				case "feed":
					s.feeds.put(f[1], new Feed(f));
					break;
				case "item":
					s.items.put(Long.parseUnsignedLong(f[1], 16), new Item(f, s.feeds.get(f[2])));
					break;
				case "sub":
					for (String login : f[1].split(","))
						s.user(null, login).subs.put(f[2], f[3].isEmpty() ? new ArrayList<String>() : Arrays.asList(f[3].split(",")));
					break;
				case "tag":
					for (String login : f[1].split(","))
						s.user(null, login).tags(Long.parseUnsignedLong(f[2], 16)).addAll(Arrays.asList(f[3].split(",")));
					break;
				case "file":
					s.files.put(f[1], new FileRes(f));
					break;
				case "share":
					s.shares.put(f[1], Integer.valueOf(f[2]));
					break;
				default:
					throw new IOException("Bad line in " + file + ": " + line);
			}
		}
		return s;
	}

	/** The user of a host (any host when null) whose login is login, or whose login starts with login + "@". */
	public User user(String host, String login) {
		for (User u : users)
			if ((host == null || u.host.equals(host)) && login != null && (u.login.equals(login) || u.login.startsWith(login + "@"))) return u;
		return null;
	}

	public User byToken(String host, String token) {
		for (User u : users)
			if (u.host.equals(host) && u.token != null && u.token.equals(token)) return u;
		return null;
	}

	/** "user/123/label/X" gives "label/X"; other ids are kept. */
	public static String simple(String id) {
		return id.startsWith("user/") ? id.substring(id.indexOf('/', 5) + 1) : id;
	}

	/** Items whose link is this URL on 127.0.0.1 (or localhost). */
	public Item itemByPath(String path) {
		for (Item it : items.values())
			if (local(it.link) && path.equals(URI.create(it.link).getPath())) return it;
		return null;
	}

	public static boolean local(String url) {
		try {
			String h = URI.create(url).getHost();
			return "127.0.0.1".equals(h) || "localhost".equals(h);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Whether an item is in a stream (simple form): feed/URL; state/com.google/reading-list (subscribed
	 * feeds); label/X (feeds in folder X and items tagged X); folder/X (feeds only); tag/X (items only);
	 * any other state by the item's tags.
	 */
	public boolean in(User u, Item it, String stream) {
		if (stream.startsWith("feed/")) return it.feed.id().equals(stream);
		List<String> labels = u.subs.get(it.feed.url);
		Set<String> t = u.tags(it.id);
		if (stream.equals(READING)) return labels != null;
		if (stream.startsWith("folder/")) return labels != null && labels.contains(stream.substring(7));
		if (stream.startsWith("tag/")) return t.contains("label/" + stream.substring(4));
		if (stream.startsWith("label/")) return labels != null && labels.contains(stream.substring(6)) || t.contains(stream);
		return t.contains(stream);
	}

	/** The stream's items, less those tagged exclude, crawled in (newerMs, olderMs], newest first unless oldestFirst. */
	public List<Item> query(User u, String stream, String exclude, Long newerMs, Long olderMs, boolean oldestFirst) {
		List<Item> r = new ArrayList<Item>();
		for (Item it : items.values())
			if (in(u, it, stream) && (exclude == null || !in(u, it, exclude)) && (newerMs == null || it.crawl > newerMs)
					&& (olderMs == null || it.crawl <= olderMs)) r.add(it);
		r.sort(Comparator.comparingLong((Item it) -> it.crawl));
		if (!oldestFirst) Collections.reverse(r);
		return r;
	}

	public int unread(User u, String stream) {
		return query(u, stream, READ, null, null, true).size();
	}

	/** Folder labels in subscription order. */
	public List<String> folders(User u) {
		Set<String> r = new LinkedHashSet<String>();
		for (List<String> l : u.subs.values()) r.addAll(l);
		return new ArrayList<String>(r);
	}

	/** Labels put on items only (not folders' own), in data order. */
	public List<String> itemLabels(User u) {
		Set<String> r = new LinkedHashSet<String>();
		for (Item it : items.values())
			for (String t : u.tags(it.id))
				if (t.startsWith("label/")) r.add(t.substring(6));
		return new ArrayList<String>(r);
	}

	/** Adds or removes a tag; marking read drops kept-unread and the reverse. */
	public void tag(User u, long item, String tag, boolean on) {
		Set<String> t = u.tags(item);
		if (on) {
			t.add(tag);
			if (tag.equals(READ)) t.remove(KEPT);
			if (tag.equals(KEPT)) t.remove(READ);
		} else {
			t.remove(tag);
		}
	}

	/** Parses an item id: "tag:google.com,2005:reader/item/<hex>", 16 hex digits, or a signed decimal. */
	public static long itemId(String s) {
		if (s.startsWith("tag:")) return Long.parseUnsignedLong(s.substring(s.lastIndexOf('/') + 1), 16);
		return s.length() == 16 ? Long.parseUnsignedLong(s, 16) : Long.parseLong(s);
	}
}
