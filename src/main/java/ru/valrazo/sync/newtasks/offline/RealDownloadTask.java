/*
 * Runs one post's list of DownloadTask entries in the background, writing each to the post's
 * storage folder with up to three tries. It then reports one LoadStatus for the whole post to the
 * parent and marks the post fully done in the parent's progress. It also serves as the progress
 * callback while streams are copied, scaling bytes written into the post's fraction.
 */
package ru.valrazo.sync.newtasks.offline;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.brisarex.DoNotRetryIoException;
import ru.brisarex.StreamTools;
import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;
import ru.valrazo.model.LoadStatus;

public final class RealDownloadTask extends ModernAsyncTask<Void, Void, Void> implements StreamTools.ProgressPublisher {
	private static final int MAX_ATTEMPTS = 3;

	public final AbstractOfflineTask parent;
	public final List<DownloadTask> tasks;
	public final long id;
	private final boolean skipAdFree;

	/**
	 * Read by publish during a copy to find the file's size and its index in the list.
	 */
	private DownloadTask currentFile;
	private int currentPos;

	private double lastPublishedProgress = 0;

	public RealDownloadTask(AbstractOfflineTask parent, List<DownloadTask> tasks, long id, boolean skipAdFree) {
		this.parent = parent;
		this.tasks = tasks;
		this.id = id;
		this.skipAdFree = skipAdFree;
	}

	@Override
	public int getTaskPriority() {
		return 20;
	}

	protected void doInBackground0() {
		LoadStatus loadStatus = LoadStatus.OK;

		currentPos = 0;
		for (DownloadTask file : tasks) {
			currentFile = file;

			// Cancellation before a file leaves the post as RELOAD unless an ERROR was already
			// recorded.
			if (isCancelled()) {
				if (loadStatus == LoadStatus.OK) {
					loadStatus = LoadStatus.RELOAD;
				}
				break;
			}

			if (Logs.enabled) {
				Logs.d("RealDownload", "Loading " + file);
			}

			final File directory = new File(StorageTools.getPostSdFolder(file.postId));
			directory.mkdirs();

			boolean isOk = false;
			int attempts = 0;
			// IOExceptions end the attempts at once; only other exceptions are retried, up to
			// MAX_ATTEMPTS.
			while (attempts < MAX_ATTEMPTS && !isCancelled()) {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					final File destination = new File(directory, file.fileName);
					fos = new FileOutputStream(destination);
					is = file.openStream(ValraZo.getCtx());
					// A null stream means the entry writes its own content, as PostToDownload
					// does.
					if (is != null) {
						StreamTools.copy(is, fos, this);
					} else {
						file.write(fos);
					}
					fos.flush();
					isOk = true;
					break;
				} catch (Exception e) {
					if (Logs.enabled) {
						Logs.d("RealDownload", "RealLoadTask: Error while loading data", e);
					} else {
						Log.d("ValraZo/RealDownload", "RealLoadTask: Error while loading data", e);
					}
					if (skipAdFree && e.getMessage() != null && e.getMessage().contains("/127.0.0.1")) {
						isOk = true;
						attempts = MAX_ATTEMPTS;
						break;
					}
					// Checked before the general IOException branch, so only a
					// DoNotRetryIoException sets ERROR.
					if (e instanceof DoNotRetryIoException) {
						attempts = MAX_ATTEMPTS;
						loadStatus = LoadStatus.ERROR;
					} else if (e instanceof IOException) {
						attempts = MAX_ATTEMPTS;
					} else {
						attempts++;
					}
				} finally {
					StreamTools.close(is);
					StreamTools.close(fos);
				}
			}
			// A success keeps the status of the earlier files; a failure sets RELOAD unless an
			// earlier 404 already set ERROR.
			if (!isOk && loadStatus == LoadStatus.OK) {
				loadStatus = LoadStatus.RELOAD;
			}
			currentPos++;
		}

		// Also called after cancellation, with RELOAD unless a 404 already set ERROR.
		parent.onContentLoaded(id, loadStatus);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			doInBackground0();
		} finally {
			// In finally so the post counts as 1.0 toward the parent's progress even when it
			// failed or threw.
			parent.publishProgress(id, 1);
		}
		return null;
	}

	@Override
	public boolean publish(int written) {
		// Example: with 4 files, the second file (currentPos 1) of size 1000 with written 400
		// gives 0.25 + 400 × 0.25 / 1000 = 0.35. It is sent only when it differs by more than 0.02
		// from the last value sent.
		double onePostProgress = 1.0 / tasks.size();

		double onFileProgress;
		if (currentFile.getSize() != -1) {
			onFileProgress = (written * onePostProgress) / currentFile.getSize();
		} else {
			onFileProgress = 0;
		}

		if (!isCancelled() && Math.abs((currentPos * onePostProgress + onFileProgress) - lastPublishedProgress) > 0.02) {
			parent.publishProgress(id, currentPos * onePostProgress + onFileProgress);
			lastPublishedProgress = currentPos * onePostProgress + onFileProgress;
		}

		return !isCancelled();
	}

	@Override
	public String toString() {
		return "RealD#" + tasks;
	}
}
