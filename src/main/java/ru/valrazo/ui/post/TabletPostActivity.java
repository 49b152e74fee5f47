/*
 * Hosts a PostFragment and feeds it the stream, start position and flags taken from the launching
 * intent. A PostsTitleUpdater sets the action-bar title. A static flag records whether an instance
 * sits between resume and pause. Each post switch stores the fragment's current position as the
 * activity result. Key events go to the fragment before the activity handles them.
 */
package ru.valrazo.ui.post;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.view.MenuItem;

import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Init;
import ru.valrazo.Settings;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.R;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Article;
import ru.valrazo.ui.AppActivity;
import ru.valrazo.ui.feeds.FeedListActivity;
import ru.valrazo.ui.posts.PostListActivity;
import ru.valrazo.ui.posts.PostsTitleUpdater;

public final class TabletPostActivity extends AppActivity
		implements PostFragment.HostActivity, PostsTitleUpdater.Listener {
	/**
	 * Static, so it is shared by every instance; it is true only between onResume and onPause.
	 */
	private static boolean active;
	private final PostsTitleUpdater titleUpdater = new PostsTitleUpdater(this);
	private PostFragment fragment;
	/**
	 * Read from the "saveTemporary" intent extra; when true, onStop saves temporary data for the
	 * current account.
	 */
	private boolean saveTemporary = false;

	public static boolean isActive() {
		return active;
	}

	public TabletPostActivity() {
		super(false, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fragment.setActive(true);
		active = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		fragment.setActive(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (saveTemporary) {
			AsyncTools.saveTemporary(Init.get().account);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		titleUpdater.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// getCallingActivity is non-null only when the activity was started for a result; any
			// other caller is also sent on to the feed list.
			if (getCallingActivity() != null && PostListActivity.class.getName().equals(getCallingActivity().getClassName())) {
				finish();
			} else {
				finish();
				startActivity(new Intent(this, FeedListActivity.class));
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ia_post);
		Intent intent = getIntent();
		saveTemporary = intent.getBooleanExtra("saveTemporary", false);

		// The intent position is used only on first creation, with -1 when the extra is missing;
		// after recreation null is passed instead.
		Integer position = savedInstanceState == null ? Integer.valueOf(intent.getIntExtra("pos", -1)) : null;

		StreamInfo stream = (StreamInfo) intent.getSerializableExtra("stream");
		fragment = (PostFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

		fragment.show(stream, position, getBooleanExtra("showAll"), getBooleanExtra("newToOld"));

		titleUpdater.setInfo(stream, intent.getStringExtra("parentTitle"), getBooleanExtra("showAll"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The fragment gets the event first, and super runs only when the fragment returns false.
		return fragment.dispatchActivityKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	//HostActivity
	@Override
	public void onPostSwitched(int pos) {
		try {
			// The result reports fragment.getPosition() rather than the pos argument; any
			// exception thrown here is ignored.
			setResult(RESULT_OK, new Intent().putExtra("pos", fragment.getPosition()));
		} catch (Exception ignored) {
		}
	}

	@Override
	public void goToList() {
		finish();
	}

	@Override
	public void onPostChanged(Article post, PostBrowser browser) {
		//not used
	}

	@Override
	public void onPageChanged(String url, Article post, PostBrowser browser) {
		//not used
	}

	@Override
	public void onPageLoaded(String url, PostBrowser browser) {
		//not used
	}

	@Override
	public void onPostStatusChanged(long postId, PostStatus status, boolean value, PostBrowser browser) {
		//not used
	}

	@Override
	protected void refreshScreenSettings() {
		super.refreshScreenSettings();
		// The keep-screen-on flag is set or cleared to match Settings.isScreenOn each time screen
		// settings refresh.
		if (Settings.isScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onRefresh(String title, int unreadItemsCount) {
		// Only the title is used; the unread count is ignored.
		setTitle(title);
	}
}
