package ru.valrazo.sync.newtasks.offline;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import ru.melvono.common.task.ProgressListener;
import ru.brisarex.RegexpTools;
import ru.brisarex.string.StringContainer;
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
import ru.valrazo.text.processing.TextSourceHelper;

public final class LoadImagesTask extends AbstractOfflineTask {
	private final AccountPreferences ap;
	private final StreamInfo stream;

	public LoadImagesTask(StreamInfo stream, ProgressListener<SyncTaskProgress> listener, AccountPreferences ap) {
		super(stream.accountId, listener, new SyncItem(stream.accountId, Sync.LOAD_IMAGES));
		this.ap = ap;
		this.stream = stream;
	}

	@Override
	protected void doInBackground() throws Exception {
		TextSettings.init();

		final File nomediaFile = new File(StorageTools.getSdHome(), ".nomedia");
		if (!nomediaFile.exists()) {
			nomediaFile.getParentFile().mkdirs();
			final FileOutputStream fos = new FileOutputStream(nomediaFile);
			fos.close();
		}

		Cursor c = ValraZo.getNewSyncDao().fetchPostsNoImages(stream, ap.loadImages, ap.loadContentUnread,
				ap.loadContentStarred, Settings.isNewToOld());
		try {
			final String state = Environment.getExternalStorageState();
			// Checked after the query so the finally below always closes the cursor.
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				throw new RuntimeException("Can't download files. Storage state = "
						+ Environment.getExternalStorageState());
			}

			loadOfflineContent(c);
		} finally {
			c.close();
		}
	}

	@Override
	protected int getPriority() {
		return 501;
	}

	@Override
	protected boolean isRoot(Exception e) {
		return false;
	}

	@Override
	protected List<DownloadTask> getTasks(Cursor c) {
		long postId = c.getLong(0);
		final List<DownloadTask> toDownload = new ArrayList<DownloadTask>();
		RegexpTools.SpecialProcessor processor = new RegexpTools.SpecialProcessor() {
			@Override
			public String process(StringContainer s, int start, int end) {
				try {
					String part = s.substring(start, end);
					{
						final Matcher m = RegexpTools.srcPattern.matcher(part);
						while (m.find()) {
							final String urlStr = m.group(1);
							// A null file name from StorageTools.getFileName skips the URL without
							// failing the post.
							String fileName = StorageTools.getFileName(urlStr, 3);
							if (fileName != null) {
								final FileToDownload task = new FileToDownload(postId, urlStr, fileName);
								toDownload.add(task);
							}
						}
					}

					{
						// Matches of the second pattern are added after those of the first.
						final Matcher m = RegexpTools.srcPattern2.matcher(part);
						while (m.find()) {
							final String urlStr = m.group(1);

							String fileName = StorageTools.getFileName(urlStr, 3);
							if (fileName != null) {
								final FileToDownload task = new FileToDownload(postId, urlStr, fileName);
								toDownload.add(task);
							}
						}
					}
					return null;
				} catch (Exception e) {
					// Checked exceptions are wrapped because process cannot throw them; they leave
					// getTasks and end the pass.
					throw new RuntimeException(e);
				}
			}
		};

		StringContainer rawContent;
		// When column 6 equals the OK status code the cached text is scanned; otherwise the feed
		// text is scanned.
		if (c.getInt(6) == LoadStatus.OK.sql) {
			rawContent = TextSourceHelper.getCached(postId);
		} else {
			rawContent = TextSourceHelper.getRssContent(postId, 0);
		}
		// No text means an empty list, which RealDownloadTask reports as OK.
		if (rawContent != null) {
			RegexpTools.process(rawContent, "<img", ">", processor);
		}

		return toDownload;
	}

	@Override
	public void onContentLoaded(long id, LoadStatus loadStatus) {
		ValraZo.getNewSyncDao().updateAllImagesLoaded(id, loadStatus);
		ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
	}

	@Override
	protected boolean skipAdFree() {
		return true;
	}
}
