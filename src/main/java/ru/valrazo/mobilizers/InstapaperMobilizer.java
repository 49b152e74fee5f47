/*
 * Loads a reader-view version of a page from a text-extraction service and trims it down to the
 * story. The body is cut to start at the story div and end before the last ad image and the last
 * footer. Link hrefs are rewritten to the value of their "u" parameter when present. The result
 * always carries a null next page. Fetches go through loadUrl, which logs start and finish and
 * spaces requests by about a second using a static timestamp.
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
import ru.brisarex.RegexpTools;
import ru.brisarex.StreamTools;
import ru.brisarex.string.StringContainer;

public class InstapaperMobilizer implements Mobilizer {
    final static Pattern aHrefPattern = Pattern.compile("href=\"([^\"]*)\"");

    /**
     * Holds the time of the last request, shared by all instances so spacing applies across them.
     */
    private static volatile long lastInstapaperFetch = 0;

    @Override
    public MobilizedContent loadPart(String url, MobilizedContent prev) throws IOException {
        final String realUrl;
        if (prev == null) {
            realUrl = "http://www.instapaper.com/m?u=" + URLEncoder.encode(url);
        } else {
            realUrl = "http://google.com" + prev.nextPageUrl;
        }

        System.out.println(realUrl);

        StringContainer content = loadUrl(realUrl);

        System.out.println(content);
        System.out.println("----end----");

        int start = content.indexOf("<div id=\"story\"".toCharArray(), 0);
        // If there is no story div, the content is kept from its start.
        if (start != -1) {
            content.delete(0, start);
        }

        // A start index of Integer.MAX_VALUE searches backward from the end, so the cut falls at
        // the last occurrence.
        int adRiverEnd = content.lastIndexOf("<img src=\"http://ad.adriver.ru".toCharArray(), Integer.MAX_VALUE);
        if (adRiverEnd != -1) {
            content.delete(adRiverEnd, content.length());
        }

        final int end = content.lastIndexOf("<footer id=\"footer\"".toCharArray(), Integer.MAX_VALUE);
        if (end != -1) {
            content.delete(end, content.length());
        }

        final RegexpTools.StringProcessor linkP = new RegexpTools.StringProcessor() {
            @Override
            public String process(Matcher m) {
                String s = m.group(1);
                String u = null;
                try {
                    // Parse failures are ignored, so a malformed href stays as it was.
                    u = Uri.parse(s).getQueryParameter("u");
                } catch (Exception e) {
                }
                if (u == null) {
                    u = s;
                }
                return u;
            }
        };

        RegexpTools.SpecialProcessor linkProcessor = new RegexpTools.SpecialProcessor() {
            @Override
            public String process(StringContainer b, int start, int end) {
                String s = b.substring(start, end);
                s = RegexpTools.process(s, aHrefPattern, linkP, 1).toString();
                return s;
            }
        };

        RegexpTools.process(content, "<a", ">", linkProcessor);

        return new MobilizedContent("http://www.instapaper.com/m", content, null, true);
    }

    public StringContainer loadUrl(String url) throws IOException {
        Logs.d("Instapaper", "started " + url);
        try {
            return loadUrl0(url);
        } finally {
            // Logs the finish even when the request throws.
            Logs.d("Instapaper", "finished " + url);
        }
    }

    private StringContainer loadUrl0(String url) throws IOException {
        long now = System.currentTimeMillis();
        // Waits out the rest of the second. For example, a last fetch at t=1000 and now=1300 gives
        // a 700 ms sleep.
        if (now - lastInstapaperFetch < 1000) {
            HttpTools.sleep(1000 - (now - lastInstapaperFetch));
        }
        // The time is taken after any sleep, so the next call is spaced from when this request
        // actually starts.
        lastInstapaperFetch = System.currentTimeMillis();
        HttpURLConnection get = HttpTools.get(url, null, null);

        int statusCode = get.getResponseCode();
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // The URL is put in the message so failures can be traced to the page.
                throw new DoNotRetryIoException("HTTP status = " + statusCode + "; url=" + url);
            } else {
                throw new IOException("HTTP status = " + statusCode + "; url=" + url);
            }
        }

        InputStream in = get.getInputStream();
        try {
            return StreamTools.readToContainer(in);
        } finally {
            StreamTools.close(in);
        }
    }
}
