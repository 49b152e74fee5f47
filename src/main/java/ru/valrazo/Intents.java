/*
 * Broadcast intents the app's components use to signal changes. The fixed ones are single shared
 * instances, so an extra put on one would reach every later sender. The two factories build a new
 * intent on each call, carrying its extras.
 */
package ru.valrazo;

import android.content.Intent;

import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.model.StreamType;

public final class Intents {

    public static Intent filterChangeIntent = new Intent("ru.valrazo.beta.prefix.FilterChange");
    public static Intent calcEndIntent = new Intent("ru.valrazo.beta.prefix.CalcEnd");
    public static final Intent postListChangeIntent = new Intent("ru.valrazo.beta.prefix.PostListChange");
    public static final Intent widgetChangeIntent = new Intent("ru.valrazo.beta.prefix.WidgetChange");
    public static Intent syncEventIntent = new Intent("ru.valrazo.beta.prefix.SyncEvent");
    public static Intent accountAddIntent = new Intent("ru.valrazo.beta.prefix.AccountAdd");
    public static Intent accountRemoveIntent = new Intent("ru.valrazo.beta.prefix.AccountRemove");
    public static final Intent modeChangeIntent = new Intent("ru.valrazo.beta.prefix.ModeChange");
    public static final Intent screenChangeIntent = new Intent("ru.valrazo.beta.prefix.ScreenChange");
    public static final Intent statusesSaveIntent = new Intent("ru.valrazo.beta.prefix.StatusesSave");
    public static final Intent statusPostCatsIntent = new Intent("ru.valrazo.beta.prefix.StatusCatsFound");
    public static final Intent tokenChangeIntent = new Intent("ru.valrazo.beta.prefix.TokenChange");


    /**
     * The good flag is sent under the key hasStatus, next to the post id and the status.
     */
    public static Intent postStatusChangeIntent(long postId, PostStatus status, boolean good) {
        return new Intent("ru.valrazo.beta.prefix.PostStatusChange")
                .putExtra("postId", postId)
                .putExtra("hasStatus", good)
                .putExtra("status", status);
    }

    public static Intent syncIntent(long accountId, long parentId, StreamType type, boolean unreadOnly) {
        Intent syncIntent = new Intent("ru.valrazo.beta.prefix.Sync");
        syncIntent.putExtra("accountId", accountId);
        syncIntent.putExtra("parentId", parentId);
        // The type is sent as its enum name, so a receiver must map it back with
        // StreamType.valueOf.
        syncIntent.putExtra("type", type.name());
        // unreadOnly travels under the key "unread".
        syncIntent.putExtra("unread", unreadOnly);
        return syncIntent;
    }
}
