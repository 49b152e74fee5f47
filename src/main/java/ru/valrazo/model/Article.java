/*
 * Immutable, serializable snapshot of one article: id, text fields, publish date, read and starred
 * flags, enclosure link and kind, the cache state of content, images and podcast, and the feed's
 * preferences.
 */
package ru.valrazo.model;

import java.io.Serializable;
import java.util.Date;

public final class Article implements Serializable {
    public final long id;
    public final String link;
    public final String title;
    public final String feedTitle;
    public final String author;
    /**
     * The Date is kept by reference, so a caller that mutates it afterwards changes this article's
     * value too.
     */
    public final Date published;
    public final boolean read;
    public final boolean starred;
    public final String enclosureLink;
    public final EnclosureType enclosureType;
    public final LoadStatus contentCached;
    public final LoadStatus imagesCached;
    public final LoadStatus podcastCached;
    public final FeedPreferences feedPreferences;

    /**
     * Here link follows feedTitle, unlike the field order; the title, feedTitle, link and author
     * strings share a type, so a misordered call compiles silently.
     */
    public Article(long id, String title, String feedTitle, String link,
                   String author, Date published, boolean read, boolean starred,
                   String enclosureLink, EnclosureType enclosureType,
                   LoadStatus contentCached, LoadStatus imagesCached, LoadStatus podcastCached,
                   FeedPreferences feedPreferences) {
        this.id = id;
        this.title = title;
        this.feedTitle = feedTitle;
        this.link = link;
        this.author = author;
        this.published = published;
        this.read = read;
        this.starred = starred;
        this.enclosureLink = enclosureLink;
        this.enclosureType = enclosureType;
        this.contentCached = contentCached;
        this.imagesCached = imagesCached;
        this.podcastCached = podcastCached;
        this.feedPreferences = feedPreferences;
    }

    @Override
    public String toString() {
        // Shows only id and title, e.g. id 42 with title Hello gives "article#42; title=Hello".
        return "article#" + id + "; title=" + title;
    }
}
