/*
 * Restores app state from an XML backup file in the format that SavePreferencesTask writes. run
 * parses the whole file into a DOM and walks the direct children of the root element. A
 * preferences element goes into the default shared preferences. Each account element is inserted
 * or looked up in the database, its nested preferences go to that account's own preferences, and
 * each nested feed is registered with its per-feed settings. The notFound flag is the only state
 * that run hands to onPostExecute, which uses it to choose between an error toast and reloading
 * settings.
 */
package ru.valrazo.async;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.melvono.common.logs.Logs;
import ru.seldalin.progress.ProgressDialogTask;
import ru.qualatix.greader.model.Feed;
import ru.valrazo.Init;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.AccountType;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public final class RestorePreferencesTask extends ProgressDialogTask implements Serializable {

    /**
     * Set only when the backup file cannot be opened, and read by onPostExecute. volatile makes
     * the write visible if run and onPostExecute execute on different threads.
     */
    private volatile boolean notFound = false;
    private final String fileName;

    public RestorePreferencesTask(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Copies every child p element into the editor, converting value according to type; other tags
     * and unknown types are ignored, and keys absent from the backup are left as they are.
     * Example: <p key="x" value="5" type="int"/> becomes putInt("x", 5).
     */
    private void restorePreferences(SharedPreferences sp, Element prefs){
        final NodeList ps = prefs.getChildNodes();
        final SharedPreferences.Editor edit = sp.edit();
        for (int i = 0 ; i < ps.getLength() ; i++){
            final Node n = ps.item(i);
            if (n instanceof Element){
                final Element p = (Element)n;
                if (p.getTagName().equalsIgnoreCase("p")){
                    final String value = p.getAttribute("value");
                    final String key = p.getAttribute("key");
                    final String type = p.getAttribute("type");
                    // Skipping this key keeps the value already stored by the installed app
                    // instead of the one from the backup.
                    if ("last_version_code".equals(key)){
                        continue;
                    }
                    if ("boolean".equals(type)){
                        edit.putBoolean(key, Boolean.parseBoolean(value));
                    }
                    else if ("string".equals(type)){
                        edit.putString(key, value);
                    }
                    else if ("int".equals(type)){
                        // A malformed number throws NumberFormatException out of run, where it is
                        // wrapped in RuntimeException, and commit is never reached, so none of
                        // this block's edits are saved.
                        edit.putInt(key, Integer.parseInt(value));
                    }
                    else if ("float".equals(type)){
                        edit.putFloat(key, Float.parseFloat(value));
                    }
                    else if ("long".equals(type)){
                        edit.putLong(key, Long.parseLong(value));
                    }
                }
            }
        }
        // All puts are applied in one synchronous commit, so a preferences block is stored either
        // whole or not at all.
        edit.commit();
    }

    @Override
    public void run(Activity ctx) {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // the backup file never contains a DOCTYPE, so entity declarations are refused
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException ignored) {
            // the parser does not support this feature
        }
        dbf.setExpandEntityReferences(false);
        try {
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final FileInputStream in = new FileInputStream(fileName);
            final Document doc;
            try {
                doc = db.parse(in);
            } finally {
                // Closed in finally, so the stream is released even when parsing throws.
                in.close();
            }
            // Only direct children of the root are examined, and e is reused to hold each child in
            // turn.
            Element e = doc.getDocumentElement();
            final NodeList childNodes = e.getChildNodes();
            for (int i = 0 ; i < childNodes.getLength() ; i++){
                final Node n = childNodes.item(i);
                if (n instanceof Element){
                    e = (Element) n;
                    if (e.getTagName().equalsIgnoreCase("preferences")){
                        if (Logs.enabled){
                            Logs.d("Restore", "Found preferences");
                        }
                        restorePreferences(PreferenceManager.getDefaultSharedPreferences(ctx), e);
                    }
                    else if (e.getTagName().equalsIgnoreCase("account")){
                        final String accountName = e.getAttribute("id");
                        // A missing source attribute yields "" and makes parseInt throw; source 0
                        // becomes true for the boolean argument below.
                        final int source = Integer.parseInt(e.getAttribute("source"));
                        String refreshToken = e.getAttribute("refreshToken");
                        // The save side writes a null token as the text "null", so both that and
                        // an absent attribute map back to null.
                        if ("".equals(refreshToken) || "null".equals(refreshToken)) refreshToken = null;
                        String accountType = e.getAttribute("accountType");
                        AccountType type;
                        // getAttribute returns "" for an absent attribute, so older backups
                        // default to GOOGLE, while an unknown name makes valueOf throw
                        // IllegalArgumentException.
                        if ("".equals(accountType))
                            type = AccountType.GOOGLE;
                        else
                            type = AccountType.valueOf(accountType);
                        String url = e.getAttribute("url");
                        if (url != null && url.length() == 0 || "null".equals(url)) url = null;
                        String userId = e.getAttribute("userId");
                        if ("".equals(userId) || "null".equals(userId)) userId = null;
                        // The backup stores no row id, so the id returned here is what links this
                        // account's preferences and feeds in the current database.
                        final long accountId = ValraZo.getWriteDao()
                                .insertOrFindAccount(accountName, "generate", type, source == 0, userId, refreshToken, url);

                        if (Logs.enabled){
                            Logs.d("Restore", "Found account " + accountName);
                        }

                        final NodeList nodes = e.getChildNodes();
                        for (int j = 0 ; j < nodes.getLength() ; j++){
                            final Node node = nodes.item(j);
                            if (node instanceof Element){
                                final Element el = (Element)node;
                                if (el.getTagName().equalsIgnoreCase("preferences")){
                                    final SharedPreferences sp = AccountPreferencesActivity.getAccountSharedPreferences(accountId, ctx);
                                    restorePreferences(sp, el);
                                }
                                else if (el.getTagName().equalsIgnoreCase("feed")){
                                    // Feed ids are stored as URL-safe Base64 so any characters
                                    // survive inside an attribute; the bytes are turned back into
                                    // text with the platform default charset, matching getBytes()
                                    // on the save side.
                                    final String feedId = new String(Base64.decode(el.getAttribute("id"), Base64.URL_SAFE));

                                    if (Logs.enabled){
                                        Logs.d("Restore", "Found feed " + feedId);
                                    }

                                    final boolean custom = Boolean.parseBoolean(el.getAttribute("custom"));
                                    final boolean loadAudio = Boolean.parseBoolean(el.getAttribute("loadAudio"));
                                    final boolean loadVideo = Boolean.parseBoolean(el.getAttribute("loadVideo"));
                                    final boolean loadContent = Boolean.parseBoolean(el.getAttribute("loadContent"));
                                    final boolean loadImages = Boolean.parseBoolean(el.getAttribute("loadImages"));
                                    // The attribute must name an existing Mobilizers constant, or
                                    // valueOf throws and the restore stops.
                                    final Mobilizers mobilizer = Mobilizers.valueOf(el.getAttribute("mobilizer"));
                                    final boolean openCached = Boolean.parseBoolean(el.getAttribute("openCached"));
                                    final boolean openWeb = Boolean.parseBoolean(el.getAttribute("openWeb"));
                                    final boolean ignore = Boolean.parseBoolean(el.getAttribute("ignore"));
                                    // The feed is created with placeholder title "restored" and
                                    // zero values; saveFeedPrefs is then keyed by f.id as it
                                    // stands after updateFeed.
                                    final Feed f = new Feed(0L, feedId, "restored", 0L);
                                    ValraZo.getNewSyncDao().updateFeed(accountId, f, 0, false);
                                    ValraZo.getWriteDao().saveFeedPrefs(f.id, custom, openWeb, openCached, loadContent, loadImages, loadAudio, loadVideo, mobilizer, ignore);
                                }
                            }
                        }
                    }

                }
            }
            // Reached only when the whole document has been processed without an exception.
            Init.initFull();
        }
        catch (FileNotFoundException e) {
            // Only opening the file raises this, so a missing file is reported to the user instead
            // of crashing; any other failure is rethrown wrapped.
            notFound = true;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onPostExecute(Activity ctx) {
        if (notFound){
            Toast.makeText(ctx, R.string.restore_not_found, Toast.LENGTH_LONG).show();
        }
        else{
            // Settings are reloaded and accountAddIntent is broadcast so receivers notice the
            // restored accounts.
            ValraZo.initSettings();
            ctx.sendBroadcast(Intents.accountAddIntent);
        }
    }
}
