/*
 * Takes a home-screen list widget through its life under Robolectric. It covers a synced account,
 * a widget created through the shadow AppWidgetManager, configuration by ListWidgetConfActivity
 * and the FeedDialogPreference folder picker, drawing, the rows from WidgetService, and the clicks
 * that open a post, the post list or a refresh. The helpers act as the user's taps: tapPreference
 * clicks a preference row, pick clicks a folder group and returns the picker's result, and fillIn
 * reads a row's click intent out of RemoteViews by reflection. The picker's result is handed back
 * to the config activity with receiveResult, since the test moves it between the two activities
 * itself.
 */
package ru.valrazo.jobs;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.valrazo.Intents;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.host.AppHost;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.StreamType;
import ru.valrazo.stubs.StandIns;
import ru.valrazo.sync.Sync;
import ru.valrazo.ui.post.PostActivity;
import ru.valrazo.ui.posts.PostListActivity;
import ru.valrazo.widgets.FeedDialogPreference;
import ru.valrazo.widgets.PreListActivity;
import ru.valrazo.widgets.PrePostActivity;
import ru.valrazo.widgets.common.AbstractListWidgetProvider;
import ru.valrazo.widgets.honeycomb.ListWidgetConfActivity;
import ru.valrazo.widgets.honeycomb.NativeListWidget;
import ru.valrazo.widgets.honeycomb.WidgetService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: a list widget shows a configured stream's posts, opens the list or a post, and its refresh syncs. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	@Rule
	public final AppHost host = new AppHost();

	private static long count(String sql) {
		// Reads ValraZo.db directly and expects a query that yields one number, such as a count.
		return DatabaseUtils.longForQuery(ValraZo.db, sql, null);
	}

	/** What the widget's refresh button sends; waits for the sync it starts to end. */
	private static void refresh(long acc, long parentId, StreamType type) {
		ValraZo.getCtx().sendBroadcast(Intents.syncIntent(acc, parentId, type, true));
		// The wait needs both the full sync to be over and at least one stored post, so it cannot
		// pass before the sync has begun.
		AppHost.await("the sync to end", () -> !Sync.isFullSyncing(acc) && count("select count(*) from post") > 0);
	}

	private static void tapPreference(PreferenceActivity a, Preference p) {
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Rows are matched by identity against the preference object, and the row's view is
			// clicked the way a tap would.
			if (ad.getItem(i) == p) {
				lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
				return;
			}
		}
		// A preference missing from the list fails the test rather than being skipped.
		throw new AssertionError(p.getKey() + " is not on the screen");
	}

	/** Picks the folder {@code label} in the stream picker and returns the picker's result. */
	private static Intent pick(Intent request, String label) {
		FeedDialogPreference d = Robolectric.buildActivity(FeedDialogPreference.class, request).setup().get();
		ExpandableListView list = (ExpandableListView) d.findViewById(android.R.id.list);
		// The adapter is set only once the streams load. The wait needs more than one group before
		// it reads them.
		AppHost.await("the account's streams", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 1);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			// Column 1 of each group's cursor holds the label that is matched here.
			if (label.equals(((Cursor) ad.getGroup(g)).getString(1))) {
				// performItemClick takes a flat position, which also counts expanded children, so
				// the group index is converted first. getChildAt uses that same position, which
				// holds while the list is unscrolled.
				int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
				list.performItemClick(list.getChildAt(flat), flat, ad.getGroupId(g));
				// A pick closes the picker at once, and its result intent carries the chosen
				// stream.
				assertTrue(d.isFinishing());
				return shadowOf(d).getResultIntent();
			}
		}
		throw new AssertionError(label + " is not offered");
	}

	/** The row's click fill-in, which the home screen merges into the list's PrePostActivity template. */
	private static Intent fillIn(RemoteViews rv) throws Exception {
		// RemoteViews keeps its actions in the private mActions list. Each action's fields are
		// scanned for a RemoteResponse with mFillIntent set, and the first one found is taken as
		// the row's click.
		Field actions = RemoteViews.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		Field fill = RemoteViews.RemoteResponse.class.getDeclaredField("mFillIntent");
		fill.setAccessible(true);
		for (Object a : (List<?>) actions.get(rv)) {
			for (Field f : a.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				if (f.get(a) instanceof RemoteViews.RemoteResponse && fill.get(f.get(a)) != null) return (Intent) fill.get(f.get(a));
			}
		}
		throw new AssertionError("no row click");
	}

	@Test
	public void configuredWidgetListsOpensAndRefreshes() throws Exception {
		long acc = AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		refresh(acc, 0, StreamType.ALL);

		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int wid = wm.createWidget(NativeListWidget.class, R.layout.widget_list);
		Intent conf = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		ListWidgetConfActivity c = Robolectric.buildActivity(ListWidgetConfActivity.class, conf).setup().get();
		// feed-<id> is this widget's stream preference. Tapping it opens the picker for a result.
		tapPreference(c, c.findPreference("feed-" + wid));
		Intent request = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(FeedDialogPreference.class.getName(), request.getComponent().getClassName());
		shadowOf(c).receiveResult(request, Activity.RESULT_OK, pick(request, "Tech"));
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// The chosen folder is stored under account-<id> and type-<id> in the default preferences,
		// with the type written as CAT.
		assertEquals(Long.toString(acc), PreferenceManager.getDefaultSharedPreferences(c).getString("account-" + wid, null));
		assertEquals("CAT", PreferenceManager.getDefaultSharedPreferences(c).getString("type-" + wid, null));

		// The widget is redrawn after configuring. Waiting on the title means the new view is in
		// place before it is read.
		AppHost.await("the widget to be drawn", () -> {
			View v = wm.getViewFor(wid);
			return v != null && "Tech".equals(((TextView) v.findViewById(R.id.labelParentTitle)).getText().toString());
		});
		View widget = wm.getViewFor(wid);
		// The Tech folder shows 2 here, the same number as the rows checked below.
		assertEquals("2", ((TextView) widget.findViewById(R.id.idsTxt)).getText().toString());

		Intent bind = new Intent(RuntimeEnvironment.getApplication(), WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(bind);
		// onDataSetChanged runs before getCount because the factory's rows are read only after it.
		rows.onDataSetChanged();
		assertEquals(2, rows.getCount());
		RemoteViews first = rows.getViewAt(0);
		// apply inflates the RemoteViews into a real view so its title text can be read.
		View row = first.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("Benchmarks, revisited", ((TextView) row.findViewById(R.id.title)).getText().toString());

		// The fill-in extras are merged into a PrePostActivity intent the way the home screen
		// fills the list's template. PrePostActivity then starts PostActivity at position 0 in a
		// CAT stream.
		Intent openPost = new Intent(RuntimeEnvironment.getApplication(), PrePostActivity.class).putExtras(fillIn(first));
		Activity pre = Robolectric.buildActivity(PrePostActivity.class, openPost).setup().get();
		Intent post = shadowOf(pre).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(0, post.getIntExtra("pos", -1));
		StreamInfo stream = (StreamInfo) post.getSerializableExtra("stream");
		assertEquals(StreamType.CAT, stream.type);

		// Tapping the title goes through PreListActivity, which opens PostListActivity titled with
		// the folder.
		widget.findViewById(R.id.labelParentTitle).performClick();
		Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PreListActivity.class.getName(), list.getComponent().getClassName());
		Activity preList = Robolectric.buildActivity(PreListActivity.class, list).setup().get();
		Intent posts = shadowOf(preList).getNextStartedActivity();
		assertEquals(PostListActivity.class.getName(), posts.getComponent().getClassName());
		assertEquals("Tech", posts.getStringExtra("parentTitle"));

		StandIns.clearRequests();
		widget.findViewById(R.id.refresh).performClick();
		AppHost.await("the refresh to sync", () -> !Sync.isFullSyncing(acc) && StandIns.requests().stream().anyMatch(r -> "bazqux.com".equals(r.host)));
	}

	/** Configures widget {@code wid} to the folder {@code label} and waits until it shows it. */
	private static View configure(ShadowAppWidgetManager wm, int wid, String label) {
		Intent conf = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		ListWidgetConfActivity c = Robolectric.buildActivity(ListWidgetConfActivity.class, conf).setup().get();
		tapPreference(c, c.findPreference("feed-" + wid));
		Intent request = shadowOf(c).getNextStartedActivityForResult().intent;
		shadowOf(c).receiveResult(request, Activity.RESULT_OK, pick(request, label));
		assertTrue(c.isFinishing());
		// The returned view is the one drawn after the wait, so clicks on it use the new
		// configuration.
		AppHost.await("the widget to show " + label, () -> {
			View v = wm.getViewFor(wid);
			return v != null && label.equals(((TextView) v.findViewById(R.id.labelParentTitle)).getText().toString());
		});
		return wm.getViewFor(wid);
	}

	@Test
	public void reconfiguredWidgetOpensItsNewStream() {
		long acc = AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		refresh(acc, 0, StreamType.ALL);
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int wid = wm.createWidget(NativeListWidget.class, R.layout.widget_list);
		configure(wm, wid, "Tech");
		// Reconfiguring must replace the title's click: it now opens the Audio list and no longer
		// Tech.
		configure(wm, wid, "Audio").findViewById(R.id.labelParentTitle).performClick();
		Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PreListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("Audio", list.getStringExtra("parentTitle"));
	}

	/** Every provider instance the home screen makes leaves one mode listener in all, not one each. */
	@Test
	public void placedWidgetsLeaveOneModeListener() {
		AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Two widgets are placed, yet the listener count below must stay at 1.
		wm.createWidget(NativeListWidget.class, R.layout.widget_list);
		wm.createWidget(NativeListWidget.class, R.layout.widget_list);
		assertEquals(1, FeedListJobsTest.listeners(ModeManager.class, "listeners", AbstractListWidgetProvider.class));
	}

	@Test
	public void cancelledPickerLeavesTheWidgetUnplaced() {
		AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		int wid = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(NativeListWidget.class, R.layout.widget_list);
		Intent conf = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		ListWidgetConfActivity c = Robolectric.buildActivity(ListWidgetConfActivity.class, conf).setup().get();
		tapPreference(c, c.findPreference("feed-" + wid));
		// peek leaves the request queued, so getNextStartedActivityForResult can still take it
		// below.
		FeedDialogPreference d = Robolectric.buildActivity(FeedDialogPreference.class, shadowOf(c).peekNextStartedActivityForResult().intent).setup().get();
		d.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		// Passing the cancel back keeps the config activity open. It reports RESULT_CANCELED and
		// stores no account for the widget.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(c).contains("account-" + wid));
	}
}
