/*
 * Entry point of the stand-in servers: small working replacements for the remote services the app
 * talks to, which cannot be reached here (Google Reader at www.google.com and bazqux.com, Feedly at
 * cloud.feedly.com, a TT-RSS server, the article pages/images/enclosures of the feed items, the
 * gwt/Instapaper/Readability mobilizers and Facebook's share counts).
 * HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80; one handler dispatches by Host header and path.
 * The JVM reaches them by -Djdk.net.hosts.file and a trust store, both generated into target/stubs
 * by pom.xml (surefire's argLine passes them). State lives in memory, loaded from stubs/data.
 */
package ru.valrazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandIns {
	public static final String DATA = System.getProperty("stubs.data", "stubs/data/stand-ins.txt");
	public static final String KEYSTORE = System.getProperty("stubs.keystore", "target/stubs/stand-ins.p12");
	public static final String PASSWORD = System.getProperty("stubs.keystore.password", "stand-ins");

	private static final List<Req> requests = Collections.synchronizedList(new ArrayList<Req>());
	private static volatile Store store;
	private static boolean started;

	private StandIns() {
	}

	/** Loads the data file and starts both servers; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (started) return;
		reset();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.http.port", 80)), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.https.port", 443)), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", StandIns::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
		started = true;
	}

	/** Reloads every state from the data file and forgets the recorded requests. */
	public static void reset() throws IOException {
		store = Store.load(Paths.get(DATA));
		requests.clear();
	}

	public static Store store() {
		return store;
	}

	/** The user with this login (on any service host), e.g. "ann@gmail.com". */
	public static Store.User user(String login) {
		return store.user(null, login);
	}

	/** The user's access token (and the Google edit token / TT-RSS session) stops working until the next login or refresh. */
	public static void expireToken(String login) {
		Store s = store;
		synchronized (s) {
			s.user(null, login).token = null;
		}
	}

	/** A copy of the requests received since the last reset, in order. */
	public static List<Req> requests() {
		synchronized (requests) {
			return new ArrayList<Req>(requests);
		}
	}

	public static void clearRequests() {
		requests.clear();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-ins on https://127.0.0.1:" + Integer.getInteger("stubs.https.port", 443)
				+ " and http://127.0.0.1:" + Integer.getInteger("stubs.http.port", 80) + ", data " + DATA);
		new CountDownLatch(1).await();
	}

	private static void handle(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			Req r = new Req(ex);
			requests.add(r);
			Store s = store;
			synchronized (s) {
				resp = route(s, r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = Resp.text(500, "text/plain", e.toString());
		}
		try {
			ex.getResponseHeaders().putAll(resp.headers);
			if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
			boolean empty = resp.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
			if (!empty) ex.getResponseBody().write(resp.body);
		} finally {
			ex.close();
		}
	}

	private static Resp route(Store s, Req r) throws Exception {
		switch (r.host) {
			case "www.google.com":
			case "bazqux.com":
				// The Google home page is a fixed one-line page here, unlike the real search page.
				if (r.host.equals("www.google.com") && r.path.equals("/")) return Resp.text(200, "text/html; charset=utf-8", "<html><body>Search</body></html>");
				return GReader.handle(s, r);
			case "cloud.feedly.com":
				return FeedlyStandIn.handle(s, r);
			case "google.com":
			case "www.instapaper.com":
			case "www.readability.com":
			case "api.facebook.com":
				return Mobilizers.handle(s, r);
			default:
				return r.path.endsWith("/api/") || r.path.endsWith("/api") ? TtRss.handle(s, r) : Pages.handle(s, r);
		}
	}

	/** One received request; params holds the query and, for form posts, the form fields. */
	public static final class Req {
		public final String method, host, path, rawPath, query, body, contentType, authorization;
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "127.0.0.1" : h.replaceFirst(":\\d+$", "").toLowerCase();
			path = ex.getRequestURI().getPath();
			rawPath = ex.getRequestURI().getRawPath();
			query = ex.getRequestURI().getRawQuery();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			authorization = ex.getRequestHeaders().getFirst("Authorization");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(b);
			body = b.toString(StandardCharsets.UTF_8);
			parse(query);
			if (!body.isEmpty() && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) parse(body);
		}

		private void parse(String s) {
			if (s == null || s.isEmpty()) return;
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				String k = decode(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : decode(kv.substring(i + 1));
				params.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
			}
		}

		/** First value of a parameter, or null. */
		public String p(String k) {
			List<String> v = params.get(k);
			return v == null ? null : v.get(0);
		}

		public List<String> all(String k) {
			return params.getOrDefault(k, Collections.<String>emptyList());
		}

		@Override
		public String toString() {
			return method + " " + host + rawPath + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static final class Resp {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Resp text(int status, String type, String body) {
			return new Resp(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Resp header(String k, String v) {
			headers.put(k, Collections.singletonList(v));
			return this;
		}
	}
}
