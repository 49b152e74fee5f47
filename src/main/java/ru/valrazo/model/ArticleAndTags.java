/*
 * Pairs one article with a mutable set of tag names; both are stored as passed, so the set stays
 * shared with the caller.
 */
package ru.valrazo.model;

import java.util.HashSet;

public class ArticleAndTags {
    public final Article post;
    public final HashSet<String> tags;

    public ArticleAndTags(Article post, HashSet<String> tags) {
        this.post = post;
        this.tags = tags;
    }

}
