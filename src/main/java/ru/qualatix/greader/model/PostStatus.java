/*
 * Describes a status change as a tag to add and an optional tag to remove, with shared constants
 * for read and starred.
 */
package ru.qualatix.greader.model;

import java.io.Serializable;

public final class PostStatus implements Serializable {
    public static final PostStatus READ = new PostStatus("state/com.google/read", "state/com.google/kept-unread");
    public static final PostStatus STARRED = new PostStatus("state/com.google/starred", null);

    public final String addStatusGoogleTag;
    public final String removeStatusGoogleTag;

    /**
     * Chooses by the add tag only. newInstance("state/com.google/starred", "x") returns STARRED,
     * whose remove tag is null, and "x" is dropped.
     */
    public static PostStatus newInstance(String addStatusGoogleTag, String removeStatusGoogleTag) {
        return READ.addStatusGoogleTag.equals(addStatusGoogleTag) ? READ :
                (STARRED.addStatusGoogleTag.equals(addStatusGoogleTag) ? STARRED :
                        new PostStatus(addStatusGoogleTag, removeStatusGoogleTag));
    }

    public PostStatus(String addStatusGoogleTag, String removeStatusGoogleTag) {
        this.addStatusGoogleTag = addStatusGoogleTag;
        this.removeStatusGoogleTag = removeStatusGoogleTag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostStatus that = (PostStatus) o;

        if (!addStatusGoogleTag.equals(that.addStatusGoogleTag)) return false;
        // Compares remove tags in a way that handles null, so STARRED equals another instance that
        // also has a null remove tag.
        if (removeStatusGoogleTag != null ? !removeStatusGoogleTag.equals(that.removeStatusGoogleTag) : that.removeStatusGoogleTag != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = addStatusGoogleTag.hashCode();
        result = 31 * result + (removeStatusGoogleTag != null ? removeStatusGoogleTag.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return addStatusGoogleTag;
    }
}
