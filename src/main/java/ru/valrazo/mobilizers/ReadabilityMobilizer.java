/*
 * Posts the article URL to a reading service as a form and keeps only the text between the opening
 * tag of the main section and the print-url section. If either marker is missing, an IOException
 * naming the URL is thrown. The result has no next page, and its header/footer flag is true.
 */
package ru.valrazo.mobilizers;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ru.brisarex.StreamTools;
import ru.brisarex.string.StringContainer;

public class ReadabilityMobilizer implements Mobilizer {
    private static volatile long lastFetchTime = 0;

    @Override
    public MobilizedContent loadPart(String url, MobilizedContent prev) throws IOException {
        StringContainer page = getMobilizedContent(url);
        int start = page.indexOf("<section role=\"main\">".toCharArray(), 0);
        StringContainer article = new StringContainer();
        if (start == -1) throw new IOException("Can't load article with Readability Mobilizer " + url);
        // The end marker is searched only from the start marker onward.
        int end = page.indexOf("<section id=\"print-url\">".toCharArray(), start);
        if (end == -1) throw new IOException("Can't load article with Readability Mobilizer " + url);
        // Skips the 21-character opening tag. For example, a tag at index 100 keeps the text from
        // index 121 up to the end marker.
        article.append(page.substring(start + "<section role=\"main\">".length(), end));
        return new MobilizedContent("https://www.readability.com/articles/queue", article, null, true);
    }

    /**
     * Sends the form fields as a URL-encoded POST with a new client for each call, reads the
     * whole response body and shuts the client down.
     */
    private StringContainer getMobilizedContent(String url) throws IOException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token",""));
        params.add(new BasicNameValuePair("extensionType","bookmarklet"));
        params.add(new BasicNameValuePair("extensionVersion","1"));
        params.add(new BasicNameValuePair("fromEmbed","0"));
        params.add(new BasicNameValuePair("legacyBookmarklet","0"));
        // This field carries the article address, and the others are fixed form values sent with
        // every request.
        params.add(new BasicNameValuePair("url",url));
        params.add(new BasicNameValuePair("doc",""));
        params.add(new BasicNameValuePair("charset","UTF-8"));
        params.add(new BasicNameValuePair("read","1"));
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost req = new HttpPost("https://www.readability.com/articles/queue");
        // The form is encoded as UTF-8, so non-ASCII characters in the URL are sent intact.
        req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        try {
            HttpResponse response = client.execute(req);
            return StreamTools.readToContainer(response.getEntity().getContent());
        } finally {
            // Runs only after the body has been read in full, so shutting down the client does not
            // cut the stream short.
            client.getConnectionManager().shutdown();
        }
    }
}
