/*
 * Shows the app's preference screen from an XML resource and keeps dependent entries enabled or
 * disabled as the checkboxes they rely on change. On create it converts the stored
 * open_web/open_cached pair into the open_web_new/open_only_cached pair. On pause it converts them
 * back, applies the chosen locale and reinitialises settings. The shared-preference listener is
 * registered only between onResume and onPause, and it routes changed keys to the refresh methods.
 * Static helpers show dialogs that ask for a file path and pass it to the asynchronous backup or
 * restore routines.
 */
package ru.valrazo.ui.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.Locale;

import ru.melvono.common.UiTools;
import ru.valrazo.Init;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;
import ru.valrazo.async.AsyncTools;

public final class PreferencesActivity extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Captured on the first updateLocale call so that choosing "DEF" later still returns to the
     * device language, even after Locale.setDefault has replaced the default.
     */
    private static Locale systemLocale;
    /**
     * The locale last chosen by updateLocale; it stays null until that method has run.
     */
    public static Locale locale;

    /**
     * These fields are looked up once in onCreate and then read by checkLoad, refreshBackToFeeds
     * and refreshSyncMode.
     */
    private CheckBoxPreference loadWeb;
    private CheckBoxPreference loadImages;
    private CheckBoxPreference loadAudio;
    private CheckBoxPreference loadVideo;
    private CheckBoxPreference markAutoCheckBox;
    private Preference backToFeeds;
    private Preference loadUnread;
    private Preference loadWiFiOnly;
    private Preference notification;
    private Preference schedule;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with it.
        setTheme(Settings.getTheme().themeOnlyActionBarResourceId);
        // Runs full initialisation when Init.get() returns null, before the superclass creates the
        // screen.
        if (Init.get() == null)
            Init.initFull();
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        // Derives the open_web_new/open_only_cached values from the stored open_web/open_cached
        // flags; onPause writes them back through postEdit.
        preEdit(PreferenceManager.getDefaultSharedPreferences(this), "open_web", "open_cached",
                "open_web_new", "open_only_cached");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);

        final CheckBoxPreference scr = (CheckBoxPreference) findPreference("scrolling_enabled");
        final Preference left = findPreference("swipe_left_action");
        final Preference right = findPreference("swipe_right_action");

        loadWeb = (CheckBoxPreference) findPreference("load_content_new");
        loadImages = (CheckBoxPreference) findPreference("load_images");
        loadAudio = (CheckBoxPreference) findPreference("load_audio_podcasts");
        loadVideo = (CheckBoxPreference) findPreference("load_video_podcasts");
        markAutoCheckBox = (CheckBoxPreference) findPreference("mark_auto");
        backToFeeds = findPreference("goto_feeds_empty");
        loadUnread = findPreference("load_images_unread");
        loadWiFiOnly = findPreference("load_images_wifi_only");
        notification = findPreference("notification");
        schedule = findPreference("schedule");

        // On ICS and later the locale entry is disabled with an explanatory summary; updateLocale
        // likewise skips the configuration change there.
        if (UiTools.IS_ICS) {
            Preference pref = findPreference("locale");
            pref.setSummary(R.string.locale_disabled_summary);
            pref.setEnabled(false);
        }

        // Enables every load, schedule and notification entry; checkLoad then disables the unread
        // and Wi-Fi-only entries if no content type is being loaded.
        refreshSyncMode();

        // Turning scrolling on disables both swipe actions, and turning it off enables them;
        // returning true lets the new value be stored.
        scr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean checked = (Boolean) newValue;

                if (checked) {
                    left.setEnabled(false);
                    right.setEnabled(false);
                } else {
                    left.setEnabled(true);
                    right.setEnabled(true);
                }

                return true;
            }
        });

        final Preference fullscreen = findPreference("fullscreen");
        final CheckBoxPreference prefTablet = (CheckBoxPreference) findPreference("tablet_mode");
        // On Honeycomb and later, fullscreen is available only on non-tablet devices; on older
        // versions it follows the tablet_mode checkbox and is disabled while that box is checked.
        if (UiTools.IS_HONEYCOMB)
            fullscreen.setEnabled(!UiTools.isTablet(this));
        else
            prefTablet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    fullscreen.setEnabled(!(Boolean) newValue);
                    return true;
                }
            });

        // Applies the same rule as the listener to the stored value, because the listener fires
        // only when the value changes.
        boolean scrollingEnabled = scr.isChecked();
        if (scrollingEnabled) {
            left.setEnabled(false);
            right.setEnabled(false);
        } else {
            left.setEnabled(true);
            right.setEnabled(true);
        }

        findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                backup(PreferencesActivity.this);
                // Returning false leaves the default click handling in place after the dialog is
                // shown.
                return false;
            }
        });

        findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restore(PreferencesActivity.this);
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means change callbacks arrive only while
        // the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // mark_auto may have changed while the listener was unregistered, so backToFeeds is
        // recomputed on every resume.
        refreshBackToFeeds();
    }

    private void checkLoad() {
        // The unread and Wi-Fi-only options matter only when some content is loaded; for example,
        // with all four boxes unchecked, both options are disabled.
        final boolean enabled = loadWeb.isChecked() || loadAudio.isChecked()
                || loadVideo.isChecked() || loadImages.isChecked();

        loadUnread.setEnabled(enabled);
        loadWiFiOnly.setEnabled(enabled);
    }

    private void refreshBackToFeeds() {
        // The back-to-feeds option is usable only while automatic marking is off.
        backToFeeds.setEnabled(!markAutoCheckBox.isChecked());
    }

    /**
     * Does not read sync_mode; it re-enables every entry and lets checkLoad narrow down the two
     * dependent ones.
     */
    private void refreshSyncMode() {
        loadWeb.setEnabled(true);
        loadImages.setEnabled(true);
        loadAudio.setEnabled(true);
        loadVideo.setEnabled(true);
        loadUnread.setEnabled(true);
        loadWiFiOnly.setEnabled(true);
        schedule.setEnabled(true);
        notification.setEnabled(true);

        checkLoad();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;

        // The action bar's home button, which onCreate sets up as "up", closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Asks for a file path, prefilled with ValraZo.backup.xml on external storage, and restores
     * from it on confirm. Cancel does nothing.
     */
    public static void restore(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.restore_title);
        alert.setMessage(R.string.backup_file_prompt);

        final EditText input = new EditText(activity);
        // Padding and margins are given in raw pixels, 10 on each side.
        input.setPadding(10, 10, 10, 10);
        input.setText(new File(Environment.getExternalStorageDirectory(), "ValraZo.backup.xml").getAbsolutePath());

        RelativeLayout rl = new RelativeLayout(activity);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.rightMargin = 10;
        p.leftMargin = 10;
        rl.addView(input, p);
        alert.setView(rl);

        alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed path is passed unchanged to AsyncTools.restorePreferences along with
                // the activity.
                AsyncTools.restorePreferences(input.getText().toString(), activity);
            }
        });

        alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Shows the same path dialog as restore, but with the backup title; OK passes the typed path
     * to AsyncTools.backupPreferences, and cancel does nothing.
     */
    public static void backup(final Activity ctx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(R.string.backup_title);
        alert.setMessage(R.string.backup_file_prompt);

        final EditText input = new EditText(ctx);
        input.setPadding(10, 10, 10, 10);
        input.setText(new File(Environment.getExternalStorageDirectory(),
                "ValraZo.backup.xml").getAbsolutePath());

        RelativeLayout rl = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.rightMargin = 10;
        p.leftMargin = 10;

        rl.addView(input, p);
        alert.setView(rl);

        alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AsyncTools.backupPreferences(input.getText().toString(), ctx);
            }
        });

        alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    public static void updateLocale(final Context ctx) {
        // A stored value of "DEF", which is also the fallback when the key is absent, means the
        // system locale; any other value is used as a language code through new Locale(language).
        final String locale = PreferenceManager.getDefaultSharedPreferences(ctx).getString("locale", "DEF");

        if (systemLocale == null)
            systemLocale = Locale.getDefault();

        if (!"DEF".equals(locale))
            PreferencesActivity.locale = new Locale(locale);
        else
            PreferencesActivity.locale = systemLocale;

        // The default locale and the resource configuration are replaced only before ICS and only
        // when they differ; for example, a stored "ru" on a device set to "en" switches both to
        // ru.
        if (!UiTools.IS_ICS && !PreferencesActivity.locale.equals(Locale.getDefault())) {
            Locale.setDefault(PreferencesActivity.locale);
            Configuration cfg = new Configuration();
            cfg.locale = PreferencesActivity.locale;
            ctx.getResources().updateConfiguration(cfg, ctx.getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // postEdit runs before ValraZo.initSettings, so the stored open flags are already
        // converted back when settings are reinitialised.
        updateLocale(getBaseContext());
        postEdit(PreferenceManager.getDefaultSharedPreferences(this), "open_web", "open_cached",
                "open_web_new", "open_only_cached");
        ValraZo.initSettings();
    }

    /**
     * Maps the stored pair onto the edited pair: open_web true gives (true, false); otherwise
     * open_cached, which defaults to true, gives (true, true); otherwise (false, false). A fresh
     * install therefore gets (true, true). commit writes the values synchronously.
     */
    public static void preEdit(final SharedPreferences sp, final String openWebKey,
            final String openCachedKey, final String openWebNewKey, final String openOnlyCachedKey) {
        boolean openWebOld = sp.getBoolean(openWebKey, false);
        boolean openCached = sp.getBoolean(openCachedKey, true);

        final SharedPreferences.Editor edit = sp.edit();

        if (openWebOld) {
            edit.putBoolean(openWebNewKey, true);
            edit.putBoolean(openOnlyCachedKey, false);
        } else if (openCached) {
            edit.putBoolean(openWebNewKey, true);
            edit.putBoolean(openOnlyCachedKey, true);
        } else {
            edit.putBoolean(openWebNewKey, false);
            edit.putBoolean(openOnlyCachedKey, false);
        }

        edit.commit();
    }

    /**
     * Inverse of preEdit: (true, true) gives open_web false and open_cached true; (true, false)
     * gives both true; anything else gives both false. For example, open_web true goes through
     * preEdit as (true, false) and returns with open_cached set to true.
     */
    public static void postEdit(final SharedPreferences sp, final String openWebKey,
            final String openCachedKey, final String openWebNewKey, final String openOnlyCachedKey) {
        final boolean loadContent = sp.getBoolean(openWebNewKey, true);
        final boolean cachedOnly = sp.getBoolean(openOnlyCachedKey, true);

        final SharedPreferences.Editor edit = sp.edit();

        if (loadContent && cachedOnly) {
            edit.putBoolean(openWebKey, false);
            edit.putBoolean(openCachedKey, true);
        } else if (loadContent && !cachedOnly) {
            edit.putBoolean(openWebKey, true);
            edit.putBoolean(openCachedKey, true);
        } else {
            edit.putBoolean(openWebKey, false);
            edit.putBoolean(openCachedKey, false);
        }

        edit.commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // The four content-type keys affect the unread and Wi-Fi-only entries, sync_mode
        // re-enables everything, and mark_auto controls back-to-feeds; any other key is ignored.
        if ("load_content_new".equals(key) || "load_images".equals(key)
                || "load_audio_podcasts".equals(key) || "load_video_podcasts".equals(key)) {
            checkLoad();
        } else if ("sync_mode".equals(key)) {
            refreshSyncMode();
        } else if ("mark_auto".equals(key)) {
            refreshBackToFeeds();
        }
    }
}
