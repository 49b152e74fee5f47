package ru.valrazo.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.valrazo.R;
import ru.valrazo.ValraZo;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.seldalin.browser.OnlineMode;
import ru.valrazo.Settings;
import ru.valrazo.host.AppHost;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.model.AccountType;
import ru.valrazo.services.InitService;
import ru.valrazo.services.ValraZoService;
import ru.valrazo.stubs.StandIns;
import ru.valrazo.stubs.Store;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.newtasks.NewSyncTask;
import ru.valrazo.ui.SelectModeActivity;
import ru.valrazo.ui.feeds.FeedListActivity;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8, 16, 17 and 25: full sync from the feeds menu, auto sync, account preferences, sync mode, the sync service. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	@Rule
	public final AppHost host = new AppHost();

	/** One column of a query, row by row. */
	static List<String> column(String sql, String... args) {
		List<String> r = new ArrayList<String>();
		// Every value is read as a string, so callers parse numbers themselves. An empty result
		// gives an empty list, which makes a following get(0) throw.
		Cursor c = ValraZo.getDb().rawQuery(sql, args);
		try {
			while (c.moveToNext()) r.add(c.getString(0));
		} finally {
			// The cursor is closed even when reading a row fails.
			c.close();
		}
		return r;
	}

	/** Requests the stand-ins received whose text contains {@code part}. */
	static List<String> requests(String part) {
		List<String> r = new ArrayList<String>();
		// Matching is a plain substring test on each request's text. A short part such as
		// "/edit-tag" counts every request whose text contains it, and an empty part returns the
		// whole log in order.
		for (StandIns.Req q : StandIns.requests()) if (q.toString().contains(part)) r.add(q.toString());
		return r;
	}

	static void pref(String key, Object value) {
		// Only Boolean and String values are handled; any other type fails the String cast. commit
		// writes synchronously, so the next read already sees the value.
		if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx()).edit().putBoolean(key, (Boolean) value).commit();
		else PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx()).edit().putString(key, (String) value).commit();
	}

	static long bob() {
		// Adds the shared test account and returns its row id, which the other helpers take as the
		// account.
		return AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
	}

	static void awaitSync(long account) {
		// the sync and every task it started (a stopped one's children end later)
		AppHost.await("the full sync to end", () -> !Sync.isSyncing(null));
	}

	static long lastUpdated(long account) {
		// The tests expect 0 here until a full sync completes, which tells a finished sync apart
		// from a stopped or skipped one.
		return Long.parseLong(column("select last_updated from account where _id = ?", "" + account).get(0));
	}

	static Application app() {
		return (Application) ValraZo.getCtx().getApplicationContext();
	}

	/** The feed list with its menu's refresh clicked. */
	static ActivityController<FeedListActivity> refresh() {
		ActivityController<FeedListActivity> c = Robolectric.buildActivity(FeedListActivity.class).setup();
		// clickMenuItem returns false when no such item exists, so the assertion also proves the
		// refresh item is there. The sync starts from this click.
		assertTrue(shadowOf(c.get()).clickMenuItem(R.id.menu_refresh));
		return c;
	}

	/** Runs InitService as Android would on its start request; its registrations are per process, so they start empty. */
	static void runInitService() throws Exception {
		// These flags are statics and so outlive a single test within one JVM. Setting them back
		// to false makes InitService register its timer and connectivity receiver again, as it
		// would in a fresh process.
		for (String f : new String[] {"timerRegistered", "connectionRegistered"}) {
			Field x = InitService.class.getDeclaredField(f);
			x.setAccessible(true);
			x.set(null, false);
		}
		// Flags 0 and start id 1 stand for a single start request. The service ends with stopSelf,
		// which the wait watches for.
		final ServiceController<InitService> s = Robolectric.buildService(InitService.class).create().startCommand(0, 1);
		AppHost.await("InitService to stop itself", () -> shadowOf(s.get()).isStoppedBySelf());
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) ValraZo.getCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets a connected network of the given type, such as TYPE_WIFI or TYPE_MOBILE, as the
		// active one the app sees. The broadcast about it is sent separately by the caller.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Sends a broadcast and lets the receivers and any sync they start run; true when a full sync ran. */
	static boolean broadcastSyncs(long account, Intent intent) {
		long before = lastUpdated(account);
		ValraZo.getCtx().sendBroadcast(intent);
		// Idling the main looper runs the receivers, so any sync they start is already registered
		// when isFullSyncing is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		boolean started = Sync.isFullSyncing(account);
		awaitSync(account);
		// Ties the answer to real work: a started sync must raise last_updated, and a skipped one
		// must leave it unchanged.
		assertEquals(started, lastUpdated(account) > before);
		return started;
	}

	// Job 7 and 25: the feeds menu's refresh runs a full sync (full_sync on) under the sync service's foreground notification
	@Test
	public void refreshInTheFeedsMenuRunsAFullSync() {
		long account = bob();
		pref("full_sync", true);
		ValraZo.initSettings();
		// The service is created before the refresh so its foreground call can be checked. The
		// started-service list is cleared so the next started intent is the one the refresh asks
		// for.
		ValraZoService service = Robolectric.buildService(ValraZoService.class).create().get();
		shadowOf(app()).clearStartedServices();
		ActivityController<FeedListActivity> c = refresh();
		assertTrue(Sync.isFullSyncing(account));
		// Pausing leaves no screen in front, which is why the new-posts notification is expected
		// below.
		c.pause();
		awaitSync(account);
		// subscriptions, folders, order and counts, then the unread items
		assertEquals("[Cast Hour, Odds and Ends, Science Weekly, Tech Daily]", column("select title from feed where account_id = ? order by title", "" + account).toString());
		assertTrue(column("select label from cat where account_id = ?", "" + account).containsAll(java.util.Arrays.asList("Tech", "Science", "Audio")));
		assertEquals("[2]", column("select unread_server from feed where title = 'Tech Daily'").toString());
		assertEquals(6, column("select p._id from post p join feed f on f._id = p.feed_id where f.account_id = ? and p.read_status = 0", "" + account).size());
		// Each of these Reader API calls happens exactly once in a full sync; the path serves as
		// the assertion message.
		for (String path : new String[] {"/subscription/list", "/tag/list", "/unread-count", "/preference/stream/list", "/stream/items/ids", "/stream/items/contents"})
			assertEquals(path, 1, requests("bazqux.com/reader/api/0" + path).size());
		assertTrue(lastUpdated(account) > 0);
		// progress in the foreground service, then the "new posts" notification, as no screen is open
		assertEquals(ValraZoService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(5000, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(ValraZoService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		NotificationManager nm = (NotificationManager) ValraZo.getCtx().getSystemService(Context.NOTIFICATION_SERVICE);
		// After the sync the success notification is posted and the progress one removed. Both are
		// keyed by the account.
		assertNotNull(shadowOf(nm).getNotification(NewSyncTask.getSyncSuccessNotificationId(account)));
		assertNull(shadowOf(nm).getNotification(NewSyncTask.getSyncProgressNotificationId(account)));
	}

	// Job 25: the sync service, not yet running when the first task starts, goes into the foreground with it
	@Test
	public void theServiceStartedForTheFirstTaskGoesIntoTheForeground() {
		long account = bob();
		pref("full_sync", true);
		ValraZo.initSettings();
		shadowOf(app()).clearStartedServices();
		// Only the start intent is kept at this point. The service is built from that recorded
		// intent afterwards, the way Android would start it.
		refresh().pause();
		awaitSync(account);
		Intent start = shadowOf(app()).getNextStartedService();
		ValraZoService service = Robolectric.buildService(ValraZoService.class, start).create().startCommand(0, 1).get();
		assertEquals(5000, shadowOf(service).getLastForegroundNotificationId());
	}

	// Job 7: a second refresh while syncing stops the sync
	@Test
	public void refreshWhileSyncingStopsTheSync() {
		long account = bob();
		pref("full_sync", true);
		ValraZo.initSettings();
		ActivityController<FeedListActivity> c = refresh();
		// A second click while the first sync is still running stops it. No item contents are
		// fetched and last_updated stays 0.
		assertTrue(shadowOf(c.get()).clickMenuItem(R.id.menu_refresh));
		awaitSync(account);
		assertEquals(0, lastUpdated(account));
		assertEquals(0, requests("/stream/items/contents").size());
	}

	// Job 7: a local read and star change is pushed before the items are loaded again
	@Test
	public void fullSyncPushesPendingStatusChangesFirst() {
		long account = bob();
		pref("full_sync", true);
		ValraZo.initSettings();
		refresh();
		awaitSync(account);
		String post = column("select _id from post where title = 'Bees and maths'").get(0);
		ru.valrazo.async.AsyncTools.updateStatus(Long.parseLong(post), ru.qualatix.greader.model.PostStatus.READ, true);
		ru.valrazo.async.AsyncTools.updateStatus(Long.parseLong(post), ru.qualatix.greader.model.PostStatus.STARRED, true);
		// Switching to offline mode and idling lets the mode change settle before saveTemporary.
		// The wait on the empty map then marks the changes as stored locally.
		Settings.setSyncMode(OnlineMode.OFFLINE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ru.valrazo.async.AsyncTools.saveTemporary(ru.valrazo.Init.get().account);
		AppHost.await("the changes to be stored", () -> ru.valrazo.model.StatusCache.map.isEmpty());
		// The log is cleared so that the edit-tag and ids requests counted below come only from
		// the second refresh.
		StandIns.clearRequests();
		refresh();
		awaitSync(account);
		assertEquals(2, requests("/reader/api/0/edit-tag").size());
		List<String> all = requests("");
		int ids = all.indexOf(requests("/stream/items/ids").get(0));
		// Both edit-tag requests must come before the first ids request. For example, edit-tags at
		// 0 and 1 pass with ids at 2. The whole log is the failure message.
		assertTrue(all.toString(), all.indexOf(requests("/edit-tag").get(1)) < ids);
		assertTrue(StandIns.user("bob@bazqux.com").tags(0x2002L).containsAll(java.util.Arrays.asList(Store.READ, "state/com.google/starred")));
	}

	// Job 8, timer: InitService sets the five-minute alarm; its broadcast syncs once the interval has passed, not more often
	@Test
	public void theTimerSyncsWhenTheIntervalHasPassed() throws Exception {
		long account = bob();
		pref("auto_sync", true);
		pref("auto_sync_wifi_only", false);
		// the app start (at boot, too) asked for InitService
		assertEquals(InitService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		runInitService();
		AlarmManager am = (AlarmManager) ValraZo.getCtx().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// 300000 ms is five minutes.
		assertEquals(300000L, alarm.interval);
		Intent timer = shadowOf(alarm.operation).getSavedIntent();
		// The first timer broadcast syncs. An immediate second one does not, because the interval
		// has not passed, and a boot broadcast right after does not sync either.
		assertTrue(broadcastSyncs(account, timer));
		assertFalse(broadcastSyncs(account, timer));
		assertFalse(broadcastSyncs(account, new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}

	// Job 8, Wi-Fi: when Wi-Fi connects, accounts that ask for it sync, unless they synced too recently
	@Test
	public void wifiConnectingSyncsNotMoreOftenThanAllowed() throws Exception {
		long account = bob();
		pref("auto_sync", true);
		pref("auto_sync_wifi_connected", true);
		pref("auto_sync_not_more_often", true);
		runInitService();
		network(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi syncs and mobile does not. Wi-Fi again straight after does not sync either,
		// because auto_sync_not_more_often blocks a sync this soon after the last one.
		assertTrue(broadcastSyncs(account, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		network(ConnectivityManager.TYPE_MOBILE);
		assertFalse(broadcastSyncs(account, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		network(ConnectivityManager.TYPE_WIFI);
		assertFalse(broadcastSyncs(account, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
	}

	// Job 8, charger: connecting power syncs accounts that ask for it, not more often than allowed
	@Test
	public void powerConnectedSyncsNotMoreOftenThanAllowed() {
		long account = bob();
		Intent power = new Intent(Intent.ACTION_POWER_CONNECTED);
		pref("auto_sync", true);
		// auto_sync alone does not react to the charger; auto_sync_charge_connected must be on
		// too.
		assertFalse(broadcastSyncs(account, power));
		pref("auto_sync_charge_connected", true);
		pref("auto_sync_not_more_often", true);
		assertTrue(broadcastSyncs(account, power));
		assertFalse(broadcastSyncs(account, power));
	}

	// Job 16: the account's own preferences are saved on leaving the screen, and InitService follows them
	@Test
	public void accountPreferencesAreSavedAndScheduleAutoSync() throws Exception {
		long account = bob();
		Intent i = new Intent(ValraZo.getCtx(), AccountPreferencesActivity.class).putExtra("accountId", account).putExtra("accountName", "bob@bazqux.com");
		ActivityController<AccountPreferencesActivity> c = Robolectric.buildActivity(AccountPreferencesActivity.class, i).setup();
		AccountPreferencesActivity a = c.get();
		((CheckBoxPreference) a.findPreference("a_custom_settings")).setChecked(true);
		((CheckBoxPreference) a.findPreference("a_auto_sync")).setChecked(true);
		((ListPreference) a.findPreference("a_auto_sync_time")).setValue("30");
		((CheckBoxPreference) a.findPreference("a_auto_sync_charge_connected")).setChecked(true);
		// Cleared so that the InitService start caused by leaving the screen is the next one
		// found.
		shadowOf(app()).clearStartedServices();
		// Pausing the screen is what saves the checked preferences.
		c.pause();
		AccountPreferences ap = AccountPreferencesActivity.getPreferences(account, ValraZo.getCtx());
		assertTrue(ap.autoSync && ap.autoSyncChargeConnected);
		assertEquals(30, ap.autoSyncTime);
		// another account keeps the global defaults
		assertFalse(AccountPreferencesActivity.getPreferences(account + 1, ValraZo.getCtx()).autoSync);
		assertEquals(InitService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		runInitService();
		AlarmManager am = (AlarmManager) ValraZo.getCtx().getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		// The account's own charger setting alone makes the charger broadcast sync it.
		assertTrue(broadcastSyncs(account, new Intent(Intent.ACTION_POWER_CONNECTED)));
	}

	// Job 17: offline mode makes refresh a full sync; online mode refreshes only the subscriptions
	@Test
	public void syncModeChosenInTheDialogDecidesWhatRefreshDoes() {
		long account = bob();
		Activity mode = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
		// Picking offline finishes the dialog, and the idle lets the mode reach Settings and
		// ModeManager.
		mode.findViewById(R.id.sl_offline_btn).performClick();
		assertTrue(mode.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(OnlineMode.OFFLINE, Settings.getSyncMode());
		assertFalse(ModeManager.isOnline());
		// offline, the feed list syncs a never-synced account on its own; refresh then syncs it fully again
		ActivityController<FeedListActivity> c = Robolectric.buildActivity(FeedListActivity.class).setup();
		// Offline, opening the feed list starts a first sync by itself for a never-synced account.
		// The log is cleared only after that sync ends, so the count below is the refresh's own.
		AppHost.await("the first sync", () -> lastUpdated(account) > 0 && !Sync.isSyncing(null));
		StandIns.clearRequests();
		assertTrue(shadowOf(c.get()).clickMenuItem(R.id.menu_refresh));
		assertTrue(Sync.isFullSyncing(account));
		awaitSync(account);
		assertEquals(1, requests("/stream/items/ids").size());

		StandIns.clearRequests();
		mode = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
		// Online is chosen by clicking its description view, which takes the click as well.
		mode.findViewById(R.id.sl_online_desc).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ModeManager.isOnline());
		refresh();
		// In online mode refresh starts no full sync. It loads only the subscription list and
		// fetches no stream items.
		assertFalse(Sync.isFullSyncing(account));
		AppHost.await("the subscriptions to load", () -> !Sync.isSyncing(null));
		assertEquals(1, requests("/subscription/list").size());
		assertEquals(0, requests("/stream/items/").size());
	}
}
