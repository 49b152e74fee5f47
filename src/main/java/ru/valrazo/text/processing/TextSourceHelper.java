/*
 * Builds the HTML shown for a post from one of three sources: the stored feed file for the post,
 * an offline copy saved as post.html in the post's storage folder, or a mobilizer that loads the
 * article page by page. The two readers never throw; on failure they return a localized message as
 * HTML instead. The content builders run the text through TextProcessor.process and then either
 * wrap it in a header and footer or fill the cached page's $STYLE$ and $SCRIPT$ placeholders.
 * Mobilized loading retries each page up to three times and follows nextPageUrl until it is null.
 */
package ru.valrazo.text.processing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.melvono.common.logs.Logs;
import ru.brisarex.ExceptionTools;
import ru.brisarex.StreamTools;
import ru.brisarex.string.StringContainer;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.data.DataDescriptor;
import ru.valrazo.data.StorageTools;
import ru.valrazo.mobilizers.MobilizedContent;
import ru.valrazo.mobilizers.Mobilizer;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.Article;

public final class TextSourceHelper {

    /**
     * Any failure, from resolving the path to reading the file, yields an error page made of the
     * localized cannot-read message and the stack trace in a pre block, so callers always get
     * displayable HTML; the finally closes the stream on both paths.
     */
    public static StringContainer getRss(long postId) {
        FileInputStream fis = null;
        try {
            final String file = DataDescriptor.getCurrent().getPostFile(postId);
            fis = new FileInputStream(file);
            return StreamTools.readToContainer(fis);
        } catch (Exception ex) {
            StringContainer html = new StringContainer(100);
            html.append(ValraZo.getCtx().getString(R.string.cant_read_data));
            html.append("<br/><pre>");
            html.append(ExceptionTools.getStacktrace(ex));
            html.append("</pre>");
            return html;
        } finally {
            StreamTools.close(fis);
        }
    }

    /**
     * Unlike getRss, a failure here returns only the localized not-read-offline message with no
     * stack trace, and the exception goes to the debug log when logging is enabled.
     */
    public static StringContainer getCached(long postId) {
        FileInputStream fis = null;
        try {
            if (Logs.enabled) Logs.d("TextSourceHelper", "getCached postId=" + postId);
            final File file = new File(StorageTools.getPostSdFolder(postId), "post.html");
            fis = new FileInputStream(file);
            return StreamTools.readToContainer(fis);
        } catch (Exception ex) {
            if (Logs.enabled) Logs.d(null, "error while getCached", ex);
            final StringContainer html = new StringContainer(100);
            html.append(ValraZo.getCtx().getString(R.string.post_not_read_offline));
            return html;
        } finally {
            StreamTools.close(fis);
        }
    }

    /**
     * Processes the raw feed text first and only then prepends the header, so the header itself is
     * never run through TextProcessor; an empty string is passed where the mobilized path passes
     * the page's base URL.
     */
    public static StringContainer getRssContent(long postId, int imageLoadMode) {
        final StringContainer content = getRss(postId);

        TextProcessor.process(content, postId, imageLoadMode);

        final StringContainer result = new StringContainer(1000);

        result.append(TextProcessor.header(
                TextSettings.justify,
                TextSettings.bold,
                TextSettings.css,
                "",
                TextSettings.lineHeight
        ));

        result.append(content);
        result.append(TextProcessor.htmlFooter());

        return result;
    }

