/*
 * Names the two views a two-pane layout switches between: feeds and posts.
 */
package ru.valrazo.ui.twopane;

public enum PaneMode {
    FEEDS, POSTS;
}
