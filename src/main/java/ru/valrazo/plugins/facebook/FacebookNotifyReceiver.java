/*
 * Fetches a link's share count from the Facebook FQL endpoint and reports it as a short label.
 * onReceive reads the "link" extra and runs getShareCount on a background task. onPostExecute then
 * sends a COMPLETED broadcast with the postId, the formatted count, the package name and the id
 * "facebook". getShareCount parses the XML reply with the shared factory and getText, and any
 * failure yields null and no broadcast.
 */
package ru.valrazo.plugins.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import ru.valrazo.ValraZo;

public final class FacebookNotifyReceiver extends BroadcastReceiver {
    /**
     * Every call shares this factory, and getShareCount makes a fresh DocumentBuilder from it each
     * time.
     */
    private static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    /**
     * Keeps one decimal digit; formatCount uses it for the k and m labels.
     */
    public static final DecimalFormat fmt = new DecimalFormat("0.0");

    static {
        // refuse DOCTYPE declarations so remote responses cannot pull in external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {}
    }

    public void onReceive(final Context context, final Intent intent) {
        final String link = intent.getStringExtra("link");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return getShareCount(link);
            }

            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                // A null count means the request or the parse failed, so nothing is broadcast.
                if (count != null) {
                    final Intent not = new Intent("ru.valrazo.plugins.COMPLETED");
                    not.putExtra("postId", intent.getLongExtra("postId", 0));
                    not.putExtra("text", formatCount(count, 0));
                    not.putExtra("pkg", ValraZo.getCtx().getPackageName());
                    not.putExtra("id", "facebook");
                    context.sendBroadcast(not);
                }
            }
        }.execute();
    }

    /**
     * Picks the unit by size: above 100000 it gives millions (1500000 gives "1.5m"), above 100
     * thousands (2345 gives "2.3k"), otherwise the plain number (42 gives "42").
     */
    private static String formatCount(int n, int iteration) {
        String s;
        if (n > 100000) {
            double d = ((double) n) / 1000000;
            s = (fmt.format(d) + "m");
        } else {
            if (n > 100) {
                double d = ((double) n) / 1000;
                s = (fmt.format(d) + "k");
            } else {
                s = n + "";
            }
        }
        return s;
    }

    /**
     * Gets the facebook share count of a link.
     *
     * @return number of shares and null if any error occurs
     */
    public static Integer getShareCount(String link) {
        try {
            // The link is placed inside the double quotes of the where clause, then the whole
            // query is URL-encoded for the query string.
            String query = URLEncoder.encode("select share_count from link_stat where url=\"" + link + "\"");
            InputStream in = new URL("https://api.facebook.com/method/fql.query?query=" + query).openStream();
            try {
                DocumentBuilder b = dbf.newDocumentBuilder();
                Document d = b.parse(in);
                NodeList counts = d.getElementsByTagName("share_count");
                // The reply must hold exactly one share_count element; zero or several give null.
                if (counts.getLength() != 1)
                    return null;
                Element item = (Element) counts.item(0);
                // If the element has no text child, getText returns null and parseInt throws,
                // which the catch below turns into a null result.
                return Integer.parseInt(getText(item));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the data of the first Text child only, or null when there is none, so a value split
     * over several text nodes yields just its first part.
     */
    public static String getText(Element e) {
        final NodeList list = e.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            final Node n = list.item(i);
            if (n instanceof Text) {
                final Text t = (Text) n;
                return t.getData();
            }
        }
        return null;
    }
}
