/*
 * Sends one edit-tag POST that changes a tag on a whole batch of posts and ignores the reply body.
 */
package ru.qualatix.greader.methods;

import java.util.List;

import ru.brisarex.KeyValue;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;
import ru.qualatix.greader.model.EntryId;

/**
 * Adds and/or removes one tag (simple form, may be null) on the posts.
 */
public final class EditTag implements NetworkRunnable<Void> {
    private final List<EntryId> posts;
    private final String add, remove;

    public EditTag(List<EntryId> posts, String add, String remove) {
        this.posts = posts;
        this.add = add;
        this.remove = remove;
    }

    @Override
    public Void execute(GoogleReader r) throws Exception {
        // Calls.params drops a null add or remove, so with both null only async and the items are
        // sent.
        List<KeyValue<String, String>> params = Calls.params("a", add == null ? null : Calls.wire(add),
                "r", remove == null ? null : Calls.wire(remove), "async", "true");
        // Each post adds one i pair and one s pair in turn, so item and feed ids stay paired by
        // position. An empty list sends no items.
        for (EntryId post : posts) {
            params.add(new KeyValue<String, String>("i", Calls.ITEM_PREFIX + post.googleId));
            params.add(new KeyValue<String, String>("s", post.feedId));
        }
        Calls.post(r, "/reader/api/0/edit-tag", params, null);
        return null;
    }
}
