/*
 * Robolectric tests of the feeds tree, its menu and per-feed preferences, each run after the app's
 * own full sync of one BAZQUX account against StandIns. count reads single numbers or ids from the
 * database. listeners counts live entries in the static listener registries of Sync and
 * ModeManager through reflection. rows renders every group and child view from the adapter into an
 * ordered label-to-unread map. tree waits for groups, expands them, and waits for their feeds.
 * readOnServer checks a post's tags on the server side after the app marks items read.
 */
package ru.valrazo.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;


import ru.melvono.common.logs.Logs;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.Theme;
import ru.valrazo.ValraZo;
import ru.valrazo.host.AppHost;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.FeedPreferences;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.plugins.PluginsActivity;
import ru.valrazo.stubs.StandIns;
import ru.valrazo.ui.about.AboutActivity;
import ru.valrazo.ui.accounts.AccountsActivity;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.ui.feeds.FeedListActivity;
import ru.valrazo.ui.feeds.FeedsFragment;
import ru.valrazo.ui.feeds.FeedsMenuFeature;
import ru.valrazo.ui.preferences.FeedPreferencesActivity;
import ru.valrazo.ui.preferences.PreferencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the feeds tree of a synced account, its menu, and per-feed preferences. */
@RunWith(RobolectricTestRunner.class)
public class FeedListJobsTest {
	@Rule
	public final AppHost host = new AppHost();

	/** The app's own full sync of Bob's stand-in account: 4 feeds, 6 unread posts. */
	@Before
	public void sync() {
		syncBob();
	}

	static long syncBob() {
		long account = AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		// execute() runs the sync in the background; the wait needs both no sync running and some
		// posts stored, so it cannot pass before the sync has begun.
		new FullSyncTask(account, null).execute();
		AppHost.await("the full sync", () -> !Sync.isSyncing(null) && count("select count(*) from post") > 0);
		return account;
	}

