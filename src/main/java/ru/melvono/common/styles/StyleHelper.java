/*
 * Caches theme attribute values and tinted mask drawables in static maps shared by every caller.
 * Getters that miss the cache resolve through the stored theme, so setTheme has to run before
 * them. Switching to a different theme resource id empties both caches, while the same id only
 * swaps the theme object and keeps cached values. On a miss each getter reads the single attribute
 * from the theme, stores the result and recycles the TypedArray. maskImage builds a solid-color
 * bitmap cut to a mask's shape and keeps it only through a weak reference.
 */
package ru.melvono.common.styles;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class StyleHelper {

    /**
     * Keyed by attribute id alone, so whatever getter cached a value first decides its stored
     * type, and the default passed to later calls is ignored once a value is cached.
     */
    private static final Map<Integer, Object> values = new HashMap<Integer, Object>();

    /**
     * Keyed by mask resource id only, so a later call with another color for the same mask gets
     * the first tinted drawable back while it is still reachable.
     */
    private static final Map<Integer, WeakReference<Drawable>> drawables = new HashMap<Integer, WeakReference<Drawable>>();

    private static Resources.Theme theme;

    private static int resourceId;

    public static void setTheme(int resId, Resources.Theme theme) {
        // The id, not the theme object, decides whether cached values are still valid.
        if (resourceId != resId) {
            values.clear();
            drawables.clear();
        }
        resourceId = resId;
        StyleHelper.theme = theme;
    }

    public static float getDimension(int attr, float defaultValue) {
        Object value = values.get(attr);
        if (value == null) {
            final TypedArray array = theme.obtainStyledAttributes(new int[]{ attr });
            // TypedArray.getDimension applies display metrics, so the cached float is in pixels,
            // e.g. 8dp is stored as 16 at 2x density.
            values.put(attr, value = array.getDimension(0, defaultValue));
            array.recycle();
        }
        return (Float) value;
    }

    public static int getColor(int attr, int defaultValue) {
        Object value = values.get(attr);
        if (value == null) {
            final TypedArray array = theme.obtainStyledAttributes(new int[]{ attr });
            values.put(attr, value = array.getColor(0, defaultValue));
            array.recycle();
        }

        return (Integer) value;
    }


    public static int getResourceId(int attr, int defaultValue) {
        Object value = values.get(attr);
        if (value == null) {
            final TypedArray array = theme.obtainStyledAttributes(new int[]{ attr });
            values.put(attr, value = array.getResourceId(0, defaultValue));
            array.recycle();
        }

        return (Integer) value;
    }

    public static boolean getBoolean(int attr, boolean defaultValue) {
        Object value = values.get(attr);
        if (value == null) {
            final TypedArray array = theme.obtainStyledAttributes(new int[]{ attr });
            values.put(attr, value = array.getBoolean(0, defaultValue));
            array.recycle();
        }

        return (Boolean) value;
    }

    public static Drawable maskImage(Context context, int color, int maskResId) {
        WeakReference<Drawable> reference = drawables.get(maskResId);
        Drawable drawable = reference == null ? null : reference.get();
        // A missing entry and a reference the garbage collector has cleared both lead to a rebuild
        // that replaces the map entry.
        if (drawable == null) {
            drawables.put(maskResId, new WeakReference<Drawable>(drawable = maskImage0(context, color, maskResId)));
        }

        return drawable;
    }

    public static Drawable maskImage0(Context context, int color, int maskResourceId) {
        // Load the mask bitmap
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskResourceId);

        // Create a new bitmap
        Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Anti-aliasing matters only for the mask draw below, where the DST_IN mode is attached.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The Xfermode set in Paint is used to combine the source (the
        // bitmap being drawn) with the destination (the current state of
        // the canvas. Porter-Duff' DST_IN is used to only keep parts of
        // the destination where the source and the destination overlap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Paint colorPaint = new Paint();
        colorPaint.setColor(color);
        // The whole bitmap is filled with the color first, so the DST_IN pass afterwards keeps
        // that color only where the mask is opaque, scaled by the mask's alpha.
        canvas.drawRect(new Rect(0, 0, mask.getWidth(), mask.getHeight()), colorPaint);

        canvas.drawBitmap(mask, 0, 0, paint);

        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        // Targeting the screen's dpi makes the drawable report its size for this display instead
        // of the default density.
        drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }
}
