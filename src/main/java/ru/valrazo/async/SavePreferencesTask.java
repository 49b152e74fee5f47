/*
 * Writes the default preferences, every account with its own preferences, and each account's feeds
 * with their per-feed settings as one XML document, then saves it to fileName. run only wraps the
 * checked exceptions of run0 in RuntimeException. run0 appends everything to the field b through
 * nested cursor callbacks, feeds inside each account, and writes the file only once the document
 * is complete. Nothing here clears b, so running one instance twice appends a second document to
 * the first.
 */
package ru.valrazo.async;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Map;

import ru.seldalin.progress.ProgressDialogTask;
import ru.brisarex.StreamTools;
import ru.valrazo.ValraZo;
import ru.valrazo.data.Queries;
import ru.valrazo.data.dao.ReadDao;
import ru.valrazo.model.FeedPreferences;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public class SavePreferencesTask extends ProgressDialogTask implements Serializable {

    /**
     * Column order matters: index 0 is the row id passed to getFeedPrefs and index 1 is the feed
     * id that gets encoded.
     */
    public static final String[] FEED_PROJECTION = new String[]{"_id", "feed_id"};

    /**
     * Holds the entire document in memory until it is written out.
     */
    protected final StringBuilder b = new StringBuilder();
    private final String fileName;

    public SavePreferencesTask(String fs) {
        fileName = fs;
    }

    // escapes characters that are not allowed inside an XML attribute value
    private static String escape(Object o){
        // & must be replaced first. Otherwise "<" would become "&lt;" and then "&amp;lt;". A null
        // argument becomes the text "null", which the restore side maps back to null.
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Emits one p element per entry, tagged with its type; values of any other type, such as
     * string sets, are silently left out. Numbers and booleans are not escaped, since their text
     * has no markup characters: an Integer 5 under "x" gives <p key="x" value="5" type="int"/>.
     */
    private static void appendPreferences(StringBuilder output, SharedPreferences prefs){
        final Map<String, ?> all = prefs.getAll();
        output.append("<preferences>\n");
        for (String s : all.keySet()){
            final Object o = all.get(s);
            if (o instanceof String){
                output.append("<p key=\"").append(escape(s)).append("\" ");
                output.append("value=\"").append(escape(o)).append("\" ");
                output.append("type=\"string\"/>\n");
            }
            else if (o instanceof Integer){
                output.append("<p key=\"").append(escape(s)).append("\" ");
                output.append("value=\"").append(o).append("\" ");
                output.append("type=\"int\"/>\n");
            }
            else if (o instanceof Long){
                output.append("<p key=\"").append(escape(s)).append("\" ");
                output.append("value=\"").append(o).append("\" ");
                output.append("type=\"long\"/>\n");
            }
            else if (o instanceof Float){
                output.append("<p key=\"").append(escape(s)).append("\" ");
                output.append("value=\"").append(o).append("\" ");
                output.append("type=\"float\"/>\n");
            }
            else if (o instanceof Boolean){
                output.append("<p key=\"").append(escape(s)).append("\" ");
                output.append("value=\"").append(o).append("\" ");
                output.append("type=\"boolean\"/>\n");
            }
        }
        output.append("</preferences>\n");
    }

    @Override
    public void run(final Activity ctx) {
        try {
            run0(ctx);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void run0(final Activity ctx) throws Exception {
        b.append("<backup>\n");
        appendPreferences(b, PreferenceManager.getDefaultSharedPreferences(ctx));
        ValraZo.getReadDao().processAllAccounts(ctx, Queries.AccountQuery.PROJECTION, new ReadDao.CursorProcessor() {
            @Override public void process(Cursor c) {
                // Indexes follow Queries.AccountQuery.PROJECTION: 1 name, 2 source, 4 type, 6
                // token, 7 userId, 8 url. Null strings become the text "null" through escape.
                b.append("<account id=\"").append(escape(c.getString(1))).append("\" source=\"").append(c.getInt(2)).append("\" refreshToken=\"").append(escape(c.getString(6))).append("\" accountType=\"").append(escape(c.getString(4))).append("\" url=\"").append(escape(c.getString(8))).append("\" userId=\"").append(escape(c.getString(7))).append("\">\n");
                // Column 0 is the account row id, which keys both the account preferences and the
                // feed query.
                final SharedPreferences ap = AccountPreferencesActivity.getAccountSharedPreferences(c.getLong(0), ctx);
                // keys, values, types
                appendPreferences(b, ap);
                ValraZo.getReadDao().processFeeds(c.getLong(0), FEED_PROJECTION, new ReadDao.CursorProcessor() {
                    @Override
                    public void process(Cursor c) {
                        final String feedId = c.getString(1);
                        // URL-safe Base64 lets any feed id sit inside an attribute, and
                        // RestorePreferencesTask decodes it with the same flag.
                        final String s = new String(Base64.encode(feedId.getBytes(), Base64.URL_SAFE));
                        b.append("<feed id=\"").append(s).append("\" ");
                        // Here c is the inner feed cursor, which shadows the account cursor.
                        final FeedPreferences p = ValraZo.getReadDao().getFeedPrefs(c.getLong(0));
                        b.append("custom=\"").append(p.custom).append("\" ");
                        b.append("loadAudio=\"").append(p.loadAudio).append("\" ");
                        b.append("loadContent=\"").append(p.loadContent).append("\" ");
                        b.append("loadImages=\"").append(p.loadImages).append("\" ");
                        b.append("loadVideo=\"").append(p.loadVideo).append("\" ");
                        b.append("mobilizer=\"").append(p.mobilizer).append("\" ");
                        b.append("openCached=\"").append(p.openCached).append("\" ");
                        b.append("openWeb=\"").append(p.openWeb).append("\" ");
                        b.append("ignore=\"").append(p.ignore).append("\" ");
                        b.append("/>\n");
                    }
                });
                b.append("</account>\n");
            }
        });
        b.append("</backup>");

        // With a null fileName the document is only left in b.
        if (fileName != null){
            final FileOutputStream to = new FileOutputStream(fileName);
            try{
                StreamTools.write(b, to);
            }
            finally{ to.close(); }
        }
    }

    @Override
    public void onPostExecute(Activity ctx) {
    }
}
