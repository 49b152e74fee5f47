/*
 * Drives an offline download pass over a cursor of posts: a subclass's getTasks turns each row
 * into DownloadTask entries, a RealDownloadTask runs them, and batches of up to five are awaited
 * before the loop goes on. Workers report per-post fractions through publishProgress(id, d) and a
 * final status through onContentLoaded.
 */
package ru.valrazo.sync.newtasks.offline;

import android.database.Cursor;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.melvono.common.task.ProgressListener;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.newtasks.NewSyncTask;
import ru.valrazo.sync.newtasks.SyncTaskProgress;

public abstract class AbstractOfflineTask extends NewSyncTask {
	private final List<RealDownloadTask> tasks = new ArrayList<RealDownloadTask>();

	private final Map<Long, Double> done = new HashMap<Long, Double>();
	private int total;

	public AbstractOfflineTask(long acc, ProgressListener<SyncTaskProgress> listener, SyncItem syncItem) {
		super(acc, listener, syncItem);
	}

	/**
	 * @return true if a failed download pointing to 127.0.0.1 should be counted as done
	 */
	protected boolean skipAdFree() {
		return false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		publishProgress(new SyncTaskProgress(0.001, getPriority()));
	}

	protected void loadOfflineContent(Cursor c) throws Exception {
		total = c.getCount();

		while (c.moveToNext() && !isCancelled()) {
			final List<DownloadTask> toDownload = getTasks(c);

			// Column 0 of each row is the post id; it keys both the progress map and the status
			// update.
			final RealDownloadTask task = new RealDownloadTask(this, toDownload, c.getLong(0), skipAdFree());
			task.execute();
			tasks.add(task);

			// Blocking on get() keeps no more than five workers from this loop running at once.
			if (tasks.size() >= 5) {
				for (RealDownloadTask realTask : tasks) {
					realTask.get();
				}
				tasks.clear();
			}
		}

		for (RealDownloadTask realTask : tasks) {
			realTask.get();
		}
	}

	protected abstract List<DownloadTask> getTasks(Cursor c) throws MalformedURLException;

	public abstract void onContentLoaded(long id, LoadStatus loadStatus);

	public synchronized void publishProgress(long id, double d) {
		if (!isCancelled()) {
			done.put(id, d);
			publishProgress(new SyncTaskProgress(getProgress(), getPriority()));
		}
	}

	/**
	 * Sums the per-post fractions over the row count: with 10 rows, three posts at 1.0 and one at
	 * 0.5 give 3.5 / 10 = 0.35.
	 */
	private double getProgress() {
		double d = 0;
		for (Double progress : done.values()) {
			d += progress;
		}
		return d / total;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		for (RealDownloadTask task : tasks) {
			task.cancel(true);
		}
	}
}
