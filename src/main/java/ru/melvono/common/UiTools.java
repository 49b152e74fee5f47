/*
 * Static screen and platform queries; everything is read from the context's resources at call
 * time, except the two version flags, which are fixed when the class loads.
 */
package ru.melvono.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

public final class UiTools {
    public static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public static final boolean IS_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static float dpToPix(float dp, Context ctx) {
        // Example: 16 dp at density 1.5 gives 24 pixels.
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Large and xlarge screens count as tablets.
     */
    public static boolean isTablet(Context ctx) {
        // The mask keeps only the size bits of screenLayout, which packs other flags alongside
        // them.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the smaller screen side in pixels
     */
    public static float getMinDimension(Context ctx) {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static boolean isPortrait(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
