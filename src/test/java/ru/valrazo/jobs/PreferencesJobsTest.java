/*
 * Tests that drive the settings screen as a user would: they tap rows, set list values, and pause
 * the activity controller so the choices are applied. After that they check both the stored
 * SharedPreferences and the values ValraZo.getSettings() holds. The backup and restore tests go
 * through the path dialog, then build the ProgressDialog activity the dialog starts and wait for
 * it to finish. Data set up before the backup is changed or deleted before the restore, so any
 * value read afterwards can only have come from the file.
 */
package ru.valrazo.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import ru.qualatix.greader.model.Feed;
import ru.seldalin.progress.ProgressDialog;
import ru.valrazo.Settings;
import ru.valrazo.Theme;
import ru.valrazo.ValraZo;
import ru.valrazo.host.AppHost;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.FeedPreferences;
import ru.valrazo.model.FontFamily;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;
import ru.valrazo.ui.preferences.PreferencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the settings screen stores every choice, Settings applies it, and backup/restore round-trips. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobsTest {
	/**
	 * Gives each test its own app host. AppHost.addAccount and AppHost.await are used under it.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/**
	 * The default preferences of the application, the store the screen writes and Settings reads.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the row of {@code key} in the screen's list, as the user does. */
	private static void tap(PreferencesActivity a, String key) {
		// Finds the adapter row whose item is this Preference object, by identity, and clicks it
		// the way a tap does, so the screen's own click handling runs.
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		Preference p = a.findPreference(key);
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) == p) {
				lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
				return;
			}
		}
		// A key the screen does not list fails the test.
		throw new AssertionError(key + " is not on the screen");
	}

	/** Confirms the path dialog a backup/restore tap opens, with {@code path} typed in, and runs the task. */
	private static void confirmPath(PreferencesActivity a, String path) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The path dialog's custom view holds the EditText as its first child.
		EditText input = (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
		// The dialog offers a default path ending in the backup file name; the test then replaces
		// it.
		assertTrue(input.getText().toString().endsWith("ValraZo.backup.xml"));
		input.setText(path);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the OK click, including starting the task
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		Intent run = shadowOf(a).getNextStartedActivity();
		// Robolectric does not launch started activities, so the progress screen that runs the
		// task is built from the intent.
		ProgressDialog p = Robolectric.buildActivity(ProgressDialog.class, run).setup().get();
		AppHost.await("the task to finish", p::isFinishing);
	}

	@Test
	public void choicesAreStoredAndAppliedOnLeaving() {
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
		PreferencesActivity a = c.get();
		// The swipe action is enabled exactly when scrolling is off.
		assertTrue(a.findPreference("swipe_left_action").isEnabled() != ValraZo.getSettings().scrollEnabled);
		tap(a, "scrolling_enabled");
		tap(a, "mark_auto");
		// Each tap toggles a checkbox from its current value.
		tap(a, "justify_text");
		((ListPreference) a.findPreference("article_font")).setValue("ROBOTO");
		((EditTextPreference) a.findPreference("post_font_size")).setText("21");
		// The tap is stored at once, while Settings keeps the old value until pause.
		assertFalse(prefs().getBoolean("scrolling_enabled", true));
		assertTrue("swipes come back when scrolling is off", a.findPreference("swipe_left_action").isEnabled());
		assertFalse("mark_auto locks goto_feeds_empty", a.findPreference("goto_feeds_empty").isEnabled());

		// Settings take up the stored choices only when the screen is left.
		c.pause();
		assertFalse(ValraZo.getSettings().scrollEnabled);
		assertTrue(ValraZo.getSettings().markAuto);
		assertTrue(ValraZo.getSettings().justify);
		assertEquals(FontFamily.ROBOTO, ValraZo.getSettings().fontFamily);
		assertEquals(21, ValraZo.getSettings().fontSize);
	}

	@Test
	public void everyOfferedChoiceIsAcceptedBySettings() {
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
		// The count of list preferences found anywhere in the screen tree.
		int lists = setEveryChoice(c, c.get().getPreferenceScreen(), 0);
		assertTrue(lists > 10);
	}

	/** Each value of each list preference in turn, each time applied as on leaving the screen. */
	private static int setEveryChoice(ActivityController<PreferencesActivity> c, PreferenceGroup g, int n) {
		// Groups are walked recursively so nested categories are covered, and n is carried through
		// the recursion.
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (p instanceof PreferenceGroup) {
				n = setEveryChoice(c, (PreferenceGroup) p, n);
			} else if (p instanceof ListPreference) {
				for (CharSequence v : ((ListPreference) p).getEntryValues()) {
					((ListPreference) p).setValue(v.toString());
					// Each value is applied through a pause and resume. Any value Settings cannot
					// take therefore fails the test on that value.
					c.pause().resume();
					assertEquals(p.getKey(), v.toString(), prefs().getString(p.getKey(), null));
				}
				// Counts list preferences, not values.
				n++;
			}
		}
		return n;
	}

	/** A theme stored under a legacy name keeps its colours: the white one light, the black one dark. */
	@Test
	public void legacyThemeNamesKeepTheirColours() {
		prefs().edit().putString("post_theme", "WHITE_WITH_J").commit();
		// initSettings reads the stored theme again, so the legacy name is converted here.
		ValraZo.initSettings();
		assertEquals(Theme.LIGHT, Settings.getTheme());
		prefs().edit().putString("post_theme", "BLACK_WITH_J").commit();
		ValraZo.initSettings();
		assertEquals(Theme.DARK, Settings.getTheme());
	}

	@Test
	public void legacyOpenKeysAndLocaleFollowTheScreen() {
		// The screen opens with old keys already stored, as it would after an upgrade.
		prefs().edit().putBoolean("open_web", true).putString("locale", "ru").commit();
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
		PreferencesActivity a = c.get();
		// The old open_web key shows up as the open_web_new checkbox.
		assertTrue(((CheckBoxPreference) a.findPreference("open_web_new")).isChecked());
		assertFalse("the system locale rules on ICS and later", a.findPreference("locale").isEnabled());

		// Unchecking it turns off both opening the web page and opening the cached copy.
		tap(a, "open_web_new");
		c.pause();
		assertFalse(ValraZo.getSettings().openWeb);
		assertFalse(ValraZo.getSettings().openCached);
		// The stored locale still reaches the static field, though its row is disabled.
		assertEquals(new Locale("ru"), PreferencesActivity.locale);
	}

	@Test
	public void backupAndRestoreRoundTrip() throws Exception {
		long acc = AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		Feed f = new Feed(0L, "feed/http://example.org/rss", "Example", 0L);
		// The feed is stored under the account, which gives it the id its preferences are saved
		// with.
		ValraZo.getNewSyncDao().updateFeed(acc, f, 0, false);
		ValraZo.getWriteDao().saveFeedPrefs(f.id, true, true, false, true, false, false, false, Mobilizers.READABILITY, false);
		AccountPreferencesActivity.getAccountSharedPreferences(acc, RuntimeEnvironment.getApplication()).edit().putString("a_auto_sync_time", "180").commit();
		// last_version_code is stored so the restore can show it is skipped.
		prefs().edit().putString("article_font", "ROBOTO").putInt("last_version_code", 1).commit();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "job15-backup.xml");

		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
		tap(c.get(), "backup");
		confirmPath(c.get(), file.getPath());
		// The written XML holds the account and the feed's mobilizer choice.
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(xml.contains("<account id=\"bob@bazqux.com\""));
		assertTrue(xml.contains("mobilizer=\"READABILITY\""));

		ValraZo.getWriteDao().deleteAccount(acc);
		// The account is removed and both global values are changed, so anything found after the
		// restore came from the file.
		prefs().edit().putString("article_font", "SERIF").putInt("last_version_code", 5).commit();
		tap(c.get(), "restore");
		confirmPath(c.get(), file.getPath());
		assertEquals("ROBOTO", prefs().getString("article_font", null));
		assertEquals("the version code is never restored", 5, prefs().getInt("last_version_code", 0));
		// Gets the id of the account the restore recreated.
		long restored = ValraZo.getWriteDao().insertOrFindAccount("bob@bazqux.com", "x", AccountType.BAZQUX, true, null, null, null);
		assertEquals("180", AccountPreferencesActivity.getAccountSharedPreferences(restored, RuntimeEnvironment.getApplication()).getString("a_auto_sync_time", null));
		Feed again = new Feed(0L, "feed/http://example.org/rss", "Example", 0L);
		// The feed is added again under the restored account, and its preferences are read by its
		// new id. They must be the backed-up ones, matched by the feed's stream id.
		ValraZo.getNewSyncDao().updateFeed(restored, again, 0, false);
		FeedPreferences fp = ValraZo.getReadDao().getFeedPrefs(again.id);
		assertTrue(fp.custom && fp.openWeb && fp.loadContent && !fp.openCached);
		assertEquals(Mobilizers.READABILITY, fp.mobilizer);
	}

	@Test
	public void restoreFromAMissingFileSaysSo() {
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
		tap(c.get(), "restore");
		confirmPath(c.get(), new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.xml").getPath());
		// A path with no file ends with the not-found toast rather than an error.
		assertEquals(c.get().getString(ru.valrazo.R.string.restore_not_found), ShadowToast.getTextOfLatestToast());
	}
}
