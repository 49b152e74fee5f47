/*
 * Supplies the rows of one home-screen list widget. The constructor reads that widget's stored
 * settings once. onDataSetChanged then opens a content-provider cursor filtered and ordered by
 * those settings, and getCount, getViewAt and getItemId read from that cursor. Each row also gets
 * a fill-in intent with its position and the same settings, which the host merges into the click
 * template NativeListWidget puts on the list. The cursor is the only mutable state; it is replaced
 * on every data change and closed on destroy.
 */
package ru.valrazo.widgets.honeycomb;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import ru.melvono.common.logs.Logs;
import ru.valrazo.R;
import ru.valrazo.data.Queries;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.model.StreamType;
import ru.valrazo.widgets.common.WidgetPreferences;

public final class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context ctx;
    private final int appWidgetId;
    private Cursor cursor;
    private boolean newToOld;
    private long accountId;
    private long parentId;
    /**
     * Holds the inverse of the stored unread-only flag, and openCursor negates it back:
     * unread-only true gives a selection ending in "/true".
     */
    private boolean showAll;
    private StreamType type;
    private String parentTitle;
    private boolean summary;

    public ListRemoteViewsFactory(Context ctx, int appWidgetId) {
        this.ctx = ctx;
        this.appWidgetId = appWidgetId;
        // Settings are read only here, so a preference change reaches the rows only when the
        // service builds a new factory.
        parentTitle = WidgetPreferences.getLabel(ctx, appWidgetId);
        accountId = WidgetPreferences.getAccountId(ctx, appWidgetId);
        parentId = WidgetPreferences.getStreamId(ctx, appWidgetId);
        // valueOf throws if the stored name matches no StreamType constant.
        type = StreamType.valueOf(WidgetPreferences.getStreamType(ctx, appWidgetId));
        newToOld = WidgetPreferences.getNewToOld(ctx, appWidgetId);
        showAll = !WidgetPreferences.getUnreadOnly(ctx, appWidgetId);
        summary = WidgetPreferences.getSummary(ctx, appWidgetId);
    }


    @Override
    public void onCreate() {

    }

    private void openCursor() {
        if (Logs.enabled) {
            Logs.d("ListWidget", "ListRemoteViewsFactory#openCursor started appWidgetId=" + appWidgetId);
        }
        // the selection is encoded as "accountId/type/parentId/unreadOnly"
        cursor = ctx.getContentResolver().query(
                ContentProvider.CONTENT_URI_WPOST_ITEM.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build(),
                Queries.WidgetQuery.PROJECTION,
                accountId + "/" + type.name() + "/" + parentId + "/" + !showAll,
                null,
                newToOld ? "desc" : "asc");
        if (Logs.enabled) {
            Logs.d("ListWidget", "ListRemoteViewsFactory#openCursor completed appWidgetId=" + appWidgetId);
        }
    }

    @Override
    public void onDataSetChanged() {
        // The old cursor is closed before the new query, so each factory holds at most one open
        // cursor.
        if (cursor != null) cursor.close();
        openCursor();
    }

    @Override
    public void onDestroy() {
        if (cursor != null) cursor.close();
    }

    @Override
    public int getCount() {
        // Stays 0 until the first onDataSetChanged opens a cursor, so the host asks for no
        // positions before then.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RemoteViews getViewAt(int pos) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.row_post);
        cursor.moveToPosition(pos);
        // Columns follow the order of Queries.WidgetQuery.PROJECTION: column 0 is the row id read
        // by getItemId, and columns 1 to 4 fill the four text views.
        rv.setTextViewText(R.id.title, cursor.getString(1));
        rv.setTextViewText(R.id.author, cursor.getString(2));
        rv.setTextViewText(R.id.catDate, cursor.getString(3));
        rv.setTextViewText(R.id.text, cursor.getString(4));
        rv.setViewVisibility(R.id.text, summary ? View.VISIBLE : View.GONE);
        rv.setOnClickFillInIntent(R.id.rowRoot, onItemClick(pos));
        return rv;
    }

    private Intent onItemClick(int itemPosition) {
        Intent i = new Intent();
        i.putExtra("pos", itemPosition);
        i.putExtra("parentTitle", parentTitle);
        i.putExtra("accountId", accountId);
        i.putExtra("parentId", parentId);
        i.putExtra("type", type.name());
        i.putExtra("showAll", showAll);
        i.putExtra("newToOld", newToOld);
        return i;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        // hasStableIds promises that this column-0 value stays tied to the same row across
        // refreshes.
        return cursor.getLong(0);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
