/*
 * Represents one feed entry and its tag set, and answers read, starred and label questions by
 * checking for fixed tag strings in categories. FeedlyEntry overrides those checks to match tag
 * suffixes instead.
 */
package ru.qualatix.greader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Entry implements Serializable {

    public final String googleId;
    public final String title;
    public final String feedId;
    public final String feedTitle;
    public final long published;
    public final Long updated;
    public final String link;
    public final String via;
    public final String summary;
    public final String author;
    public final long crawl;
    public final boolean readStateLocked;
    public final Set<String> categories;
    public final int likingUsers;
    public final String enclosureLink;
    public final String enclosureType;
    public final String baseLink;

    public Entry(String googleId, String title, String feedId, String feedTitle, long published, Long updated, String link, String via, String summary, String author, long crawl, boolean readStateLocked, Set<String> categories, int likingUsers, String enclosureLink, String enclosureType, String baseLink) {
        this.readStateLocked = readStateLocked;
        this.baseLink = baseLink;
        this.googleId = googleId;
        this.title = title;
        this.feedId = feedId;
        this.feedTitle = feedTitle;
        this.published = published;
        this.updated = updated;
        this.link = link;
        this.via = via;
        this.summary = summary;
        this.author = author;
        this.crawl = crawl;
        this.categories = categories;
        this.likingUsers = likingUsers;
        this.enclosureLink = enclosureLink;
        this.enclosureType = enclosureType;
    }

    public boolean isRead() {
        // && binds tighter than ||, so a locked read state always counts as read. Otherwise the
        // entry is read only when it has the read tag and lacks the kept-unread tag.
        return readStateLocked ||
                containsTag("state/com.google/read") && !containsTag("state/com.google/kept-unread");
    }

    public boolean isStarred() {
        return containsTag("state/com.google/starred");
    }

    public boolean isReadingList() {
        return containsTag("state/com.google/reading-list");
    }

    /**
     * Keeps categories that start with "label/", in set iteration order. Categories must be
     * non-null here.
     */
    public List<String> getUserLabels() {
        final List<String> labels = new ArrayList<String>(categories.size());
        for (String category : categories) {
            if(category.startsWith("label/")) {
                labels.add(category);
            }
        }
        return labels;
    }

    /**
     * An exact match on the whole tag string, unlike the suffix match in FeedlyEntry.
     */
    public boolean containsTag(String tagEnd) {
        return categories.contains(tagEnd);
    }

    @Override
    public String toString() {
        return "E#" + googleId + ", crawl=" + crawl;
    }
}
