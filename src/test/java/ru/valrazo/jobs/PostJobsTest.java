/*
 * Tests the post screen opened from the "All items" list: reading, marking, starring, sharing,
 * switching between RSS and mobilized pages, history, moving between posts, recreation,
 * feed-specific preferences, the JavaScript helper, image saving, tablet panes and video sizing.
 * Before each test, syncBob fills the database. The helpers build on one another: openPost clicks
 * a row in the list screen and returns the intent it starts. shown waits for a PostFragment's
 * browser, patches its WebView through giveHandlers, and then waits for text in the page that page
 * reports. bottomButton opens the menu and clicks one button by its index.
 */
package ru.valrazo.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.view.WindowManager;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import ru.melvono.common.task.ModernAsyncTask;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.data.DataDescriptor;
import ru.valrazo.host.AppHost;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.StatusCache;
import ru.valrazo.stubs.StandIns;
import ru.valrazo.ui.post.BottomMenu;
import ru.valrazo.ui.post.PostActivity;
import ru.valrazo.ui.post.PostBrowser;
import ru.valrazo.ui.post.PostFragment;
import ru.valrazo.ui.posts.PostListActivity;
import ru.valrazo.ui.twopane.TabletActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: reading the posts of a stream opened from the post list. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
	/**
	 * JUnit wraps every test in this rule, giving each one a fresh app environment.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void sync() {
		// Every test here reads synced posts, so the sync runs before each one.
		FeedListJobsTest.syncBob();
	}

	/** The post screen's intent for the row titled {@code title} of the "All items" list. */
	static Intent openPost(String title) {
		// Stream 0 is the "All items" list. posts waits for its six rows before the title is
		// looked up and clicked.
		PostListActivity list = Robolectric.buildActivity(PostListActivity.class, PostListJobsTest.openStream(0)).setup().get();
		ListView rows = PostListJobsTest.posts(list, 6);
		int pos = PostListJobsTest.pos(rows, title);
		rows.performItemClick(null, pos, rows.getItemIdAtPosition(pos));
		// Returns the activity intent the click started, or null if it started none.
		return shadowOf(list).getNextStartedActivity();
	}

	/**
	 * Host quirk: Robolectric's WebView has no handler, so a page built off the main thread is lost.
	 * Gives each browser the main handler and loads again a page that was lost.
	 */
	static void giveHandlers(View v) {
		// Children are handled first, so browsers anywhere under v are patched, not only v itself.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				giveHandlers(((ViewGroup) v).getChildAt(i));
		// Only a PostBrowser without a handler is patched; calling this twice does nothing more.
		if (!(v instanceof PostBrowser) || v.getHandler() != null)
			return;
		// Swaps mProvider for a proxy whose getViewDelegate returns a second proxy. That second
		// proxy answers getHandler with the main-looper handler and forwards every other call to
		// the original delegate or provider.
		final Object provider = ReflectionHelpers.getField(v, "mProvider");
		final Object delegate = ((WebViewProvider) provider).getViewDelegate();
		final Handler main = new Handler(Looper.getMainLooper());
		final Object handing = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[]{WebViewProvider.ViewDelegate.class},
				(o, m, args) -> m.getName().equals("getHandler") ? main : m.invoke(delegate, args));
		ReflectionHelpers.setField(v, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[]{WebViewProvider.class},
				(o, m, args) -> m.getName().equals("getViewDelegate") ? handing : m.invoke(provider, args)));
		// A browser that has a URL but no page data lost its page; loading the URL again builds it
		// now that a handler exists.
		if (((PostBrowser) v).getUrl() != null && page((PostBrowser) v).isEmpty())
			((PostBrowser) v).loadUrl(((PostBrowser) v).getUrl());
	}

	static PostBrowser shown(PostActivity a, String text) {
		// Finds the post fragment held in R.id.fragment of the activity.
		return shown((PostFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment), text);
	}

	static PostBrowser shown(PostFragment f, String text) {
		// The handlers can only be given once the browser exists and has a URL; the text is waited
		// for after that.
		AppHost.await("the browsers", () -> f.getBrowser() != null && f.getBrowser().getUrl() != null);
		giveHandlers(f.getView());
		AppHost.await("the page with " + text, () -> f.getBrowser() != null && page(f.getBrowser()).contains(text));
		return f.getBrowser();
	}

	static String page(PostBrowser b) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(b).getLastLoadDataWithBaseURL();
		// Returns "" when nothing was loaded, so the contains checks read false instead of
		// throwing.
		return d == null ? "" : d.data;
	}

	/** Presses MENU and clicks the bottom menu's button {@code i} (share, web/rss, read, star, back, forward). */
	static void bottomButton(PostActivity a, int i) {
		// MENU opens the bottom menu as a window view. The loop finds it through the shadow window
		// manager; if the menu didn't open, nothing is clicked.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(WindowManager.class))).getViews())
			if (v instanceof BottomMenu)
				((BottomMenu) v).getChildAt(i).performClick();
	}

	@Test
	public void readsMarksStarsSharesTogglesWebAndMovesOn() {
		// the next post comes without the sliding animation, which needs drawn frames
		PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx()).edit().putBoolean("scrolling_enabled", false).commit();
		// initSettings is needed after the commit so the disabled animation takes effect.
		ValraZo.initSettings();
		Intent open = openPost("Links roundup");
		assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
		PostActivity a = Robolectric.buildActivity(PostActivity.class, open).setup().get();
		PostBrowser b = shown(a, "This week:");
		long links = b.getPostId();
		// Reading the post marks it read asynchronously, so the test waits for the cached status.
		AppHost.await("the post marked read", () -> Boolean.TRUE.equals(StatusCache.getCached(links, PostStatus.READ)));

		// Button 3 stars the post; button 0 starts a share chooser that carries the post's link.
		bottomButton(a, 3);
		assertEquals(Boolean.TRUE, StatusCache.getCached(links, PostStatus.STARRED));
		bottomButton(a, 0);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1/articles/misc-2.html"));

		// Requests are cleared so the check below sees only what the web/RSS toggle asked for.
		StandIns.clearRequests();
		bottomButton(a, 1);
		AppHost.await("the mobilized page", () -> StandIns.requests().toString().contains("misc-2.html") && !b.isRss());
		// The mobilizer request must carry the post's link, URL-encoded.
		assertTrue(StandIns.requests().toString(), StandIns.requests().toString().contains("GET www.instapaper.com/m?u=http%3A%2F%2F127.0.0.1%2Farticles%2Fmisc-2.html"));
		shown(a, "instapaper");
		// a link tapped in the page opens inside, then back and forward move between the two pages.
		// Host quirk: Robolectric's WebView keeps no history and starts no page on back/forward; the test does both as a WebView does
		String chips = "http://127.0.0.1/articles/tech-2.html";
		// A tapped link is handled inside the browser, which then reports the link as its URL.
		shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, chips);
		assertEquals(chips, b.getUrl());
		// History is pushed by hand as web.html then chips, so back leads to the mobilized page
		// and forward to the link.
		shadowOf(b).pushEntryToHistory("file://article/web.html");
		shadowOf(b).pushEntryToHistory(chips);
		// Clicks back, forward, back. Each click is followed by the onPageStarted a WebView would
		// send for its current history item, and the URL is then checked.
		for (int button : new int[]{4, 5, 4}) {
			Object last = shadowOf(b).getLastLoadDataWithBaseURL();
			bottomButton(a, button);
			shadowOf(b).getWebViewClient().onPageStarted(b, b.copyBackForwardList().getCurrentItem().getUrl(), null);
			assertEquals(button == 4 ? "file://article/web.html" : chips, b.getUrl());
			// After back, the test waits for new page data, because the mobilized page is built
			// again; forward isn't waited on.
			AppHost.await("the page again", () -> button == 5 || shadowOf(b).getLastLoadDataWithBaseURL() != last);
		}
		// Button 1 again returns to the RSS page, which must show the post's text once more.
		bottomButton(a, 1);
		shown(a, "This week:");
		assertTrue(b.isRss());

		// Volume down moves to the next post and volume up moves back; one more volume up must
		// finish the screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		shown(a, "The recording of this one is gone.");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		shown(a, "This week:");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(a.isFinishing());
	}

	/** A mobilized page still being built when its browser moves to another post is stored for the post it was asked for. */
	@Test
	public void pageBuiltAfterTheBrowserMovedOnIsStoredForItsOwnPost() {
		PostActivity a = Robolectric.buildActivity(PostActivity.class, openPost("Links roundup")).setup().get();
		PostBrowser b = shown(a, "This week:");
		long links = b.getPostId(), bees = FeedListJobsTest.count("select _id from post where title = 'Bees and maths'");
		// a slow network: every pool thread is busy while the user moves on
		ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ModernAsyncTask.class, "POOL");
		// Waits for the post's own work to finish first, so the blocking tasks below take every
		// thread.
		AppHost.await("the post's own work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		CountDownLatch busy = new CountDownLatch(1);
		for (int i = 0; i < pool.getMaximumPoolSize(); i++)
			ModernAsyncTask.THREAD_POOL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
		AppHost.await("the pool busy", () -> pool.getActiveCount() == pool.getMaximumPoolSize());
		bottomButton(a, 1);
		// The browser moves to the bees post while the mobilized page of the links post is still
		// queued.
		b.loadPost(bees, 1, 6);
		giveHandlers(b);
		busy.countDown();
		// Waits until a page has been stored and the pool is idle. The links post must then hold 3
		// and the bees post 0.
		AppHost.await("the page stored", () -> FeedListJobsTest.count("select count(*) from post where content_loaded = 3") > 0 && pool.getActiveCount() == 0);
		assertEquals(3, FeedListJobsTest.count("select content_loaded from post where _id = ?", String.valueOf(links)));
		assertEquals(0, FeedListJobsTest.count("select content_loaded from post where _id = ?", String.valueOf(bees)));
	}

	/** A post screen recreated by a rotation leaves only the new fragment listening to mode changes. */
	@Test
	public void recreatedPostScreenLeavesOneFragmentListeningToModeChanges() {
		ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, openPost("Links roundup")).setup();
		PostActivity old = c.get();
		// Recreating the screen destroys the old activity, whose fragment must stop listening.
		c.recreate();
		assertTrue(old.isDestroyed());
		// Counts the PostFragment entries in ModeManager's "listeners" field; exactly one means
		// the old fragment left.
		assertEquals(1, FeedListJobsTest.listeners(ModeManager.class, "listeners", PostFragment.class));
	}

	/** Job 11 used: a feed's own "open web" and mobilizer open its posts as mobilized pages; other feeds keep RSS. */
	@Test
	public void feedPreferencesChooseWebAndMobilizer() {
		long tech = FeedListJobsTest.count("select _id from feed where title = 'Tech Daily'");
		// Stores preferences for Tech Daily alone, with the Google mobilizer.
		ValraZo.getWriteDao().saveFeedPrefs(tech, true, true, false, false, false, false, false, Mobilizers.GOOGLE, false);
		StandIns.clearRequests();
		PostActivity a = Robolectric.buildActivity(PostActivity.class, openPost("Chip makers race to 20 nm")).setup().get();
		PostBrowser b = shown(a, "google.com/gwt");
		assertFalse(b.isRss());
		// The tech post must open through the Google mobilizer with its link encoded, while the
		// bees post from another feed stays RSS.
		assertTrue(StandIns.requests().toString(), StandIns.requests().toString().contains("google.com/gwt/x?u=http%3A%2F%2F127.0.0.1%2Farticles%2Ftech-2.html"));
		PostActivity other = Robolectric.buildActivity(PostActivity.class, openPost("Bees and maths")).setup().get();
		PostBrowser bees = shown(other, "Bees, it turns out");
		assertTrue(bees.isRss());
		// the title opens the post's link: inside by default, in the browser when the settings ask for it
		bees.findViewById(R.id.postName).performClick();
		assertEquals("http://127.0.0.1/articles/science-2.html", bees.getUrl());
		// After link_open_browser is set and initSettings runs, the same title click starts a VIEW
		// intent instead of loading inside.
		PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx()).edit().putBoolean("link_open_browser", true).commit();
		ValraZo.initSettings();
		bees.findViewById(R.id.postName).performClick();
		Intent view = shadowOf(other).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/articles/science-2.html", view.getDataString());
	}

	/** A page reached by a link gets no helper object; the post's own page gets it back. */
	@Test
	public void helperOnlyOnOwnPages() {
		PostActivity a = Robolectric.buildActivity(PostActivity.class, openPost("Links roundup")).setup().get();
		PostBrowser b = shown(a, "This week:");
		// The helper is present on the post's own page, removed after a link is followed, and
		// restored once the rss.html page starts again.
		assertNotNull(shadowOf(b).getJavascriptInterface("helper"));
		shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, "http://127.0.0.1/articles/tech-2.html");
		assertNull(shadowOf(b).getJavascriptInterface("helper"));
		shadowOf(b).getWebViewClient().onPageStarted(b, "file://article/rss.html", null);
		AppHost.await("the post's page again", () -> shadowOf(b).getJavascriptInterface("helper") != null);
	}

	/** Saving an inline image tells of the error instead of crashing; closing the post leaves the browser's own scale at 1. */
	@Test
	public void saveInlineImageAndClose() {
		ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, openPost("Links roundup")).setup();
		PostBrowser b = shown(c.get(), "This week:");
		// A fake image hit test with a data URI makes the long press offer the image menu.
		shadowOf(b).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo="));
		assertTrue(b.showContextMenu());
		// Clicks the first menu item, then the positive button of the next dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper so the error toast exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		// The full pause, stop and destroy sequence must leave the browser's scale at 1.
		c.pause().stop().destroy();
		assertEquals(1f, b.getScaleX(), 0f);
	}

	/** Job 14: in tablet mode the feeds, posts and post panes share one screen. */
	@Test
	public void tabletShowsFeedsPostsAndPostPanes() {
		// initSettings after the commit is needed for tablet mode to apply.
		PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx()).edit().putBoolean("tablet_mode", true).commit();
		ValraZo.initSettings();
		TabletActivity a = Robolectric.buildActivity(TabletActivity.class).setup().get();
		Fragment feeds = a.getSupportFragmentManager().findFragmentById(R.id.feeds);
		Fragment posts = a.getSupportFragmentManager().findFragmentById(R.id.posts);
		PostFragment post = (PostFragment) a.getSupportFragmentManager().findFragmentById(R.id.post);
		ExpandableListView tree = (ExpandableListView) feeds.getView().findViewById(android.R.id.list);
		// Waits until the feeds pane lists "Cast Hour"; at first the feeds pane shows and the post
		// pane is hidden.
		AppHost.await("the feeds pane", () -> tree.getExpandableListAdapter() != null && FeedListJobsTest.rows(tree).containsKey("Cast Hour"));
		assertTrue(feeds.isVisible());
		assertFalse(post.isVisible());

		// Clicks the fifth group by its flat position. Its posts are the two episodes, newest
		// first, and the title shows "Audio (2)".
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(4)), 0);
		ListView list = (ListView) posts.getView().findViewById(android.R.id.list);
		AppHost.await("the posts pane", () -> list.getAdapter() != null && PostListJobsTest.titles(list).size() == 2);
		assertEquals(Arrays.asList("Episode 2: Lost tapes", "Episode 1: Origins"), PostListJobsTest.titles(list));
		assertEquals("Audio (2)", ((TextView) a.findViewById(R.id.aa_title)).getText().toString());

		int pos = PostListJobsTest.pos(list, "Episode 1: Origins");
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
		// Opening a post swaps the feeds pane for the post pane, and back brings the feeds pane
		// back.
		shown(post, "Where it all began.");
		assertTrue(post.isVisible());
		assertFalse(feeds.isVisible());
		a.onBackPressed();
		assertTrue(feeds.isVisible());
	}

	/** Videos without a numeric size (none given, or a percentage) are shown as players of a real size. */
	@Test
	public void videosWithoutANumericSizeGetASizedPlayer() throws Exception {
		long bees = FeedListJobsTest.count("select _id from post where title = 'Bees and maths'");
		// Replaces the stored content of the bees post with two videos: one 100% wide with no
		// height, and one with only a height of 300.
		try (FileOutputStream out = new FileOutputStream(DataDescriptor.getCurrent().getPostFile(bees))) {
			out.write(("<p>Bees on video.</p><iframe src=\"http://www.youtube.com/embed/bees1\" width=\"100%\"></iframe>"
					+ "<iframe src=\"http://www.youtube.com/v/bees2\" height=\"300\"></iframe>").getBytes("UTF-8"));
		}
		String page = page(shown(Robolectric.buildActivity(PostActivity.class, openPost("Bees and maths")).setup().get(), "Bees on video."));
		// The pattern accepts a minus sign, so a negative size is matched and then fails the > 0
		// check instead of being skipped.
		Matcher m = Pattern.compile("<object width=\"(-?\\d+)\" height=\"(-?\\d+)\"").matcher(page);
		// Both iframes must be turned into object players with a positive width and height.
		for (int i = 0; i < 2; i++) {
			assertTrue(page, m.find());
			assertTrue(m.group(), Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(2)) > 0);
		}
	}
}
