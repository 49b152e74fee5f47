/*
 * Draws the list widget each time the shared provider base passes in one widget's settings and
 * state. It builds the frame layout, wires its buttons to activities or to a sync broadcast,
 * attaches WidgetService as the list's adapter, and sends the result to AppWidgetManager. A row
 * click combines the PrePostActivity template set here with the fill-in intent that
 * ListRemoteViewsFactory adds to each row.
 */
package ru.valrazo.widgets.honeycomb;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.valrazo.Intents;
import ru.valrazo.R;
import ru.valrazo.model.StreamType;
import ru.valrazo.widgets.PreListActivity;
import ru.valrazo.widgets.PrePostActivity;
import ru.valrazo.widgets.common.AbstractListWidgetProvider;
import ru.valrazo.widgets.common.WidgetPreferences;

public final class NativeListWidget extends AbstractListWidgetProvider {

    public static final Uri CONTENT_URI_BASE = Uri.parse("content://ru.valrazo.beta.prefix.widgets");


    @Override
    protected void onVarsLoaded(Context context,
                                AppWidgetManager appWidgetManager,
                                int appWidgetId,
                                long accountId,
                                long parentId,
                                StreamType type,
                                String parentTitle,
                                boolean unreadOnly,
                                boolean online,
                                boolean newToOld,
                                boolean syncing,
                                int count,
                                boolean showMore,
                                boolean init,
                                boolean dataChanged) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
        // The refresh icon doubles as a sync indicator: stopIcon while syncing, startIcon
        // otherwise.
        if (syncing) views.setImageViewBitmap(R.id.refresh, stopIcon);
        else views.setImageViewBitmap(R.id.refresh, startIcon);

        Intent intent = new Intent(context, PreListActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("parentId", parentId);
        intent.putExtra("type", type.name());
        intent.putExtra("parentTitle", parentTitle);
        // PreListActivity expects showAll, so the unread-only flag is inverted here, as the
        // factory also does.
        intent.putExtra("showAll", !unreadOnly);
        intent.putExtra("newToOld", newToOld);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using appWidgetId as the request code keeps each widget's pending intent separate.
        // FLAG_UPDATE_CURRENT puts in the latest extras, for example after the widget is
        // reconfigured.
        PendingIntent listIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent appIntent = new Intent(context, FeedsActivity.getMainActivityClass());
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent appPendingIntent = PendingIntent.getActivity(context, appWidgetId, appIntent, 0);


        views.setOnClickPendingIntent(R.id.labelParentTitle, listIntent);
        views.setOnClickPendingIntent(R.id.btnApp, appPendingIntent);
        // The refresh icon and the count text send the same sync broadcast for this widget's
        // stream.
        views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, appWidgetId, Intents.syncIntent(accountId, parentId, type, unreadOnly), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.idsTxt, PendingIntent.getBroadcast(context, appWidgetId, Intents.syncIntent(accountId, parentId, type, unreadOnly), PendingIntent.FLAG_UPDATE_CURRENT));

        Intent i = new Intent(context, PrePostActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Template for row clicks; before PrePostActivity starts, each row's fill-in intent adds
        // the position and list settings.
        views.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(context, appWidgetId, i, 0));

        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A per-widget data URI, such as the base plus "/7" for widget 7, keeps each widget's
        // service intent distinct under Intent.filterEquals, which ignores extras, so widgets do
        // not share one factory.
        serviceIntent.setData(CONTENT_URI_BASE.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build());
        views.setRemoteAdapter(appWidgetId, R.id.list, serviceIntent);

        if (type == StreamType.ALL) {
            views.setTextViewText(R.id.labelParentTitle, context.getString(R.string.stream_all));
        } else {
            views.setTextViewText(R.id.labelParentTitle, WidgetPreferences.getLabel(context, appWidgetId));
        }
        views.setTextViewText(R.id.idsTxt, Integer.toString(count));
        views.setViewVisibility(R.id.btnMore, showMore ? View.VISIBLE : View.GONE);
        // The More button opens the same full list as the title.
        views.setOnClickPendingIntent(R.id.btnMore, listIntent);

        // Notifying before the update makes the host call the factory's onDataSetChanged, which
        // reopens the cursor; updateAppWidget then applies the new frame.
        if (dataChanged) appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
