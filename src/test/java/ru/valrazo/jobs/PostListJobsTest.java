package ru.valrazo.jobs;

import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.qualatix.greader.model.PostStatus;
import ru.seldalin.progress.ProgressDialog;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.host.AppHost;
import ru.valrazo.model.StatusCache;
import ru.valrazo.stubs.StandIns;
import ru.valrazo.stubs.Store;
import ru.valrazo.sync.Sync;
import ru.melvono.common.content.MyContentRenderer;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.ui.feeds.FeedListActivity;
import ru.valrazo.ui.posts.PostListActivity;
import ru.valrazo.ui.posts.PostsFragment;
import ru.valrazo.ui.posts.PostsMenuFeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the posts of a stream opened from the feeds tree, and what the list and its menus do. */
@RunWith(RobolectricTestRunner.class)
public class PostListJobsTest {
	/**
	 * Every test runs under this rule; the AppHost.await, AppHost.addAccount and FeedListJobsTest
	 * helpers are used only inside it.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void sync() {
		// The feeds tree and the posts every test opens come from this sync, so openStream finds
		// no rows without it.
		FeedListJobsTest.syncBob();
	}

	/** The intent the feeds tree sends for the row at group position {@code group}. */
	static Intent openStream(int group) {
		// A fresh feeds screen is built on each call, so the started intent read below can only
		// come from this click.
		FeedListActivity feeds = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		ExpandableListView tree = FeedListJobsTest.tree(feeds);
		tree.collapseGroup(group);
		// performItemClick takes a flat list index, so the packed group position is turned into
		// one first; no row view is passed and the id is 0.
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		// This pops the intent the click started, and returns null if the click started nothing.
		return shadowOf(feeds).getNextStartedActivity();
	}

	/** The list position of the post titled {@code title}. */
	static int pos(ListView list, String title) {
		// Only Cursor items are posts; other rows, such as a loading row, are skipped. A fresh row
		// view is inflated for each position to read its title, and the first match wins, so a
		// duplicated title gives the lower position.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Cursor && title.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.readPostTitle)).getText().toString()))
				return i;
		// A missing title fails the test with its name rather than returning a position to act on.
		throw new AssertionError(title + " not listed");
	}

