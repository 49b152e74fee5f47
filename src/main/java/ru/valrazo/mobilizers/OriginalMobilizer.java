/*
 * Fetches the page itself with a mobile User-Agent and decodes it in the charset named in the
 * Content-Type header, falling back to UTF-8. It then inserts a base tag and a UTF-8 content-type
 * meta right after the opening head tag. The base tag makes relative links resolve against the
 * source URL, and the meta matches the now-decoded text. The part never has a next page, and its
 * header/footer flag is false.
 */
package ru.valrazo.mobilizers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brisarex.DoNotRetryIoException;
import ru.brisarex.HttpTools;
import ru.brisarex.StreamTools;
import ru.brisarex.string.StringContainer;

public class OriginalMobilizer implements Mobilizer {
    /**
     * Needs a semicolon followed by "charset=". For "text/html; charset=windows-1251", group 2 is
     * "windows-1251", while plain "text/html" does not match.
     */
    private final static Pattern contentTypePattern = Pattern.compile("^\\s*([^;])*;\\s*charset=(.*)$");

    @Override
    public MobilizedContent loadPart(String url, MobilizedContent prev) throws IOException {
        StringContainer content = loadUrl(url);
        return new MobilizedContent(url, content, null, false);
    }

    public StringContainer loadUrl(String url) throws IOException {
        HttpURLConnection get = HttpTools.get(url, null, Collections.singletonMap("User-Agent", "Mozilla/5.0 (Linux; U; Android 1.0; en-us; dream) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2"));

        int statusCode = get.getResponseCode();
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new DoNotRetryIoException("HTTP status = " + statusCode);
            } else {
                throw new IOException("HTTP status = " + statusCode);
            }
        }

        InputStream in = get.getInputStream();
        try {
            String encoding = "UTF-8";
            String contentType = get.getHeaderField("Content-Type");
            if (contentType != null) {
                Matcher m = contentTypePattern.matcher(contentType);
                if (m.matches()) {
                    encoding = m.group(2);
                }
            }

            StringContainer s = StreamTools.readToContainer(in, encoding);

            // Only the all-lowercase and all-uppercase spellings are searched, so a page with a
            // mixed-case head tag gets no insertion.
            int idx = s.indexOf("<head".toCharArray(), 0);
            if (idx == -1) {
                idx = s.indexOf("<HEAD".toCharArray(), 0);
            }

            if (idx != -1) {
                int endIdx = s.indexOf(">".toCharArray(), idx + 1);
                if (endIdx != -1) {
                    // Inserts after the first ">" following the tag, which puts the new elements
                    // at the start of head.
                    s.insert(endIdx+1, "<base href=\"" + url + "\"/>" +
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
                }
            }

            return s;
        } finally {
            StreamTools.close(in);
        }
    }
}
