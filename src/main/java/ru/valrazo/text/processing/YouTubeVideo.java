/*
 * Value holder for a video id whose equality and hash code depend only on that id, so two
 * instances with equal ids compare equal; videoId must not be null for either method.
 */
package ru.valrazo.text.processing;

public final class YouTubeVideo {
    public final String videoId;

    public YouTubeVideo(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        YouTubeVideo that = (YouTubeVideo) o;

        if (!videoId.equals(that.videoId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return videoId.hashCode();
    }
}
