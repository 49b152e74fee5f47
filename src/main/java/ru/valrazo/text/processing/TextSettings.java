/*
 * Holds text-display options in static fields read by TextProcessor. init copies them from
 * ValraZo.getSettings() and the current theme's style, so it must run before those fields mean
 * anything.
 */
package ru.valrazo.text.processing;

import ru.valrazo.ValraZo;
import ru.valrazo.Settings;

public final class TextSettings {
    public static boolean bold = false;
    public static boolean justify = false;
    public static String css;
    public static boolean ignoreColors = false;
    public static boolean ignoreFontFamily = false;
    public static boolean ignoreFontSize = false;
    public static boolean optimize = false;
    /**
     * init never sets webViewWidth or webViewScale; a width of 0 makes TextProcessor use 460.
     */
    public static int webViewWidth = 0;
    public static float webViewScale;
    public static int lineHeight;

    public static void init() {
        ignoreFontSize = ValraZo.getSettings().ignoreFontSize;
        ignoreColors = ValraZo.getSettings().ignoreColors;
        ignoreFontFamily = ValraZo.getSettings().ignoreFontFamily;
        optimize = ValraZo.getSettings().optimizeForMobiles;
        justify = ValraZo.getSettings().justify;
        bold = ValraZo.getSettings().bold;
        css = Settings.getTheme().style;
        lineHeight = ValraZo.getSettings().lineHeight;
    }
}
