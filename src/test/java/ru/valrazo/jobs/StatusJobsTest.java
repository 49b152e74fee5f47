package ru.valrazo.jobs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.host.AppHost;
import ru.valrazo.model.StatusCache;
import ru.valrazo.stubs.StandIns;
import ru.valrazo.stubs.Store;
import ru.valrazo.sync.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.valrazo.jobs.SyncJobsTest.awaitSync;
import static ru.valrazo.jobs.SyncJobsTest.bob;
import static ru.valrazo.jobs.SyncJobsTest.column;
import static ru.valrazo.jobs.SyncJobsTest.pref;
import static ru.valrazo.jobs.SyncJobsTest.refresh;
import static ru.valrazo.jobs.SyncJobsTest.requests;

/** Job 23: read and star changes are kept locally, counted at once, and sent to the server when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobsTest {
	@Rule
	public final AppHost host = new AppHost();

	/** A synced account and its feed list; returns the id of "Bees and maths". */
	static long synced(ActivityController<?>[] screen) {
		long account = bob();
		// full_sync has to be set and the settings reloaded before the refresh, so that the menu
		// click starts a full sync and not a subscriptions-only one.
		pref("full_sync", true);
		ValraZo.initSettings();
		// The screen is passed back through the one-slot array so the caller can pause it later in
		// leave, while the method itself returns the post id.
		screen[0] = refresh();
		awaitSync(account);
		StandIns.clearRequests();
		// If the sync did not store that post, get(0) on the empty list throws and the test fails
		// here.
		return Long.parseLong(column("select _id from post where title = 'Bees and maths'").get(0));
	}

	/**
	 * Leaving is what sends pending changes. Pausing and stopping the feed list starts the save,
	 * and the wait holds until the cache is emptied and no sync of any account remains, so
	 * assertions made after it see the server's final state.
	 */
	static void leave(ActivityController<?> screen) {
		screen.pause().stop();
		AppHost.await("the changes to be saved and sent", () -> StatusCache.map.isEmpty() && !Sync.isSyncing(null));
	}

	@Test
	public void changesAreCountedAtOnceAndSentOnLeaving() {
		ActivityController<?>[] screen = new ActivityController<?>[1];
		long post = synced(screen);
		long feed = ValraZo.getReadDao().getFeedId(post);
		// Both changes are on the same post. Only the read change moves the feed's unread count,
		// lowering it by one, so the wait below expects -1.
		AsyncTools.updateStatus(post, PostStatus.READ, true);
		AsyncTools.updateStatus(post, PostStatus.STARRED, true);
		// The count change comes through a receiver, so it is awaited here rather than asserted at
		// once.
		AppHost.await("the receiver to count the change", () -> StatusCache.getFeedUnreadChange(feed) == -1);
		assertEquals(Boolean.TRUE, StatusCache.getCached(post, PostStatus.STARRED));
		leave(screen[0]);
		// Each change makes its own edit-tag request, so two changes give two requests.
		assertEquals(2, requests("/reader/api/0/edit-tag").size());
		assertTrue(StandIns.user("bob@bazqux.com").tags(0x2002L).containsAll(java.util.Arrays.asList(Store.READ, "state/com.google/starred")));
		// Once the changes are sent, the feed's pending unread change goes back to 0.
		assertEquals(0, StatusCache.getFeedUnreadChange(feed));
	}

	@Test
	public void aChangeUndoneBeforeLeavingIsNotSent() {
		ActivityController<?>[] screen = new ActivityController<?>[1];
		long post = synced(screen);
		AsyncTools.updateStatus(post, PostStatus.READ, true);
		// Setting read and then clearing it cancels out. The cache then has no entry at all
		// (null), not false, so nothing is left to send.
		AsyncTools.updateStatus(post, PostStatus.READ, false);
		assertEquals(null, StatusCache.getCached(post, PostStatus.READ));
		leave(screen[0]);
		// This substring matches every edit-tag request, so the count of 0 means none was made.
		assertEquals(0, requests("/edit-tag").size());
		assertFalse(StandIns.user("bob@bazqux.com").tags(0x2002L).contains(Store.READ));
	}

	@Test
	public void aChangeMadeWhileSavingStaysPending() {
		ActivityController<?>[] screen = new ActivityController<?>[1];
		long post = synced(screen);
		long other = Long.parseLong(column("select _id from post where title = 'Links roundup'").get(0));
		AsyncTools.updateStatus(post, PostStatus.READ, true);
		// saveTemporary starts saving what is cached now. The star set straight after it on
		// another post must not be dropped along with the saved read change.
		AsyncTools.saveTemporary(Init.get().account);
		AsyncTools.updateStatus(other, PostStatus.STARRED, true);
		// The read entry turning null marks the first save as done, while the other post's star
		// stays cached for a later save.
		AppHost.await("the first change to be saved", () -> StatusCache.getCached(post, PostStatus.READ) == null);
		assertEquals(Boolean.TRUE, StatusCache.getCached(other, PostStatus.STARRED));
	}
}
