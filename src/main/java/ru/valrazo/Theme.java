/*
 * Defines the selectable display themes and picks the active one from the user's settings. Each
 * constant bundles three Android style resources (main, preferences, dialog), a CSS stylesheet for
 * HTML page bodies, text, background and link colour strings, and two flags. getFromSettings reads
 * the "post_theme" preference and maps it to a constant, translating several older stored names
 * along the way.
 */
package ru.valrazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum Theme {
    /**
     * LIGHT and HOLO_LIGHT share the same stylesheet and colours and differ only in their three
     * style resource ids. DARK and HOLO_DARK are paired the same way.
     */
    LIGHT(R.style.Theme_ValraZo_Light, R.style.Theme_ValraZo_Prefs, R.style.Theme_ValraZo_Dialog, "body {background-color: white; color:black; padding: 3px $PADDING 3px $PADDING; margin: 4px; $ADD$} A {color: #0055bb;} IMG {border: 0px; } ", "black", "white", "#2200C1", false, false),
    DARK(R.style.Theme_ValraZo_Dark, R.style.Theme_ValraZo_Prefs, R.style.Theme_ValraZo_Dialog, "body {background-color: black; color:#dddddd; padding: 3px $PADDING 3px $PADDING; margin: 4px; $ADD$} A {color: #9999ff;} IMG {border: 0px; }", "#dddddd", "black",  "lightblue", false, true),

    HOLO_LIGHT(R.style.Theme_ValraZo_HoloLight, R.style.Theme_ValraZo_HoloPrefs, R.style.Theme_ValraZo_HoloDialog, "body {background-color: white; color:black; padding: 3px $PADDING 3px $PADDING; margin: 4px; $ADD$} A {color: #0055bb;} IMG {border: 0px; } ", "black", "white", "#2200C1", false, false),
    HOLO_DARK(R.style.Theme_ValraZo_HoloDark, R.style.Theme_ValraZo_HoloPrefs, R.style.Theme_ValraZo_HoloDialog, "body {background-color: black; color:#dddddd; padding: 3px $PADDING 3px $PADDING; margin: 4px; $ADD$} A {color: #9999ff;} IMG {border: 0px; }", "#dddddd", "black",  "lightblue", false, true),

    /**
     * LELYAK is the only constant with alwaysShowNumbers set to true.
     */
    LELYAK(R.style.Theme_ValraZo_Lelyak, R.style.Theme_ValraZo_LelyakPrefs, R.style.Theme_ValraZo_LelyakDialog, "body {background-color: #2e2e2e; color:#b5b5b5; padding: 3px $PADDING 3px $PADDING; margin: 4px; $ADD$} A {color: #9999ff;} IMG {border: 0px; }", "#b5b5b5", "#2e2e2e",  "lightblue", true, true);

    public final String style;
    public final int themeResourceId;
    public final int themeOnlyActionBarResourceId;
    public final int themeDialogResourceId;
    public final String textColor;
    public final String backgroundColor;
    public final String linkColor;
    public final boolean alwaysShowNumbers;
    /**
     * True for DARK, HOLO_DARK and LELYAK, and false for the two light themes.
     */
    public final boolean applyThemeColors;

    /**
     * The arguments put the three resource ids before the style string, which is not the order the
     * fields are declared in, so keep the constant lists above in step with this signature.
     */
    Theme(int themeResourceId, int themeOnlyActionBarResourceId, int themeDialogResourceId,
          String style, String textColor, String backgroundColor, String linkColor,
          boolean alwaysShowNumbers, boolean applyThemeColors) {
        this.themeResourceId = themeResourceId;
        this.themeOnlyActionBarResourceId = themeOnlyActionBarResourceId;
        this.themeDialogResourceId = themeDialogResourceId;
        this.style = style;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.linkColor = linkColor;
        this.alwaysShowNumbers = alwaysShowNumbers;
        this.applyThemeColors = applyThemeColors;
    }

    /**
     * When the key is missing, the default LIGHT.name() ("LIGHT") goes through valueOf and gives
     * LIGHT. For example, a stored "NIGHT_MIN" gives DARK, "HOLO_DARK" goes through valueOf and
     * gives HOLO_DARK, and an unknown "BLUE" gives LIGHT.
     */
    public static Theme getFromSettings(Context ctx) {
        Theme theme;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String post_theme = pref.getString("post_theme", LIGHT.name());
        // These five names are not constants of this enum, so they must be matched before valueOf,
        // which would reject them.
        if ("WHITE_WITH_J".equals(post_theme)) {
            theme = LIGHT;
        } else if ("BLACK_WITH_J".equals(post_theme)) {
            theme = DARK;
        } else if ("DARK_MIN".equals(post_theme)) {
            theme = DARK;
        } else if ("LIGHT_MIN".equals(post_theme)) {
            theme = LIGHT;
        } else if ("NIGHT_MIN".equals(post_theme)) {
            theme = DARK;
        } else {
            try {
                theme = Theme.valueOf(post_theme);
            } catch (Exception e) {
                theme = LIGHT;
            }
        }

        return theme;
    }
}
