/*
 * Widget configuration screen built from widget_preferences, with each preference key rewritten to
 * include the widget id so that every widget keeps its own settings. Picking the feed opens
 * FeedDialogPreference, and an OK result from it saves the account, stream id, type and label
 * under the widget's keys. It then reports RESULT_OK with the widget id, calls onWidgetReady for
 * the subclass and closes; until then the result stays cancelled.
 */
package ru.valrazo.widgets.common;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.widgets.FeedDialogPreference;

public abstract class ListWidgetConfigurationActivity extends PreferenceActivity {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no widget id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.widget_preferences);

        // Find the widget id from the intent.
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            this.finish();
        }

        // Cancelled result by default, in case the user backs out.
        this.setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId));

        // Each prepare step finds a preference by its template key from the XML and replaces that
        // key with the per-widget one, e.g. unread_only-%d becomes unread_only-42 for widget 42;
        // this needs addPreferencesFromResource to have run first.
        this.prepareUnread();
        this.prepareFeed();
        this.prepareNewToOld();
        this.prepareSummary();
    }

    private void prepareUnread() {
        Preference unread = this.findPreference("unread_only-%d");
        unread.setKey(WidgetPreferences.get("unread_only-%d", this.appWidgetId));
    }

    private void prepareSummary() {
        Preference p = this.findPreference("summary-%d");
        p.setKey(WidgetPreferences.get("summary-%d", this.appWidgetId));
    }

    private void prepareNewToOld() {
        CheckBoxPreference p = (CheckBoxPreference) this.findPreference("new_to_old-%d");
        p.setKey(WidgetPreferences.get("new_to_old-%d", this.appWidgetId));
        // The default tick is the inverse of the global show-all setting.
        p.setChecked(!Settings.isShowAll());
    }

    private void prepareFeed() {
        Preference feed = this.findPreference("feed-%d");
        feed.setKey(WidgetPreferences.get("feed-%d", this.appWidgetId));
        feed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Request code 1 is the code onActivityResult checks for.
                ListWidgetConfigurationActivity.this.startActivityForResult(new Intent(ListWidgetConfigurationActivity.this, FeedDialogPreference.class), 1);
                // Returning false leaves the default click handling in place.
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The account is stored as a string because WidgetPreferences.getAccountId reads it
            // with getString and parses it; the stream id is stored as a long, and missing long
            // extras become 0.
            edit.putString(WidgetPreferences.get("account-%d", this.appWidgetId), Long.toString(data.getLongExtra("accountId", 0)));
            edit.putLong(WidgetPreferences.get("feed-%d", this.appWidgetId), data.getLongExtra("parentId", 0));
            edit.putString(WidgetPreferences.get("type-%d", this.appWidgetId), data.getStringExtra("typeId"));
            edit.putString(WidgetPreferences.get("label-%d", this.appWidgetId), data.getStringExtra("parentTitle"));
            edit.commit();

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
            this.setResult(RESULT_OK, resultValue);

            // Called after the preferences are committed, so the subclass reads the new values.
            this.onWidgetReady(this.appWidgetId);

            this.finish();
        }
    }

    /**
     * Subclasses must implement to start widget initialization
     */
    protected abstract void onWidgetReady(int appWidgetId);
}
