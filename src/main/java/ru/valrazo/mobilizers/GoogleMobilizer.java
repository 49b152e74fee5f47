/*
 * Loads a page through a web transcoding service and cleans the result up for display. The first
 * part requests the service with the encoded article URL, and later parts follow prev.nextPageUrl
 * as a path on the same host. Each response has its header cut up to a "Zoom out" marker and its
 * footer split off. The next-page path is taken from the footer. Link hrefs and image srcs are
 * rewritten to the target held in the "u" query parameter, and image width and height attributes
 * are dropped.
 */
package ru.valrazo.mobilizers;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.melvono.common.logs.Logs;
import ru.brisarex.DoNotRetryIoException;
import ru.brisarex.HttpTools;
import ru.brisarex.MapTools;
import ru.brisarex.RegexpTools;
import ru.brisarex.StreamTools;
import ru.brisarex.string.StringContainer;

public class GoogleMobilizer implements Mobilizer {
    /**
     * Requires exactly one character between the "<a" and "href" parts, and it matches only
     * single-quoted values.
     */
    final static Pattern hrefP = Pattern.compile("<a[^<>]href='([^']*)'");
    final static Pattern imgSrcPattern = Pattern.compile("src='([^']*)'");
    final static Pattern aHrefPattern = Pattern.compile("href='([^']*)'");
    final static Pattern imgWidthPattern = Pattern.compile("width='([^']*)'");
    final static Pattern imgHeightPattern = Pattern.compile("height='([^']*)'");

    @Override
    public MobilizedContent loadPart(String url, MobilizedContent prev) throws IOException {
        final String realUrl;
        if (prev == null) {
            // With no previous part this is the first page, so the article URL is encoded into the
            // "u" parameter.
            realUrl = "http://google.com/gwt/x?u=" + URLEncoder.encode(url);
        } else {
            // The stored next-page value is a path, so it is appended to the service host.
            realUrl = "http://google.com" + prev.nextPageUrl;
        }

        StringContainer s = loadUrl(realUrl);
        // Two header layouts are tried. If neither marker is found, the content is kept from its
        // start.
        int idx = s.indexOf("Zoom out</a></div>".toCharArray(), 0);
        if (idx == -1) {
            idx = s.indexOf("Zoom out</a><br/>------<br/>".toCharArray(), 0);
            if (idx >= 0) {
                s.delete(0, "Zoom out</a><br/>------<br/>".length() + idx);
            }
        } else {
            // Cuts through the end of the marker. For example, a marker at index 40 removes the
            // first 40 + 18 = 58 characters.
            s.delete(0, "Zoom out</a></div>".length() + idx);
        }

        final String footer;
        // Two footer layouts are tried. The footer text is kept apart for the next-page search and
        // removed from the body, and it is empty when neither marker appears.
        idx = s.indexOf("<div style='background-color:#eff3fa;padding:4px'>".toCharArray(), 0);
        if (idx != -1) {
            footer = s.substring(idx);
            s.delete(idx, s.length());
        } else {
            idx = s.indexOf("<br/>------<br/></p><p align='center'>".toCharArray(), 0);
            if (idx != -1) {
                footer = s.substring(idx);
                s.delete(idx, s.length());
            } else {
                footer = "";
            }
        }

        String nextPageUrl = null;
        // A next page exists only when the footer says "Next page", and its first matching href is
        // used.
        if (footer.contains("Next page")) {
            Matcher m = hrefP.matcher(footer);
            if (m.find()) {
                // &amp; is unescaped so the path can be appended to the host as a plain URL.
                nextPageUrl = m.group(1).replaceAll("&amp;", "&");
            }
        }

        if (Logs.enabled) {
            Logs.d("GoogleMobilizer", "found nextPageUrl=" + nextPageUrl);
        }

        final RegexpTools.StringProcessor linkP = new RegexpTools.StringProcessor() {
            @Override
            public String process(Matcher m) {
                String s = m.group(1);
                // The host is prefixed so a relative href can be parsed as a URL.
                // getQueryParameter returns the decoded "u" value, which is the original target.
                String u = Uri.parse("http://google.com" + s.replaceAll("&amp;", "&")).getQueryParameter("u");
                if (u == null) {
                    // If there is no "u" parameter, the raw href is kept unchanged, still with its
                    // &amp; escapes.
                    u = s;
                }
                return u;
            }
        };

        final RegexpTools.StringProcessor delProcessor = new RegexpTools.StringProcessor() {
            @Override
            public String process(Matcher m) {
                // Returning an empty string deletes the whole matched attribute.
                return "";
            }
        };

        RegexpTools.SpecialProcessor linkProcessor = new RegexpTools.SpecialProcessor() {
            @Override
            public String process(StringContainer b, int start, int end) {
                String s = b.substring(start, end);
                // Replaces only group 1, the href value, inside each "<a ... >" span.
                s = RegexpTools.process(s, aHrefPattern, linkP, 1).toString();
                return s;
            }
        };
        RegexpTools.SpecialProcessor imgProcessor = new RegexpTools.SpecialProcessor() {
            @Override
            public String process(StringContainer b, int start, int end) {
                String s = b.substring(start, end);
                // Height and width are removed before the src is rewritten, so the image sizes
                // itself from its real source.
                s = RegexpTools.process(s, imgHeightPattern, delProcessor).toString();
                s = RegexpTools.process(s, imgWidthPattern, delProcessor).toString();
                s = RegexpTools.process(s, imgSrcPattern, linkP, 1).toString();
                return s;
            }
        };

        RegexpTools.process(s, "<a", ">", linkProcessor);
        RegexpTools.process(s, "<img", ">", imgProcessor);

        // The result has no next page when the footer gave no link.
        return new MobilizedContent("http://google.com/gwt/x", s, nextPageUrl, true);
    }

    public StringContainer loadUrl(String url) throws IOException {
        // Sends a GET with fixed language, accept and browser-like User-Agent headers.
        HttpURLConnection get = HttpTools.get(url, null, MapTools.asMap("Accept-Language", "en-US", "Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5", "User-Agent", "Mozilla/5.0"));

        int statusCode = get.getResponseCode();
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 gets the no-retry exception type, while every other non-200 status gets a
                // plain IOException.
                throw new DoNotRetryIoException("HTTP status = " + statusCode);
            } else {
                throw new IOException("HTTP status = " + statusCode);
            }
        }

        InputStream in = get.getInputStream();
        try {
            return StreamTools.readToContainer(in);
        } finally {
            // Closes the stream in finally, even when reading fails.
            StreamTools.close(in);
        }
    }

}
