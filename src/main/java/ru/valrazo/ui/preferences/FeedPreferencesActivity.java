/*
 * Edits one feed's settings by writing its DAO-stored values into the default preferences under
 * "f_" keys before the screen is built and saving them back through the DAO when the screen
 * pauses, with preEdit and postEdit called around the edit on the same four open-mode keys.
 */
package ru.valrazo.ui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.FeedPreferences;

public final class FeedPreferencesActivity extends PreferenceActivity {

	public SharedPreferences dp; // Default preferences
	private long feedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		feedId = getIntent().getExtras().getLong("feedId");
		String feedName = getIntent().getExtras().getString("feedName");
		dp = PreferenceManager.getDefaultSharedPreferences(this);
		// Read prefs from feed
		try {
			// Any failure reading the feed's settings is rethrown unchecked, so onCreate stops
			// instead of showing values left in the default file by another feed.
			FeedPreferences preferences = ValraZo.getReadDao().getFeedPrefs(feedId);
			SharedPreferences.Editor editor = dp.edit();
			editor.putBoolean("f_custom_preferences", preferences.custom);
			editor.putBoolean("f_open_web", preferences.openWeb);
			editor.putBoolean("f_open_cached", preferences.openCached);
			editor.putBoolean("f_load_content_new", preferences.loadContent);
			editor.putBoolean("f_load_images", preferences.loadImages);
			editor.putBoolean("f_load_audio_podcasts", preferences.loadAudio);
			editor.putBoolean("f_load_video_podcasts", preferences.loadVideo);
			editor.putString("f_full_text_service", preferences.mobilizer.name());
			editor.putBoolean("f_ignore", preferences.ignore);
			// Committed before super.onCreate so the widgets show this feed's values.
			editor.commit();
			PreferencesActivity.preEdit(dp, "f_open_web", "f_open_cached",
					"f_open_web_new", "f_open_only_cached");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.feed_preferences);
		setTitle(getString(R.string.preferences_feed_settings) + ": " + feedName);
		CheckBoxPreference preloadWeb = (CheckBoxPreference) findPreference("f_load_content_new");
		CheckBoxPreference preloadImages = (CheckBoxPreference) findPreference("f_load_images");
		CheckBoxPreference preloadAudio = (CheckBoxPreference) findPreference("f_load_audio_podcasts");
		CheckBoxPreference preloadVideo = (CheckBoxPreference) findPreference("f_load_video_podcasts");
		CheckBoxPreference ignore = (CheckBoxPreference) findPreference("f_ignore");
		// Online mode locks the four download boxes and the ignore box; otherwise the "disabled"
		// entry is removed from "load_data".
		if (ModeManager.isOnline()) {
			preloadWeb.setEnabled(false);
			preloadImages.setEnabled(false);
			preloadAudio.setEnabled(false);
			preloadVideo.setEnabled(false);
			ignore.setEnabled(false);
		} else { // remove "disabled" preference
			((PreferenceCategory) findPreference("load_data"))
					.removePreference(findPreference("disabled"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Called before the values are read for saving, mirroring preEdit in onCreate; the
		// defaults passed below matter only if a key is missing, since onCreate wrote each of
		// them.
		PreferencesActivity.postEdit(dp, "f_open_web", "f_open_cached",
				"f_open_web_new", "f_open_only_cached");
		// Write prefs to feed
		ValraZo.getWriteDao().saveFeedPrefs(
				feedId,
				dp.getBoolean("f_custom_preferences", false),
				dp.getBoolean("f_open_web", false),
				dp.getBoolean("f_open_cached", true),
				dp.getBoolean("f_load_content_new", false),
				dp.getBoolean("f_load_images", false),
				dp.getBoolean("f_load_audio_podcasts", false),
				dp.getBoolean("f_load_video_podcasts", false),
				Mobilizers.parse(dp.getString("f_full_text_service",
						Mobilizers.INSTAPAPER.name())),
				dp.getBoolean("f_ignore", false));
	}
}
