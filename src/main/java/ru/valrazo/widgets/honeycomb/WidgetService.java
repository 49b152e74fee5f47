/*
 * Gives the list host a new ListRemoteViewsFactory, built on the application context, for the
 * widget id carried in the binding intent.
 */
package ru.valrazo.widgets.honeycomb;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import ru.melvono.common.logs.Logs;

public final class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing extra yields 0, so the factory then reads the settings stored for widget 0.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (Logs.enabled)
            Logs.d("ListWidget", "WidgetService# onGetViewFactory appWidgetId=" + appWidgetId + "; data=" + intent.getData());

        return new ListRemoteViewsFactory(getApplicationContext(), appWidgetId);
    }
}
