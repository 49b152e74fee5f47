/*
 * Stands in for the web sites the feed items link to: article pages, images and enclosures on
 * 127.0.0.1 (HTTP and HTTPS), as listed by the data file's "file" lines. A page is built from the
 * item that links to it (with a head, charset=utf-8 and some site clutter); an image is a PNG/JPEG/GIF
 * of the listed size; any other file has the listed byte count. Anything not listed answers 404.
 */
package ru.valrazo.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

import ru.valrazo.stubs.StandIns.Req;
import ru.valrazo.stubs.StandIns.Resp;
import ru.valrazo.stubs.Store.FileRes;
import ru.valrazo.stubs.Store.Item;

final class Pages {
	private Pages() {
	}

	static Resp handle(Store s, Req r) throws IOException {
		FileRes f = s.files.get(r.path);
		if (f == null || !(r.method.equals("GET") || r.method.equals("HEAD"))) return notFound();
		if (f.type.startsWith("text/html")) {
			String page = page(s, "http://127.0.0.1" + r.path);
			return page == null ? notFound() : Resp.text(200, "text/html; charset=utf-8", page);
		}
		if (f.type.startsWith("image/")) {
			String[] wh = f.spec.split("x");
			BufferedImage img = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(f.path.hashCode() & 0xffffff));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setColor(Color.WHITE);
			g.drawLine(0, 0, img.getWidth(), img.getHeight());
			g.dispose();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, f.type.substring(6), b);
			return new Resp(200, f.type, b.toByteArray());
		}
		byte[] b = new byte[Integer.parseInt(f.spec)];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + 7);
		return new Resp(200, f.type, b);
	}

	private static Resp notFound() {
		return Resp.text(404, "text/html; charset=utf-8", "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The served page at url (a listed text/html file on 127.0.0.1 that an item links to), or null. */
	static String page(Store s, String url) {
		if (!Store.local(url)) return null;
		String path = URI.create(url).getPath();
		FileRes f = s.files.get(path);
		Item it = f == null || !f.type.startsWith("text/html") ? null : s.itemByPath(path);
		if (it == null) return null;
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(it.title) + " | " + esc(it.feed.title) + "</title>"
				+ "<script>var pageViews = 0; function track() { pageViews++; }</script><style>body { font-family: serif; }</style></head>\n"
				+ "<body onload=\"track()\"><nav><a href=\"/\">Home</a> | <a href=\"" + esc(it.feed.htmlUrl) + "\">" + esc(it.feed.title) + "</a></nav>\n"
				+ "<article><h1>" + esc(it.title) + "</h1>" + (it.author.isEmpty() ? "" : "<p class=\"byline\">By " + esc(it.author) + "</p>")
				+ it.html + "</article>\n<aside><h2>Most read</h2><a href=\"/\">Nothing else today</a></aside>\n"
				+ "<footer>&copy; " + esc(it.feed.title) + "</footer></body></html>\n";
	}
}
