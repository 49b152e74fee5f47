/*
 * Formats dates for display, either with Android's user-configured time or date format or with a
 * SimpleDateFormat pattern taken from a string resource.
 */
package ru.melvono.common;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateTools {

    /**
     * Today's dates show the time only, older ones the date only, both in the user's format.
     */
    public static String formatDate(Date d, Context ctx) {
        // Both calendars use the default time zone, so "today" is the device's local day;
        // comparing the year too keeps the same day of another year from counting.
        final Calendar now = Calendar.getInstance();
        final Calendar c = Calendar.getInstance();
        c.setTime(d);
        final boolean today = now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
        return (today ? DateFormat.getTimeFormat(ctx) : DateFormat.getDateFormat(ctx)).format(d);
    }

    /**
     * Formats d with the SimpleDateFormat pattern held in the string resource patternResId. A null
     * date gives "".
     */
    public static String fullFormatDate(Date d, Context ctx, int patternResId) {
        // A fresh SimpleDateFormat per call means no instance of that non-thread-safe class is
        // shared; it uses the default locale.
        return d == null ? "" : new SimpleDateFormat(ctx.getString(patternResId)).format(d);
    }
}