	static int count(String sql, String... args) {
		Cursor c = ValraZo.db.rawQuery(sql, args);
		try {
			// The first column of the first row is returned, or 0 for no rows; it also fetches a
			// single _id, as feedLongPressOpensItsPreferencesWhichAreSaved does.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** How many live listeners of {@code type} the static registry {@code owner.field} holds (Sync or ModeManager). */
	static long listeners(Class<?> owner, String field, Class<?> type) {
		Collection<?> all = ReflectionHelpers.getStaticField(owner, field);
		// An entry is either a Reference or an array whose first item is one; a cleared reference
		// yields null, which isInstance rejects, so only listeners still reachable are counted.
		return all.stream().map(e -> ((Reference<?>) (e instanceof Object[] ? ((Object[]) e)[0] : e)).get()).filter(type::isInstance).count();
	}

	/** Label → unread count of every shown row, categories expanded. */
	static Map<String, String> rows(ExpandableListView list) {
		// LinkedHashMap keeps the on-screen order; rows with the same label overwrite each other,
		// and the last one wins.
		Map<String, String> rows = new LinkedHashMap<String, String>();
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// The views are built fresh from the adapter, not taken from the list, so rows
			// scrolled off screen are included too.
			put(rows, a.getGroupView(g, false, null, list));
			for (int c = 0; c < a.getChildrenCount(g); c++)
				put(rows, a.getChildView(g, c, false, null, list));
		}
		return rows;
	}

	private static void put(Map<String, String> rows, View v) {
		rows.put(((TextView) v.findViewById(R.id.feeds_label)).getText().toString(),
				((TextView) v.findViewById(R.id.feeds_unread)).getText().toString());
	}

	static ExpandableListView tree(FeedListActivity a) {
		ExpandableListView list = (ExpandableListView) a.findViewById(android.R.id.list);
		AppHost.await("the feeds tree", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			list.expandGroup(g);
		// The feeds of a category appear later than the groups, hence this second wait for a known
		// feed.
		AppHost.await("the feeds of the categories", () -> rows(list).containsKey("Tech Daily"));
		return list;
	}

	private static boolean readOnServer(String hexId) {
		// The id is parsed as hexadecimal into the key of the server's tag map; for example,
		// "1002" becomes 4098.
		return StandIns.user("bob@bazqux.com").tags.get(Long.parseLong(hexId, 16)).contains("state/com.google/read");
	}

	/** Job 10: the synced tree with unread counts; mark all read; the show-all filter; a theme switch. */
	@Test
	public void treeShowsUnreadCountsAndTheMenuMarksFiltersAndSwitchesTheme() {
		FeedListActivity a = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		ExpandableListView list = tree(a);
		Map<String, String> rows = rows(list);
		assertEquals("6", rows.get("All items"));
		assertEquals("2", rows.get("Tech"));
		assertEquals("2", rows.get("Tech Daily"));
		assertEquals("1", rows.get("Science Weekly"));
		assertEquals("2", rows.get("Cast Hour"));
		assertEquals("1", rows.get("Odds and Ends"));
		assertEquals("", rows.get("starred"));
		assertFalse(Settings.isShowAll());

		// Mark all asks for confirmation first; the wait needs the server to show posts read and
		// the feed to drop out of the unread-only tree.
		assertTrue(shadowOf(a).clickMenuItem(R.id.green_markAll));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.await("all marked read", () -> readOnServer("1002") && readOnServer("4002") && !rows(list).containsKey("Tech Daily"));
		// With nothing unread, the All items row shows an empty string rather than 0.
		assertEquals("", rows(list).get("All items"));
		assertEquals(0, count("select count(*) from post where read_status < 2"));

		// Show-all lists the read feeds again, with empty unread counts.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_all_unread));
		assertTrue(Settings.isShowAll());
		AppHost.await("read feeds listed again", () -> rows(list).containsKey("Tech Daily"));
		assertEquals("", rows(list).get("Cast Hour"));

		// Switching the theme closes this screen and starts a new FeedListActivity.
		assertTrue(shadowOf(a).clickMenuItem(R.id.theme_Dark));
		assertEquals(Theme.DARK, Settings.getTheme());
		assertTrue(a.isFinishing());
		assertEquals(FeedListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 10: rotation lock, and the plugins, about, preferences and accounts screens. */
	@Test
	public void menuLocksRotationAndOpensTheOtherScreens() {
		FeedListActivity a = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		// 0 means no rotation lock; the first click stores the current rotation and applies it
		// later, and the second click clears it again.
		assertEquals(0, Settings.getRotationLock());
		assertTrue(shadowOf(a).clickMenuItem(R.id.rotation));
		assertEquals(a.getCurrentRotation(), Settings.getRotationLock());
		AppHost.await("the rotation lock applied", () -> a.getRequestedOrientation() == a.getCurrentRotation());
		assertTrue(shadowOf(a).clickMenuItem(R.id.rotation));
		assertEquals(0, Settings.getRotationLock());
		Class<?>[] screens = {PluginsActivity.class, AboutActivity.class, PreferencesActivity.class, AccountsActivity.class};
		int[] items = {R.id.green_plugins, R.id.green_about, R.id.preferences, R.id.menu_accounts};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Job 10: with Debug log on, Send logs shares the app's recent log. */
	@Test
	public void sendLogsSharesTheAppsRecentLog() {
		PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx()).edit().putBoolean("debug_mode", true).commit();
		// initSettings reloads the preference into the app, so Debug log is on before the screen
		// starts.
		ValraZo.initSettings();
		FeedListActivity a = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		// The last log line with the app's tag is taken; get() throws if the app logged nothing
		// under that tag.
		ShadowLog.LogItem logged = ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith(Logs.TAG)).reduce((x, y) -> y).get();
		assertTrue(shadowOf(a).clickMenuItem(R.id.send_logs));
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(logged.tag + ": " + logged.msg));
	}

	/** Job 10: after its view is destroyed and made again, the tree still reloads when its content changes. */
	@Test
	public void treeRecreatedStillFollowsContentChanges() {
		FeedListActivity a = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		tree(a);
		FeedsFragment feeds = (FeedsFragment) a.getSupportFragmentManager().findFragmentById(R.id.Feeds);
		// Detaching and attaching the fragment destroys its view and makes it again; show()
		// reloads that new view.
		a.getSupportFragmentManager().beginTransaction().detach(feeds).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		a.getSupportFragmentManager().beginTransaction().attach(feeds).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		feeds.show(feeds.getAccount());
		ExpandableListView list = feeds.getList();
		AppHost.await("the tree again", () -> rows(list).containsKey("Tech"));
		// The change goes straight to the database, so the notifyChange on the provider's URI is
		// what must reach the recreated tree.
		ValraZo.db.execSQL("update cat set label = 'Gadgets' where label = 'Tech'");
		a.getContentResolver().notifyChange(ContentProvider.CONTENT_URI_ROOT_FEED_ITEM, null);
		AppHost.await("the changed label", () -> rows(list).containsKey("Gadgets"));
	}

	/** Job 10: a screen recreated by a rotation leaves only the new screen and its menu listening to sync and modes. */
	@Test
	public void recreatedScreenLeavesOneMenuListeningToSync() {
		ActivityController<FeedListActivity> c = Robolectric.buildActivity(FeedListActivity.class).setup();
		FeedListActivity old = c.get();
		// The old screen is destroyed; it and its menu must no longer count as live listeners, so
		// each registry holds exactly one of each type.
		c.recreate();
		assertTrue(old.isDestroyed());
		assertEquals(1, listeners(Sync.class, "listeners", FeedsMenuFeature.class));
		assertEquals(1, listeners(Sync.class, "listeners", FeedListActivity.class));
		assertEquals(1, listeners(ModeManager.class, "listeners", FeedListActivity.class));
	}

	/** Job 11: a long press on a feed opens its preferences; what is set there is stored for the feed. */
	@Test
	public void feedLongPressOpensItsPreferencesWhichAreSaved() {
		FeedListActivity a = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		ExpandableListView list = tree(a);
		// Group 2, child 0 is the first feed of the third group; its flat position minus the first
		// visible position gives its index among the list's child views.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
		long feedId = list.getExpandableListAdapter().getChildId(2, 0);
		// count returns the single _id here, tying the adapter's child id to the feed's row.
		assertEquals(feedId, count("select _id from feed where title = 'Tech Daily'"));
		assertTrue(list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition())));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.preferences_feed_settings), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(FeedPreferencesActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Tech Daily", open.getStringExtra("feedName"));

		ActivityController<FeedPreferencesActivity> pc = Robolectric.buildActivity(FeedPreferencesActivity.class, open).setup();
		FeedPreferencesActivity prefs = pc.get();
		assertFalse(((CheckBoxPreference) prefs.findPreference("f_custom_preferences")).isChecked());
		((CheckBoxPreference) prefs.findPreference("f_custom_preferences")).setChecked(true);
		((CheckBoxPreference) prefs.findPreference("f_open_only_cached")).setChecked(false);
		((ListPreference) prefs.findPreference("f_full_text_service")).setValue(Mobilizers.GOOGLE.name());
		// The preferences are written for the feed when the screen pauses, so they are read back
		// only after pause.
		pc.pause();
		FeedPreferences saved = ValraZo.getReadDao().getFeedPrefs(feedId);
		assertTrue(saved.custom);
		// openWeb is stored true once f_open_only_cached is cleared, so the two settings are
		// opposites.
		assertTrue(saved.openWeb);
		assertEquals(Mobilizers.GOOGLE, saved.mobilizer);
		// Only the edited feed gets custom preferences; another feed keeps custom false.
		assertFalse(ValraZo.getReadDao().getFeedPrefs(count("select _id from feed where title = 'Cast Hour'")).custom);
	}
}
