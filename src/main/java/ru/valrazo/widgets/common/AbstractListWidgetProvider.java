/*
 * Base app-widget provider that loads each widget's state and hands it to a subclass to draw. An
 * update reads the widget's saved settings, skips widgets with no account, and queries the content
 * provider in the background. The first query gives the account's online and syncing flags, the
 * second the stream's item count and a further flag, and all of it reaches onVarsLoaded on the UI
 * thread. Two custom broadcast actions refresh every widget of the concrete class, and a mode
 * change sends an update for each listed widget class. A static field keeps one instance
 * registered with ModeManager.
 */
package ru.valrazo.widgets.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.styles.StyleHelper;
import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.listeners.ModeListener;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.StreamType;
import ru.valrazo.widgets.honeycomb.NativeListWidget;

/**
 * Base class with common methods.
 */
public abstract class AbstractListWidgetProvider extends AppWidgetProvider implements ModeListener {
    /**
     * Widget classes refreshed on every mode change; a provider missing from this array is not
     * refreshed by onModeChange.
     */
    public static final Class[] widgetClasses = new Class[]{NativeListWidget.class};

    /**
     * Bitmaps for subclasses, tinted with widget_icon_color in the constructor.
     */
    protected Bitmap startIcon, stopIcon;

    /**
     * The instance registered with ModeManager at present; each new instance takes its place.
     */
    private static AbstractListWidgetProvider modeListener;

    /**
     * The newest instance replaces the previous one as the mode listener, since onModeChange
     * refreshes every widget class whichever instance runs it. Both icons are tinted with the same
     * colour when the instance is built.
     */
    public AbstractListWidgetProvider() {
        ModeManager.removeModeListener(modeListener);
        ModeManager.addModeListener(modeListener = this);

        int color = ValraZo.getCtx().getResources().getColor(R.color.widget_icon_color);
        this.startIcon = ((BitmapDrawable) StyleHelper.maskImage0(ValraZo.getCtx(), color, R.drawable.ic_refresh)).getBitmap();
        this.stopIcon = ((BitmapDrawable) StyleHelper.maskImage0(ValraZo.getCtx(), color, R.drawable.ic_stop)).getBitmap();
    }

    /**
     * A null or empty id list means every widget of widgetClass, so updateWidgets(ctx,
     * NativeListWidget.class) targets all placed NativeListWidget instances; the ids travel in
     * EXTRA_APPWIDGET_IDS on an ACTION_APPWIDGET_UPDATE broadcast.
     */
    public static void updateWidgets(final Context ctx, final Class widgetClass, final int... widgetIds) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
        ComponentName widgetComponent = new ComponentName(ctx, widgetClass);
        int[] ids = widgetIds == null || widgetIds.length == 0 ? widgetManager.getAppWidgetIds(widgetComponent) : widgetIds;

