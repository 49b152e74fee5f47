/*
 * Immutable, serializable per-feed settings: whether custom values apply, how to open articles,
 * which content, images and media to load, the mobilizer, and whether the feed is ignored.
 */
package ru.valrazo.model;

import java.io.Serializable;

import ru.valrazo.mobilizers.Mobilizers;

public final class FeedPreferences implements Serializable {
    public final boolean custom;
    public final boolean openWeb;
    public final boolean openCached;
    public final boolean loadContent;
    public final boolean loadImages;
    public final Mobilizers mobilizer;
    public final boolean loadAudio;
    public final boolean loadVideo;
    public final boolean ignore;

    /**
     * Here loadAudio precedes loadVideo, the reverse of AccountPreferences, and the mobilizer sits
     * second to last; since seven of the nine parameters are booleans, a swap compiles without
     * error.
     */
    public FeedPreferences(boolean custom, boolean openWeb, boolean openCached, boolean loadContent, boolean loadImages,
                           boolean loadAudio, boolean loadVideo, Mobilizers mobilizers, boolean ignore) {
        this.custom = custom;
        this.openWeb = openWeb;
        this.openCached = openCached;
        this.loadContent = loadContent;
        this.loadImages = loadImages;
        this.loadAudio = loadAudio;
        this.loadVideo = loadVideo;
        this.mobilizer = mobilizers;
        this.ignore = ignore;
    }
}
