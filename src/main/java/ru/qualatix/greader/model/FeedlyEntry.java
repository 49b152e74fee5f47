/*
 * Adapts Entry to a different tag scheme, where read state comes from a separate unread flag and
 * tags are matched by suffix.
 */
package ru.qualatix.greader.model;

import java.util.Set;

public class FeedlyEntry extends Entry {
    public FeedlyEntry(String googleId, String title, String feedId, String feedTitle, long published, Long updated, String link, String via, String summary, String author, long crawl, boolean readStateLocked, Set<String> categories, int likingUsers, String enclosureLink, String enclosureType, String baseLink, boolean unread) {
        super(googleId, title, feedId, feedTitle, published, updated, link, via, summary, author, crawl, readStateLocked, categories, likingUsers, enclosureLink, enclosureType, baseLink);
        this.unread = unread;
    }

    private final boolean unread;

    @Override
    public boolean isRead() {
        return !unread;
    }

    @Override
    public boolean isStarred() {
        return containsTag("tag/global.saved");
    }

    @Override
    public boolean isReadingList() {
        return true;
    }

    /**
     * Scans every category for one ending in the given text, so "tag/global.saved" matches any
     * longer tag with that ending.
     */
    @Override
    public boolean containsTag(String tagEnd) {
        for (String category : categories) {
            if (category.endsWith(tagEnd)) {
                return true;
            }
        }
        return false;
    }
}