        Intent update = new Intent();
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ctx.sendBroadcast(update);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // WidgetChange refreshes with dataChanged true and SyncEvent with false; both pass init
        // false and null ids, so every widget of this class is updated, and any other action goes
        // to the standard dispatch.
        if ("ru.valrazo.beta.prefix.WidgetChange".equals(intent.getAction())) {
            this.onUpdate(context, AppWidgetManager.getInstance(context), null, false, true);
        } else if ("ru.valrazo.beta.prefix.SyncEvent".equals(intent.getAction())) {
            this.onUpdate(context, AppWidgetManager.getInstance(context), null, false, false);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // The system update path passes init and dataChanged both as true.
        this.onUpdate(context, appWidgetManager, appWidgetIds, true, true);
    }

    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds,
                         boolean init, final boolean dataChanged) {
        // Null ids mean all widgets of the concrete subclass, looked up by its runtime class.
        if (appWidgetIds == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        }
        for (int appWidgetId, N = appWidgetIds.length, i = 0; i < N; i++) {
            appWidgetId = appWidgetIds[i];

            this.updateWidget(context, appWidgetManager, appWidgetId, init, dataChanged);
        }

        // The per-widget work is asynchronous, so the superclass call returns before any widget is
        // drawn in onVarsLoaded.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
                              final boolean init, final boolean dataChanged) {
        // -1 marks a widget with no saved account; it is skipped and nothing is drawn for it.
        final long accountId = WidgetPreferences.getAccountId(context, appWidgetId);

        if (accountId != -1) {
            if (Logs.enabled) {
                Logs.d("ListWidget", "updateWidget appWidgetId=" + appWidgetId);
            }
            final boolean unreadOnly = WidgetPreferences.getUnreadOnly(context, appWidgetId);

            final long parentId = WidgetPreferences.getStreamId(context, appWidgetId);
            // The type is stored as the enum constant name, FEED by default; valueOf throws on a
            // name that is not a constant.
            final StreamType type = StreamType.valueOf(WidgetPreferences.getStreamType(context, appWidgetId));
            final boolean newToOld = WidgetPreferences.getNewToOld(context, appWidgetId);
            final String parentTitle = WidgetPreferences.getLabel(context, appWidgetId);

            new ModernAsyncTask<Void, Void, Void>() {
                // Written on the background thread and read in onPostExecute; they stay false and
                // 0 when a cursor has no row.
                private volatile boolean online, syncing, moreInfo;
                private volatile int count;

                @Override
                protected Void doInBackground(final Void... params) {
                    // The vars row holds the syncing flag in column 0 and online in column 1, each
                    // 1 for true.
                    Cursor c = context.getContentResolver().query(ContentProvider.CONTENT_URI_VARS.buildUpon().appendEncodedPath(Long.toString(accountId)).build(), null, null, null, null);
                    try {
                        if (c.moveToNext()) {
                            this.online = c.getInt(1) == 1;
                            this.syncing = c.getInt(0) == 1;
                        }
                    } finally {
                        c.close();
                    }

                    // The path carries account id, type name, parent id, the online flag just
                    // read, unreadOnly and newToOld in that order, so this query depends on the
                    // first one; for example account 5, FEED, stream 12, online, unread only and
                    // newest first give .../5/FEED/12/true/true/true.
                    c = context.getContentResolver().query(ContentProvider.CONTENT_URI_STREAM_INFO.buildUpon()
                            .appendEncodedPath(Long.toString(accountId)).appendEncodedPath(type.name())
                            .appendEncodedPath(Long.toString(parentId)).appendEncodedPath(Boolean.toString(this.online))
                            .appendEncodedPath(Boolean.toString(unreadOnly)).appendEncodedPath(Boolean.toString(newToOld)).build(), null, null, null, null);
                    try {
                        if (c.moveToNext()) {
                            // Column 0 is the item count and column 1 is moreInfo, 1 for true.
                            this.count = c.getInt(0);
                            this.moreInfo = c.getInt(1) == 1;
                        }
                    } finally {
                        c.close();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(final Void v) {
                    super.onPostExecute(v);

                    // Runs on the UI thread with the preference values read before the task
                    // started and the flags loaded by the task.
                    AbstractListWidgetProvider.this.onVarsLoaded(context, appWidgetManager, appWidgetId, accountId, parentId, type, parentTitle, unreadOnly,
                            this.online, newToOld, this.syncing, this.count, this.moreInfo, init, dataChanged);
                }
            }.execute();
        }
    }

    @Override
    public void onModeChange(final boolean online) {
        // Sends an update for every listed class, not only this instance's class, so one
        // registered listener covers all widgets.
        for (Class widgetClass : widgetClasses) {
            AbstractListWidgetProvider.updateWidgets(ValraZo.getCtx(), widgetClass);
        }
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Removing the account key makes getAccountId return -1 for that id, so updateWidget skips
        // it.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        for (final int appWidgetId : appWidgetIds) {
            e.remove(WidgetPreferences.get("account-%d", appWidgetId));
        }
        // commit writes synchronously before returning.
        e.commit();
    }

    /**
     * Subclasses draw the widget here; init is true only for system updates, and dataChanged is
     * false only for sync events.
     */
    protected abstract void onVarsLoaded(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                         long accountId, long parentId, StreamType type, String parentTitle,
                                         boolean unreadOnly, boolean online, boolean newToOld, boolean syncing,
                                         int count, boolean moreInfo,
                                         boolean init, boolean dataChanged);
}
