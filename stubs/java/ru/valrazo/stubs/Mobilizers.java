/*
 * Stands in for the page-simplifying services the app's mobilizers call and for Facebook's share
 * count: Google's gwt proxy (http://google.com/gwt/x?u=..., paged, single-quoted links through the
 * proxy), Instapaper's mobile view (http://www.instapaper.com/m?u=...), Readability's queue
 * (POST https://www.readability.com/articles/queue, form url=...) and FQL link_stat
 * (https://api.facebook.com/method/fql.query?query=select share_count from link_stat where url="...").
 * Each simplifies the page served by Pages (the <article> of its markup, scripts removed); a page that
 * is not served gives 404.
 */
package ru.valrazo.stubs;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.valrazo.stubs.StandIns.Req;
import ru.valrazo.stubs.StandIns.Resp;

final class Mobilizers {
	private static final int GWT_PAGE = 1200;
	private static final Pattern LINK = Pattern.compile("(href|src)=\"([^\"]*)\"");

	private Mobilizers() {
	}

	static Resp handle(Store s, Req r) {
		String key = r.host + r.path;
		if (key.equals("api.facebook.com/method/fql.query")) return shareCount(s, r.p("query"));
		String url = r.p(key.equals("www.readability.com/articles/queue") ? "url" : "u");
		String page = url == null ? null : Pages.page(s, url);
		String[] a = page == null ? null : simplify(page);
		if (key.equals("google.com/gwt/x") && a != null) return gwt(url, a, r.p("p") == null ? 1 : Integer.parseInt(r.p("p")));
		if (key.equals("www.instapaper.com/m") && a != null)
			return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + a[0] + "</title></head><body><header><a href=\"/\">Instapaper</a></header>"
					+ "<div id=\"story\"><h1>" + a[0] + "</h1>" + links(url, a[1], "\"/m?u=%s\"") + "</div>"
					+ "<footer id=\"footer\"><a href=\"/\">Instapaper</a> &middot; <a href=\"" + url + "\">Original</a></footer></body></html>");
		if (key.equals("www.readability.com/articles/queue") && r.method.equals("POST") && a != null)
			return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + a[0] + " | Readability</title></head><body>"
					+ "<header>Readability</header><section role=\"main\"><h1>" + a[0] + "</h1>" + links(url, a[1], "\"%2$s\"") + "</section>"
					+ "<section id=\"print-url\">" + url + "</section></body></html>");
		return html(404, "<html><body>Not found</body></html>");
	}

	private static Resp html(int status, String body) {
		return Resp.text(status, "text/html; charset=utf-8", body);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Title and article markup of a served page, scripts and styles removed. */
	private static String[] simplify(String page) {
		Matcher t = Pattern.compile("<title>(.*?)(?: \\|[^<]*)?</title>", Pattern.DOTALL).matcher(page);
		Matcher m = Pattern.compile("<article>(.*)</article>", Pattern.DOTALL).matcher(page);
		if (!m.find()) m = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL).matcher(page);
		String body = m.find(0) ? m.group(1) : page;
		body = body.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", "").replaceFirst("(?s)^<h1>.*?</h1>", "");
		return new String[] {t.find() ? t.group(1) : "", body};
	}

	/** Makes every double-quoted href/src absolute; hrefs then take format (%1$s: the encoded absolute url, %2$s: the absolute url). */
	private static String links(String base, String html, String format) {
		Matcher m = LINK.matcher(html);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			String abs = URI.create(base).resolve(m.group(2).replace("&amp;", "&")).toString();
			m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) + "=" + (m.group(1).equals("src") ? "\"" + abs + "\"" : String.format(format, enc(abs), abs))));
		}
		return m.appendTail(b).toString();
	}

	/** One page of the gwt view: the article cut at paragraph ends into parts of about GWT_PAGE chars. */
	private static Resp gwt(String url, String[] a, int p) {
		List<String> parts = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		for (String piece : a[1].split("(?<=</p>)")) {
			if (cur.length() > 0 && cur.length() + piece.length() > GWT_PAGE) {
				parts.add(cur.toString());
				cur.setLength(0);
			}
			cur.append(piece);
		}
		parts.add(cur.toString());
		if (p < 1 || p > parts.size()) return html(404, "<html><body>No such page</body></html>");
		String part = links(url, parts.get(p - 1), "'/gwt/x?u=%s'");
		String next = p < parts.size() ? "<a href='/gwt/x?u=" + enc(url) + "&amp;p=" + (p + 1) + "'>Next page</a> | " : "";
		return html(200, "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/><title>" + a[0] + "</title></head><body>"
				+ "<div><a href='/gwt/x?u=" + enc(url) + "&amp;z=0'>Zoom out</a></div>" + (p == 1 ? "<h1>" + a[0] + "</h1>" : "") + part
				+ "<div style='background-color:#eff3fa;padding:4px'>" + next + "<a href='" + url + "'>See original web page</a></div></body></html>");
	}

	private static Resp shareCount(Store s, String query) {
		Matcher m = query == null ? null : Pattern.compile("select\\s+share_count\\s+from\\s+link_stat\\s+where\\s+url\\s*=\\s*\"(.*)\"\\s*",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(query);
		// Only this exact share_count query on link_stat is understood here, and any other query,
		// such as one asking for like_count or total_count, gets error 601, although FQL's
		// link_stat also serves those fields.
		if (m == null || !m.matches())
			return Resp.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error_response xmlns=\"http://api.facebook.com/1.0/\">"
					+ "<error_code>601</error_code><error_msg>Parser error: unexpected query.</error_msg></error_response>");
		return Resp.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fql_query_response xmlns=\"http://api.facebook.com/1.0/\" "
				+ "list=\"true\"><link_stat><share_count>" + s.shares.getOrDefault(m.group(1), 0) + "</share_count></link_stat></fql_query_response>");
	}
}