	/**
	 * Post titles in list order, built by the same Cursor-only scan as pos, so its size is the
	 * number of posts shown and not the number of adapter rows.
	 */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Cursor)
				titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.readPostTitle)).getText().toString());
		}
		return titles;
	}

	@Test
	public void listsTheStreamSortsAndShowsAll() {
		// Group 0 of the tree is the stream that the title below calls All items.
		Intent open = openStream(0);
		assertEquals(PostListActivity.class.getName(), open.getComponent().getClassName());
		PostListActivity a = Robolectric.buildActivity(PostListActivity.class, open).setup().get();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		TextView title = (TextView) a.findViewById(R.id.aa_title);
		// The adapter and the bar title are filled asynchronously, so all three conditions are
		// awaited together before any check.
		AppHost.await("the posts", () -> list.getAdapter() != null && titles(list).size() == 6 && title.getText().length() > 0);
		assertEquals("All items (6)", title.getText().toString());
		List<String> newest = titles(list);
		assertEquals("Links roundup", newest.get(0));
		assertEquals("Chip makers race to 20 nm", newest.get(5));
		// New-to-old is the starting order, which is why "Links roundup" comes first.
		assertTrue(Settings.isNewToOld());

		// menu_sort flips the stored order, and the list reloads in the new order.
		shadowOf(a).clickMenuItem(R.id.menu_sort);
		assertFalse(Settings.isNewToOld());
		// Reversing the newest-first titles gives the expected oldest-first list.
		Collections.reverse(newest);
		// the show-all load is dropped while another start load of the account runs (Sync.syncStream)
		AppHost.await("the oldest first", () -> titles(list).equals(newest) && !Sync.isSyncing(null));

		// Cleared so that the request check below sees only what show-all sent.
		StandIns.clearRequests();
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_show));
		// Nine rows: the six unread posts plus the read ones, still oldest first.
		AppHost.await("read posts loaded too", () -> titles(list).size() == 9);
		assertEquals("A page that moved", titles(list).get(0));
		// Show-all reaches the server for the stream's item ids, as well as reading the local
		// store.
		assertTrue(StandIns.requests().toString(), StandIns.requests().toString().contains("stream/items/ids"));

		// a row shows its post's first image as a square thumbnail; none without an image or when it is lost (404)
		ImageView phone = thumb(list, "Phones get bigger screens"), bees = thumb(list, "Bees and maths"), lost = thumb(list, "Benchmarks, revisited");
		// The first bitmap and the lost image's GONE state both arrive asynchronously, so both are
		// awaited in one condition.
		AppHost.await("the thumbnails", () -> phone.getDrawable() != null && ((BitmapDrawable) phone.getDrawable()).getBitmap() != null
				&& lost.getVisibility() == View.GONE);
		Bitmap bmp = ((BitmapDrawable) phone.getDrawable()).getBitmap();
		// The thumbnail has a non-zero size and is square.
		assertTrue(bmp.getWidth() > 0 && bmp.getWidth() == bmp.getHeight());
		assertEquals(View.VISIBLE, phone.getVisibility());
		// No wait is needed here: a post without an image hides the view.
		assertEquals(View.GONE, bees.getVisibility());
	}

	/** A row drawn once as the loading row, then as the same post again, shows the post's summary and thumbnail again. */
	@Test
	public void rowDrawnAsLoadingThenAsItsPostAgainShowsSummaryAndThumbnail() {
		PostListActivity a = Robolectric.buildActivity(PostListActivity.class, openStream(0)).setup().get();
		// posts also waits for laid-out rows.
		ListView list = posts(a, 6);
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_show));
		AppHost.await("read posts loaded too", () -> titles(list).size() == 9);
		int pos = pos(list, "Phones get bigger screens");
		// A separately inflated row, which is rebound below through the adapter.
		View row = list.getAdapter().getView(pos, null, list);
		ImageView img = (ImageView) row.findViewById(R.id.readPostImg);
		// The thumbnail loads asynchronously, so it must be present before the row is drawn as the
		// loading row.
		AppHost.await("the thumbnail", () -> img.getDrawable() != null);
		// Both fields are private: the activity's "fragment" field, then that fragment's
		// "renderer".
		MyContentRenderer<Cursor> renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "fragment"), "renderer");
		// The final true draws the row as the loading row, which hides the thumbnail.
		renderer.getView(a, pos, null, row, true);
		assertEquals(View.GONE, img.getVisibility());
		// Passing the row as convertView rebinds that same view to its post, which must show the
		// image and summary again.
		list.getAdapter().getView(pos, row, list);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.readPostSummary).getVisibility());
	}

	/** A list recreated by a rotation leaves only the new fragment listening to mode changes, and its menu to sync. */
	@Test
	public void recreatedListLeavesOneFragmentListeningToModeChanges() {
		ActivityController<PostListActivity> c = Robolectric.buildActivity(PostListActivity.class, openStream(0)).setup();
		PostListActivity old = c.get();
		// recreate destroys the first activity and builds a new one with its fragment and menu.
		c.recreate();
		assertTrue(old.isDestroyed());
		// One PostsFragment in ModeManager's listeners means the destroyed fragment unregistered;
		// two would mean it is still called on mode changes.
		assertEquals(1, FeedListJobsTest.listeners(ModeManager.class, "listeners", PostsFragment.class));
		assertEquals(1, FeedListJobsTest.listeners(Sync.class, "listeners", PostsMenuFeature.class));
	}

	/**
	 * The row is inflated anew on each call, so the returned view is not the one on screen; the
	 * awaits in the tests check this separate view.
	 */
	static ImageView thumb(ListView list, String title) {
		return (ImageView) list.getAdapter().getView(pos(list, title), null, list).findViewById(R.id.readPostImg);
	}

	static ListView posts(PostListActivity a, int count) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Rows must also be laid out, because swipe and contextItem find them with getChildAt.
		AppHost.await(count + " posts", () -> list.getAdapter() != null && titles(list).size() == count && list.getChildCount() > 0);
		return list;
	}

	/** A finger drawn dx pixels along the row at {@code pos}. */
	static void swipe(ListView list, int pos, float dx) {
		// Ends with ACTION_UP, a finished gesture.
		swipe(list, pos, dx, MotionEvent.ACTION_UP);
	}

	/** The same finger, its gesture ending with {@code end} (ACTION_UP or ACTION_CANCEL). */
	static void swipe(ListView list, int pos, float dx, int end) {
		// The child index is relative to the first visible row, so the row must be on screen or
		// getChildAt returns null.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		// Touch events go to the list's parent, which handles the swipe.
		View swipeList = (View) list.getParent();
		// The finger starts dx/2 left of the parent's centre, so the gesture is centred on it. The
		// y value is the row's middle in the parent's coordinates: the list's top plus the row's
		// top plus half its height.
		float x = swipeList.getWidth() / 2f - dx / 2, y = list.getTop() + row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Press, two moves, then the ending action.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, end};
		// Events are 20 ms apart, and x moves dx/2 per step up to the second move, so the end
		// lands where the last move did. With a width of 400 and dx 200, x is 100, 200, 300, 300.
		for (int i = 0; i < actions.length; i++)
			swipeList.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], x + Math.min(i, 2) * dx / 2, y, 0));
	}

	/** Long-presses the row at {@code pos} and picks item {@code item} of its context menu. */
	static void contextItem(ListView list, int pos, int item) {
		// Fails at once if the row has no context menu to show.
		assertTrue(list.showContextMenuForChild(list.getChildAt(pos - list.getFirstVisiblePosition())));
		// The context menu shows as an AlertDialog, and the item index picks its entry.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void swipesAndContextMenuMarkStarShare() {
		PostListActivity a = Robolectric.buildActivity(PostListActivity.class, openStream(0)).setup().get();
		ListView list = posts(a, 6);
		// Item ids are read before any change, since rows move when posts are marked or removed.
		long bees = list.getItemIdAtPosition(pos(list, "Bees and maths")), links = list.getItemIdAtPosition(pos(list, "Links roundup"));
		// A positive dx swipe to the right marks the post read.
		swipe(list, pos(list, "Bees and maths"), 200);
		assertEquals(Boolean.TRUE, StatusCache.getCached(bees, PostStatus.READ));
		// A left swipe stars the post without marking it read.
		swipe(list, pos(list, "Links roundup"), -200);
		assertEquals(Boolean.TRUE, StatusCache.getCached(links, PostStatus.STARRED));
		assertEquals(null, StatusCache.getCached(links, PostStatus.READ));

		// Item 0 shares: a chooser wrapping an intent whose text holds the post's link.
		contextItem(list, pos(list, "Links roundup"), 0);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1/articles/misc-2.html"));

		// Item 3 marks the posts older than this one as read on the server, and they then leave
		// the list.
		contextItem(list, pos(list, "Benchmarks, revisited"), 3);
		AppHost.await("older posts marked on the server", () -> StandIns.requests().toString().contains("mark-all-as-read"));
		AppHost.await("older posts gone", () -> !titles(list).contains("Episode 1: Origins") && !titles(list).contains("Chip makers race to 20 nm"));
		// The pressed post is not among those marked.
		assertTrue(titles(list).contains("Benchmarks, revisited"));
		// Item 2 marks the newer posts, which runs through the progress screen below.
		contextItem(list, pos(list, "Episode 2: Lost tapes"), 2);
		// the host starts no activity by itself: the progress screen that runs the local marking
		Robolectric.buildActivity(ProgressDialog.class, shadowOf(a).getNextStartedActivity()).setup();
		AppHost.await("newer posts gone", () -> !titles(list).contains("Links roundup"));
		// The three remaining posts, in the list's newest-first order.
		assertEquals(Arrays.asList("Episode 2: Lost tapes", "Bees and maths", "Benchmarks, revisited"), titles(list));
		// The query returns one value, which is the post's read_status, so the newer marking
		// stored 2 for "Links roundup". The category test counts values below 2 as unread.
		assertEquals(2, FeedListJobsTest.count("select read_status from post where _id = ?", String.valueOf(links)));
	}

	/** A swipe past the threshold that the system cancels puts the row back, undecorated, and marks nothing. */
	@Test
	public void aCancelledSwipePutsTheRowBack() {
		PostListActivity a = Robolectric.buildActivity(PostListActivity.class, openStream(0)).setup().get();
		ListView list = posts(a, 6);
		int bees = pos(list, "Bees and maths");
		// The row view is taken before the swipe so its state can be checked after the cancel.
		View row = list.getChildAt(bees - list.getFirstVisiblePosition());
		swipe(list, bees, 200, MotionEvent.ACTION_CANCEL);
		assertEquals(0, row.getScrollX());
		// A LayerDrawable background marks a row a swipe has decorated; none must remain.
		assertFalse(row.getBackground() instanceof LayerDrawable);
		// Null means no status was ever cached for the post, not even false.
		assertEquals(null, StatusCache.getCached(list.getItemIdAtPosition(bees), PostStatus.READ));
	}

	/** Jobs 12 and 17, online: Refresh in the open list fetches a post another client marked unread, and the list shows it. */
	@Test
	public void onlineRefreshShowsThePostsItFetched() {
		PostListActivity a = Robolectric.buildActivity(PostListActivity.class, openStream(0)).setup().get();
		ListView list = posts(a, 6);
		// Waits for the list's own load first, since a start load of the account can be dropped
		// while another one runs.
		AppHost.await("the list's own load", () -> !Sync.isSyncing(null));
		StandIns.user("bob@bazqux.com").tags(0x1001L).remove(Store.READ);
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_refresh));
		AppHost.await("the fetched post listed", () -> titles(list).contains("Phones get bigger screens"));
		// The six shown before plus the one refetched.
		assertEquals(7, titles(list).size());
	}

	/** Marking a category read asks first; cancel keeps it, OK marks that label only and leaves the emptied list. */
	@Test
	public void markAllAsksThenMarksTheStreamAndLeaves() {
		// Group 4 is a category whose stream holds two unread posts.
		PostListActivity a = Robolectric.buildActivity(PostListActivity.class, openStream(4)).setup().get();
		ListView list = posts(a, 2);
		// Cleared so the cancel can be proven to have sent nothing.
		StandIns.clearRequests();
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_mark));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.await("nothing", () -> true);
		// After Cancel, both posts are still listed and no mark request went out.
		assertEquals(2, titles(list).size());
		assertFalse(StandIns.requests().toString().contains("mark-all-as-read"));

		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_mark));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK marks the stream and then finishes the activity.
		AppHost.await("the list to close", a::isFinishing);
		// The request names the label stream, percent-encoded.
		assertTrue(StandIns.requests().toString(), StandIns.requests().toString().contains("s=user%2F-%2Flabel%2FAudio"));
		// Only that feed's posts are read now (read_status 2); four unread posts elsewhere remain,
		// so nothing else was marked.
		assertEquals(0, FeedListJobsTest.count("select count(*) from post where read_status < 2 and feed_id = (select _id from feed where title = 'Cast Hour')"));
		assertEquals(4, FeedListJobsTest.count("select count(*) from post where read_status < 2"));
	}
}
