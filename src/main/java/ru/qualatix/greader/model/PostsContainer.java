/*
 * Accumulates new entry ids and the highest crawl value seen while storing posts.
 */
package ru.qualatix.greader.model;

import java.util.HashSet;
import java.util.Set;

public final class PostsContainer {
    private final Set<Long> newIds;
    private long maxCrawl;

    public PostsContainer() {
        newIds = new HashSet<Long>();
        maxCrawl = 0;
    }

    public long getMaxCrawl() {
        return maxCrawl;
    }

    /**
     * Starts from 0, so the result is never negative. Calls with 5 and then 3 leave 5.
     */
    public void updateMaxCrawl(long crawl) {
        maxCrawl = Math.max(maxCrawl, crawl);
    }

    public Set<Long> getNewIds() {
        return newIds;
    }
}
