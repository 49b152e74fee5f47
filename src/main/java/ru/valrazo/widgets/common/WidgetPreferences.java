/*
 * Static helpers that read one widget's settings from the default shared preferences, each under a
 * key made by putting the widget id into a template.
 */
package ru.valrazo.widgets.common;

import android.content.Context;
import android.preference.PreferenceManager;

public final class WidgetPreferences {
    public static String get(final String aPref, final int aAppWidgetId) {
        // For example get("feed-%d", 7) gives "feed-7"; String.format uses the default locale for
        // %d.
        return String.format(aPref, aAppWidgetId);
    }

    public static long getAccountId(final Context context, final int aAppWidgetId) {
        // The account id is kept as a string with "-1" as the missing value, so an unconfigured
        // widget yields -1; a stored non-numeric string would make parseLong throw.
        String str = PreferenceManager.getDefaultSharedPreferences(context).getString(get("account-%d", aAppWidgetId), "-1");
        return Long.parseLong(str);
    }

    public static long getStreamId(final Context context, final int aAppWidgetId) {
        // Unset values default to -1 for the stream id, FEED for the type, all for the label and
        // true for the three flags.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(get("feed-%d", aAppWidgetId), -1);
    }

    public static boolean getUnreadOnly(final Context context, final int aAppWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(get("unread_only-%d", aAppWidgetId), true);
    }

    public static boolean getSummary(final Context context, final int aAppWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(get("summary-%d", aAppWidgetId), true);
    }

    public static boolean getNewToOld(final Context context, final int aAppWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(get("new_to_old-%d", aAppWidgetId), true);
    }

    public static String getStreamType(final Context context, final int aAppWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(get("type-%d", aAppWidgetId), "FEED");
    }

    public static String getLabel(final Context context, final int aAppWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(get("label-%d", aAppWidgetId), "all");
    }
}
