/*
 * Streams an Atom feed through SAX and collects one Entry per entry element into the public
 * entries list, also keeping the continuation text. startElement clears per-entry fields when an
 * entry opens and reads attribute data such as links, categories, the source stream id, liking
 * users and the base URL. characters fills buf, and endElement moves that text into fields and
 * builds the Entry when the entry closes. The tags list holds the open element names, so a title
 * can be assigned to the entry or to its source by looking at its parent. Namespaced attributes
 * are looked up by URI, so the parser must be namespace-aware.
 */
package ru.qualatix.greader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.brisarex.UrlTools;
import ru.qualatix.greader.model.Entry;

public final class AtomHandler extends DefaultHandler {

    /**
     * Timestamps are parsed in GMT, which the static block sets; this one formatter is static, so
     * every handler instance shares it.
     */
    private final static SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Only ever appended to: an instance keeps accumulating entries and does not reset them at
     * startDocument.
     */
    public final List<Entry> entries = new LinkedList<Entry>();
    private String googleId;
    private String title;
    private String summary;
    /**
     * Stays 0 when the entry has no published element or its text fails to parse, whereas updated
     * falls back to null.
     */
    private long published;
    private Long updated;
    private String link;
    private String via;
    private StringBuilder buf = new StringBuilder();
    private List<String> tags = new LinkedList<String>();
    private Set<String> categories;
    private String baseLink;
    private String enclosureLink;
    private String enclosureType;
    private int likingUsers;
    /**
     * feedId and feedTitle are not cleared when a new entry starts, so an entry without a source
     * element inherits the previous entry's values.
     */
    private String feedId;
    public String continuation;
    private long crawl;
    private String author;
    private String feedTitle;
    private boolean readStateLocked;
    private boolean authorUnknown;

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        tags.add(localName);
        if ("entry".equals(localName)) {
            googleId = null;
            title = null;
            published = 0L;
            updated = null;
            link = null;
            via = null;
            baseLink = null;
            enclosureLink = null;
            enclosureType = null;
            summary = null;
            author = null;
            authorUnknown = false;
            likingUsers = 0;
            // Long.parseLong throws NumberFormatException when the crawl-timestamp-msec attribute
            // is absent, which aborts the parse, so every entry must carry it.
            crawl = Long.parseLong(attributes.getValue("http://www.google.com/schemas/reader/atom/", "crawl-timestamp-msec"));
            String isReadStateLocked = attributes.getValue("http://www.google.com/schemas/reader/atom/", "is-read-state-locked");
            // A missing attribute counts as not locked.
            readStateLocked = (isReadStateLocked != null && Boolean.parseBoolean(isReadStateLocked));
            categories = new HashSet<String>();
        } else if ("author".equals(localName)) {
            if ("true".equals(attributes.getValue("http://www.google.com/schemas/reader/atom/", "unknown-author"))) {
                authorUnknown = true;
            }
        } else if ("link".equals(localName)) {
            String rel = attributes.getValue("rel");
            if ("alternate".equals(rel)) {
                // Only the first alternate link of an entry is kept; later ones are ignored.
                if (link == null) {
                    link = attributes.getValue("href");
                }
            } else if ("via".equals(rel)) {
                via = attributes.getValue("title");
            } else if ("enclosure".equals(rel)) {
                enclosureLink = attributes.getValue("href");
                enclosureType = attributes.getValue("type");
            }
        } else if ("source".equals(localName)) {
            feedId = attributes.getValue("http://www.google.com/schemas/reader/atom/", "stream-id");
        } else if ("category".equals(localName)) {
            String term = attributes.getValue("term");
            // Only user-owned categories are kept, stored in the short form that getSimpleId
            // returns.
            if (term.startsWith("user/")) {
                categories.add(getSimpleId(term));
            }
        } else if ("likingUser".equals(localName)) {
            likingUsers++;
        } else if ("content".equals(localName)) {
            // Uses the unprefixed base attribute when present, else xml:base; content and summary
            // both write baseLink, so whichever starts later wins.
            baseLink = attributes.getValue(attributes.getIndex("base") >= 0 ? "base" : "xml:base");
        } else if ("summary".equals(localName)) {
            baseLink = attributes.getValue(attributes.getIndex("base") >= 0 ? "base" : "xml:base");
        }
        // Clearing here means buf holds only the text read since the latest start tag, which for a
        // leaf element is exactly its own text.
        buf.setLength(0);
    }

    /**
     * Strips the user prefix and the user id: "user/12345/label/News" finds the slash at index 10
     * and returns "label/News". Without a second slash, indexOf gives -1 and the whole term is
     * returned, and other terms pass through unchanged.
     */
    public static String getSimpleId(String term) {
        return term.startsWith("user/") ? term.substring(term.indexOf("/", 5) + 1) : term;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        tags.remove(localName);
        if ("continuation".equals(localName)) {
            this.continuation = buf.toString();
        } else if ("entry".equals(localName)) {
            entries.add(
                    new Entry(
                            UrlTools.getLastPathSegment(googleId).toLowerCase(),
                            title,
                            feedId,
                            feedTitle,
                            published,
                            updated,
                            link,
                            via,
                            summary,
                            author,
                            crawl,
                            readStateLocked,
                            categories,
                            likingUsers,
                            enclosureLink,
                            enclosureType,
                            baseLink
                    )
            );
        } else if ("id".equals(localName)) {
            if (googleId == null) {
                googleId = buf.toString();
            }
        } else if ("title".equals(localName)) {
            // The title's own name was just removed from tags, so the last item is its parent,
            // which selects either the entry title or the feed title inside source.
            if ("entry".equals(tags.get(tags.size() - 1))) {
                title = buf.toString();
            } else if ("source".equals(tags.get(tags.size() - 1))) {
                feedTitle = buf.toString();
            }
        } else if ("published".equals(localName)) {
            try {
                published = fmt.parse(buf.toString()).getTime();
            } catch (ParseException e) {
                published = 0;
            }
        } else if ("updated".equals(localName)) {
            try {
                updated = fmt.parse(buf.toString()).getTime();
            } catch (ParseException e) {
                updated = null;
            }
        } else if ("summary".equals(localName)) {
            // summary and content both write summary; the one that closes last wins.
            summary = buf.toString();
        } else if ("content".equals(localName)) {
            summary = buf.toString();
        } else if ("name".equals(localName)) {
            // Author names flagged as unknown are skipped, leaving author null.
            if (!authorUnknown) {
                author = buf.toString();
            }
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        buf.append(chars, start, length);
    }

}