    /**
     * The cached file carries its own page structure, so instead of wrapping it in a header and
     * footer this fills placeholders in place; a missing placeholder leaves the page unchanged.
     */
    public static StringContainer getCacheContent(long postId, int imageLoadStatus) {
        final StringContainer content = getCached(postId);

        TextProcessor.process(content, postId, imageLoadStatus);

        final String theme = TextProcessor.processTheme(
                TextSettings.justify,
                TextSettings.bold,
                TextSettings.css,
                TextSettings.lineHeight
        );

        int index = content.indexOf("$STYLE$".toCharArray(), -1);
        if (index != -1) {
            // Replaces exactly the placeholder span: a match at 40 covers positions 40 to 47
            // because $STYLE$ is seven characters long.
            content.replace(index, "$STYLE$".length() + index, theme);
        }
        index = content.indexOf("$SCRIPT$".toCharArray(), -1);
        if (index != -1) {
            // The script remembers the title of the last tapped image for helper.showTitle, and
            // checkClick walks up the parent chain looking for an A element, reports the event
            // with that flag to helper.onEvent and returns true when either the helper handles it
            // or the tap was on a link.
            String script =
                "var lastTitle;\n" +
                "function _click(e) { if (e.target.tagName.toUpperCase() == 'IMG') { lastTitle = e.target.title; } }\n" +
                "function showTitle() { helper.showTitle(lastTitle); }\n" +
                " function checkClick(e, evName) {\n" +
                "        var cur = e.target;\n" +
                "        var link = false;\n" +
                "        while (cur != null) {\n" +
                "            if (cur.tagName == \"A\") {\n" +
                "                link = true;\n" +
                "                break;\n" +
                "            }\n" +
                "            cur = cur.parentNode;\n" +
                "        }\n" +
                "        return helper.onEvent(evName, link) || link;\n" +
                "}\n";
            content.replace(index, "$SCRIPT$".length() + index, script);
        }

        return content;
    }

    /**
     * Each pass asks the mobilizer for the part that follows prev, starting from null; the header
     * is added once, built from the first loaded part's baseUrl, and the footer is appended even
     * when no part loads.
     */
    public static StringContainer getMobilizedContent(long postId, Mobilizers mobilizers)
            throws IOException {
        StringContainer s = new StringContainer();

        Mobilizer m = Mobilizers.get(mobilizers);
        boolean first = true;
        Article post = ValraZo.getReadDao().getPost(postId);

        MobilizedContent prev = null;
        while (prev == null || prev.nextPageUrl != null) {
            // Up to three attempts per part: IOExceptions on attempts 0 and 1 are swallowed and
            // the call repeated, while the one on attempt 2 is rethrown to the caller.
            for (int i = 0; i < 3; i++) {
                try {
                    prev = m.loadPart(post.link, prev);
                    if (first && prev != null) {
                        s.append(TextProcessor.header(
                                TextSettings.justify,
                                TextSettings.bold,
                                TextSettings.css,
                                prev.baseUrl,
                                TextSettings.lineHeight
                        ));
                        first = false;
                    }
                    break;
                } catch (IOException ex) {
                    if (i >= 2) throw ex;
                }
            }
            // A null part ends the loop early; otherwise the while condition ends it after a part
            // whose nextPageUrl is null.
            if (prev == null) break;
            StringContainer contentPart = prev.content;
            // Mobilized parts are always processed with image load mode 0, whatever mode the other
            // builders receive.
            TextProcessor.process(contentPart, postId, 0);
            s.append(contentPart);
        }

        s.append(TextProcessor.htmlFooter());

        return s;
    }

    /**
     * Streams the mobilized article to os without running TextProcessor.process on it. The first
     * loaded part decides whether header and footer are written; if no part loads, headerFooter
     * keeps its initial true and only the footer is written.
     */
    public static void writeMobilizedCacheContent(OutputStream os, long id, Mobilizers mob) throws IOException {
        Mobilizer m = Mobilizers.get(mob);
        MobilizedContent prev = null;
        Article p = ValraZo.getReadDao().getPost(id);
        boolean first = true;
        boolean headerFooter = true;
        while (prev == null || prev.nextPageUrl != null) {
            for (int i = 0; i < 3; i++) {
                try {
                    prev = m.loadPart(p.link, prev);
                    break;
                } catch (IOException ex) {
                    if (i >= 2) throw ex;
                }
            }
            if (prev == null) break;
            if (first) {
                headerFooter = prev.headerFooter;
                if (prev.headerFooter) {
                    StreamTools.writeFromString(TextProcessor.simpleHeader(prev.baseUrl), os);
                }
                first = false;
            }
            StreamTools.write(prev.content, os);
        }

        if (headerFooter) {
            StreamTools.writeFromString(TextProcessor.htmlFooter(), os);
        }
    }


}
