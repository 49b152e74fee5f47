/*
 * Saves mobilized copies of a stream's not-yet-loaded posts: the DAO query picks rows using the
 * account's content settings, each row becomes one PostToDownload written as post.html, and each
 * finished post has its content status stored and a post list change broadcast.
 */
package ru.valrazo.sync.newtasks.offline;

import android.database.Cursor;
import android.os.Environment;

import java.util.Arrays;
import java.util.List;

import ru.melvono.common.task.ProgressListener;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.newtasks.SyncTaskProgress;
import ru.valrazo.text.processing.TextSettings;

public final class LoadContentTask extends AbstractOfflineTask {
	private final AccountPreferences ap;
	private final StreamInfo stream;

	public LoadContentTask(ProgressListener<SyncTaskProgress> listener, AccountPreferences ap,
	                       StreamInfo stream) {
		super(stream.accountId, listener, new SyncItem(stream.accountId, Sync.LOAD_CONTENT));
		this.ap = ap;
		this.stream = stream;
	}

	@Override
	protected void doInBackground() throws Exception {
		TextSettings.init();

		final Cursor c = ValraZo.getNewSyncDao().fetchNotLoadedPosts(stream, ap.loadContent,
				ap.loadContentUnread, ap.loadContentStarred, Settings.isNewToOld());
		// The cursor is opened before the storage check, so the finally closes it even when that
		// check throws.
		try {
			final String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				throw new RuntimeException("Can't download files. Storage state = " + Environment.getExternalStorageState());
			}

			loadOfflineContent(c);
		} finally {
			c.close();
		}
	}

	@Override
	protected int getPriority() {
		// The image and enclosure passes use 501 and 502.
		return 500;
	}

	@Override
	protected boolean isRoot(Exception e) {
		return false;
	}

	@Override
	protected List<DownloadTask> getTasks(Cursor c) {
		long postId = c.getLong(0);
		// Column 1 equal to 1 means the row carries its own mobilizer name in column 2; otherwise
		// the account default is used.
		boolean differentMob = c.getInt(1) == 1;
		final Mobilizers mobilizer = differentMob ? Mobilizers.parse(c.getString(2)) : ap.mobilizer;

		return Arrays.<DownloadTask>asList(new PostToDownload(postId, mobilizer));
	}

	@Override
	public void onContentLoaded(long id, LoadStatus loadStatus) {
		// Called by RealDownloadTask once per post with OK, RELOAD or ERROR.
		ValraZo.getNewSyncDao().updateContentLoaded(id, loadStatus);
		ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
	}
}
