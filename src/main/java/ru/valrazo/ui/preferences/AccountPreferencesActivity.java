/*
 * Edits one account's sync and download settings by staging them in the default preferences file,
 * which the preference screen reads and writes, and saving them to a per-account file when the
 * screen pauses. onCreate copies the listed "a_" keys from the account file into the default file
 * before the screen is built. onPause copies them back and reinitialises auto-sync. A change
 * listener keeps the "only unread" and "Wi-Fi only" options enabled only while some content
 * download is switched on. getPreferences lets other code read either the account's own values or
 * the global un-prefixed ones, chosen by the account's custom-settings flag.
 */
package ru.valrazo.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Map;

import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.sync.newtasks.NewSyncTask;

/**
 * Acts as its own listener for the delete button, the confirmation dialog and changes in the
 * default preferences.
 */
public final class AccountPreferencesActivity extends SherlockPreferenceActivity implements
		DialogInterface.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
		View.OnClickListener {

	/**
	 * The preference screen binds to this file, so it holds this account's "a_" values only while
	 * the screen is open.
	 */
	public SharedPreferences dp; // Default preferences
	/**
	 * Per-account file named "account_" plus the id; it is the lasting store for the "a_" keys.
	 */
	public SharedPreferences p; // Preferences for concrete account
	private CheckBoxPreference loadWeb; // Load content
	private CheckBoxPreference loadImages; // Load images
	private CheckBoxPreference loadAudio; // Load audio podcasts
	private CheckBoxPreference loadVideo; // Load video podcasts
	private Preference loadUnread; // Load only unread
	private Preference loadWiFiOnly; // Load over WiFi
	private Button btnDelete;

	/**
	 * Only these keys are moved by copy in either direction, so a setting not listed here is never
	 * staged or saved.
	 */
	public static final String[] keys = { "a_max_unread_age", "a_max_read_age",
			"a_auto_sync", "a_auto_sync_time", "a_auto_sync_wifi_only",
			"a_auto_sync_wifi_connected", "a_custom_settings", "a_load_images",
			"a_load_images_wifi_only", "a_load_images_unread", "a_load_offline_starred",
			"a_auto_sync_not_more_often", "a_auto_sync_not_more_often_time", "a_auto_sync_startup",
			"a_load_audio_podcasts", "a_load_video_podcasts", "a_load_content_new",
			"a_max_favourites_age", "a_max_unread_fetch", "a_auto_sync_charge_only",
			"a_auto_sync_charge_connected", "a_full_text_service" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.getTheme().themeOnlyActionBarResourceId);
		// Both extras are read without checks, so the launching intent must carry them.
		long accountId = getIntent().getExtras().getLong("accountId");
		String accountName = getIntent().getExtras().getString("accountName");
		dp = PreferenceManager.getDefaultSharedPreferences(this);
		p = getAccountSharedPreferences(accountId, this);
		// Runs before super.onCreate and addPreferencesFromResource so the widgets show this
		// account's values and not those left by the last account edited; keys the account never
		// stored are removed, so the screen falls back to its declared defaults.
		copy(dp, p);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.account_preferences);
		setContentView(R.layout.preferences_account);
		setTitle(accountName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_manage_accounts);
		btnDelete = (Button) findViewById(R.id.preferences_account_delete);
		btnDelete.setOnClickListener(this);
		loadWeb = (CheckBoxPreference) findPreference("a_load_content_new");
		loadImages = (CheckBoxPreference) findPreference("a_load_images");
		loadAudio = (CheckBoxPreference) findPreference("a_load_audio_podcasts");
		loadVideo = (CheckBoxPreference) findPreference("a_load_video_podcasts");
		loadUnread = findPreference("a_load_images_unread");
		loadWiFiOnly = findPreference("a_load_images_wifi_only");
		// In online mode the four download boxes stay visible but locked; otherwise the "disabled"
		// entry is dropped from the "load_data" category, so it shows only in online mode.
		if (ModeManager.isOnline()) {
			loadWeb.setEnabled(false);
			loadImages.setEnabled(false);
			loadAudio.setEnabled(false);
			loadVideo.setEnabled(false);
		} else { // remove "disabled" preference
			((PreferenceCategory) findPreference("load_data"))
					.removePreference(findPreference("disabled"));
		}
		// Sets the starting enabled state of the two dependent options from the values just copied
		// in.
		checkLoad();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens on dp, not p, because the screen writes to the default file; registering only
		// while resumed means a paused screen gets no callbacks.
		dp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dp.unregisterOnSharedPreferenceChangeListener(this);
		// Saves the staged values back to the account file; doing it in onPause means leaving by
		// back, up or finish all save.
		copy(p, dp);
		// Runs after the synchronous commit, so any auto-sync setup that reads the account file
		// sees the new values.
		NewSyncTask.initAutoSync();
	}

	/**
	 * Destination comes first: copy(dp, p) loads an account into the default file and copy(p, dp)
	 * saves it back; commit writes synchronously.
	 */
	public static void copy(SharedPreferences to, SharedPreferences from) {
		SharedPreferences.Editor editor = copyAndDontCommit(to, from);
		editor.commit();
	}

	public static SharedPreferences.Editor copyAndDontCommit(SharedPreferences to,
			SharedPreferences from) {
		SharedPreferences.Editor editor = to.edit();
		Map<String, ?> map = from.getAll();
		for (String key : keys) {
			Object value = map.get(key);
			// A key missing from the source is removed from the destination, so afterwards every
			// listed key matches the source; a non-null value of any other type is skipped and the
			// destination keeps its old value.
			if (value != null) {
				if (value instanceof String) {
					editor.putString(key, (String) value);
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long) value);
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float) value);
				}
			} else {
				editor.remove(key);
			}
		}
		// Returned uncommitted so a caller can add its own edits and commit once.
		return editor;
	}

	public static SharedPreferences getAccountSharedPreferences(long accountId, Context ctx) {
		// Each account id maps to its own private file; id 7 gives "account_7".
		return ctx.getSharedPreferences("account_" + accountId, Context.MODE_PRIVATE);
	}

	public static AccountPreferences getPreferences(long accountId, Context ctx) {
		SharedPreferences ap = getAccountSharedPreferences(accountId, ctx);
		// False when unset, so an account never marked custom reads the global settings.
		boolean custom = ap.getBoolean("a_custom_settings", false);
		AccountPreferences preferences;
		if (custom) {
			// Account
			final boolean autoSync = ap.getBoolean("a_auto_sync", false);
			// Numbers are stored as strings; with nothing stored this gives 60, and a stored
			// string that is not an integer throws NumberFormatException.
			final int autoSyncTime = Integer.valueOf(ap.getString("a_auto_sync_time", "60"));
			final boolean autoSyncWifiOnly = ap.getBoolean("a_auto_sync_wifi_only", false);
			final boolean autoSyncWifiConnected = ap.getBoolean("a_auto_sync_wifi_connected", false);
			final boolean autoSyncChargeOnly = ap.getBoolean("a_auto_sync_charge_only", false);
			final boolean autoSyncChargeConnected = ap.getBoolean("a_auto_sync_charge_connected",
					false);
			final boolean loadImages = ap.getBoolean("a_load_images", false);
			final boolean loadImagesWiFiOnly = ap.getBoolean("a_load_images_wifi_only", false);
			final boolean loadImagesUnread = ap.getBoolean("a_load_images_unread", true);
			final boolean loadOfflineStarred = ap.getBoolean("a_load_offline_starred", true);
			final boolean doNotSyncTooOften = ap.getBoolean("a_auto_sync_not_more_often", false);
			final int minSyncTime = Integer.valueOf(ap
					.getString("a_auto_sync_not_more_often_time", "15"));
			final boolean syncAtStartup = ap.getBoolean("a_auto_sync_startup", false);
			final boolean loadAudio = ap.getBoolean("a_load_audio_podcasts", false);
			final boolean loadVideo = ap.getBoolean("a_load_video_podcasts", false);
			final boolean loadContent = ap.getBoolean("a_load_content_new", false);
			// The service is stored by enum name and defaults to INSTAPAPER.
			final Mobilizers mob = Mobilizers.parse(ap.getString("a_full_text_service",
					Mobilizers.INSTAPAPER.name()));
			final int maxReadAge = Integer.valueOf(ap.getString("a_max_read_age", "3"));
			final int maxFavouritesAge = Integer.parseInt(ap.getString("a_max_favourites_age", "91"));
			final int maxUnreadFetch = Integer.parseInt(ap.getString("a_max_unread_fetch", "1000"));
			// The twenty values go to the constructor in this fixed order, which differs from the
			// order they were read (loadContent, loadVideo, loadAudio, then the charge flags after
			// the ages); the global branch passes them the same way.
			preferences = new AccountPreferences(autoSync, autoSyncTime, autoSyncWifiOnly,
					autoSyncWifiConnected, loadImages, loadImagesWiFiOnly, loadImagesUnread,
					loadOfflineStarred, doNotSyncTooOften, minSyncTime, syncAtStartup, loadContent,
					loadVideo, loadAudio, mob, maxReadAge, maxFavouritesAge, autoSyncChargeConnected,
					autoSyncChargeOnly, maxUnreadFetch);
		} else {
			// The global branch reads the un-prefixed keys of the default file, not the "a_"
			// copies that this screen stages there.
			ap = PreferenceManager.getDefaultSharedPreferences(ctx);
			// Global
			final boolean autoSync = ap.getBoolean("auto_sync", false);
			final int autoSyncTime = Integer.valueOf(ap.getString("auto_sync_time", "60"));
			final boolean autoSyncWifiOnly = ap.getBoolean("auto_sync_wifi_only", true);
			final boolean autoSyncWifiConnected = ap.getBoolean("auto_sync_wifi_connected", false);
			final boolean autoSyncChargeOnly = ap.getBoolean("auto_sync_charge_only", false);
			final boolean autoSyncChargeConnected = ap.getBoolean("auto_sync_charge_connected",
					false);
			final boolean loadImages = ap.getBoolean("load_images", false);
			final boolean loadImagesWiFiOnly = ap.getBoolean("load_images_wifi_only", false);
			final boolean loadImagesUnread = ap.getBoolean("load_images_unread", true);
			final boolean loadOfflineStarred = ap.getBoolean("load_offline_starred", true);
			final boolean doNotSyncTooOften = ap.getBoolean("auto_sync_not_more_often", false);
			final int minSyncTime = Integer.valueOf(ap.getString("auto_sync_not_more_often_time",
					"15"));
			final boolean syncAtStartup = ap.getBoolean("auto_sync_startup", false);
			final boolean loadAudio = ap.getBoolean("load_audio_podcasts", false);
			final boolean loadVideo = ap.getBoolean("load_video_podcasts", false);
			final boolean loadContent = ap.getBoolean("load_content_new", false);
			final Mobilizers mob = Mobilizers.parse(ap.getString("full_text_service",
					Mobilizers.INSTAPAPER.name()));
			final int maxFavouritesAge = Integer.parseInt(ap.getString("max_favourites_age", "91"));
			final int maxUnreadFetch = Integer.parseInt(ap.getString("max_unread_fetch", "1000"));
			final int maxReadAge = Integer.valueOf(ap.getString("max_read_age", "3"));
			preferences = new AccountPreferences(autoSync, autoSyncTime, autoSyncWifiOnly,
					autoSyncWifiConnected, loadImages, loadImagesWiFiOnly, loadImagesUnread,
					loadOfflineStarred, doNotSyncTooOften, minSyncTime, syncAtStartup, loadContent,
					loadVideo, loadAudio, mob, maxReadAge, maxFavouritesAge, autoSyncChargeConnected,
					autoSyncChargeOnly, maxUnreadFetch);
		}
		return preferences;
	}

	@Override
	public void onClick(View view) {
		if (view == btnDelete) {
			// Only the positive button gets this activity as listener; cancel passes null and just
			// closes the dialog.
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.preferences_account_dialog_title).setMessage(R.string.preferences_account_dialog_message).setPositiveButton(R.string.preferences_account_dialog_delete_account, this).setNegativeButton(R.string.preferences_account_dialog_cancel, null).show();
		}
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Reached only from the dialog's delete button, so the button index is not checked; the
		// account id is read again from the launching intent.
		ValraZo.getWriteDao().deleteAccount(getIntent().getExtras().getLong("accountId"));
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the four download switches change the outcome of checkLoad; all other keys are
		// ignored.
		if ("a_load_content_new".equals(key) || "a_load_images".equals(key)
				|| "a_load_audio_podcasts".equals(key) || "a_load_video_podcasts".equals(key)) {
			checkLoad();
		}
	}

	private void checkLoad() {
		// Example: with ModeManager.isOnline() false and only images checked, both dependent
		// options are enabled; unchecking images disables them again. In online mode both stay
		// disabled whatever the boxes hold.
		if (!ModeManager.isOnline()
				&& (loadWeb.isChecked() || loadAudio.isChecked() || loadVideo.isChecked() || loadImages
						.isChecked())) {
			loadUnread.setEnabled(true);
			loadWiFiOnly.setEnabled(true);
		} else {
			loadUnread.setEnabled(false);
			loadWiFiOnly.setEnabled(false);
		}
	}
}
