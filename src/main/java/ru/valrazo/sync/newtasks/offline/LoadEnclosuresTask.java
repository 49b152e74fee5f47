/*
 * Downloads enclosure files of a stream's posts into each post's folder: it ensures an empty
 * .nomedia file exists under the storage home, queries posts with unloaded enclosures, and
 * getTasks decides per row whether the enclosure should be fetched. Finished posts get their
 * enclosure status stored and a post list change broadcast.
 */
package ru.valrazo.sync.newtasks.offline;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.melvono.common.task.ProgressListener;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;
import ru.valrazo.data.StorageTools;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.newtasks.SyncTaskProgress;
import ru.valrazo.text.processing.TextSettings;

public final class LoadEnclosuresTask extends AbstractOfflineTask {
	private final AccountPreferences ap;
	private final StreamInfo stream;

	public LoadEnclosuresTask(StreamInfo stream, ProgressListener<SyncTaskProgress> listener, AccountPreferences ap) {
		super(stream.accountId, listener, new SyncItem(stream.accountId, Sync.LOAD_ENCLOSURES));
		this.ap = ap;
		this.stream = stream;
	}

	@Override
	protected void doInBackground() throws Exception {
		TextSettings.init();

		// The query takes a "1" or "0" string flag, set to "1" when either audio or video loading
		// is on.
		String loadEnclosures = (ap.loadAudio || ap.loadVideo) ? "1" : "0";
		final File nomediaFile = new File(StorageTools.getSdHome(), ".nomedia");
		// An empty .nomedia file is the Android marker that keeps media scanners from indexing the
		// folder.
		if (!nomediaFile.exists()) {
			nomediaFile.getParentFile().mkdirs();
			final FileOutputStream fos = new FileOutputStream(nomediaFile);
			fos.close();
		}

		final Cursor c = ValraZo.getNewSyncDao().fetchNotLoadedEnclosures(stream, loadEnclosures,
				ap.loadContentUnread, ap.loadContentStarred, Settings.isNewToOld());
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
		return 502;
	}

	@Override
	protected boolean isRoot(Exception e) {
		return false;
	}

	@Override
	protected List<DownloadTask> getTasks(Cursor c) throws MalformedURLException {
		boolean isEnclosurePreloading;

		// Column 2 is the enclosure type code: 1 follows the video setting, 2 the audio setting,
		// and any other code always downloads. When column 3 is 1, columns 5 and 4 take the place
		// of those account settings.
		boolean enclosureOverridedPrefs = c.getInt(3) == 1;
		if (enclosureOverridedPrefs) {
			final int enclosureOverridedValue = c.getInt(2);
			if (enclosureOverridedValue == 1) {
				isEnclosurePreloading = c.getInt(5) == 1;
			} else if (enclosureOverridedValue == 2) {
				isEnclosurePreloading = c.getInt(4) == 1;
			} else {
				isEnclosurePreloading = true;
			}
		} else {
			final int enclosureOriginValue = c.getInt(2);
			if (enclosureOriginValue == 1) {
				isEnclosurePreloading = ap.loadVideo;
			} else if (enclosureOriginValue == 2) {
				isEnclosurePreloading = ap.loadAudio;
			} else {
				isEnclosurePreloading = true;
			}
		}

		// Example: no override, code 2 and loadAudio false return an empty list; the
		// RealDownloadTask then loops over nothing and reports OK for the post.
		if (!isEnclosurePreloading) {
			return Collections.emptyList();
		}

		long postId = c.getLong(0);
		// Column 1 holds the URL; a malformed one throws out of loadOfflineContent and ends the
		// whole pass.
		return Arrays.<DownloadTask>asList(
				new FileToDownload(postId, c.getString(1),
						StorageTools.getFileName(new URL(c.getString(1)))
				));
	}

	@Override
	public void onContentLoaded(long id, LoadStatus loadStatus) {
		ValraZo.getNewSyncDao().updateEnclosureLoaded(id, loadStatus);
		ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
	}
}
