/*
 * Robolectric tests of ModernAsyncTask. They check which thread each callback runs on and in what
 * order, the status changes, cancelling before and during doInBackground, and the order in which
 * the shared THREAD_POOL_EXECUTOR takes queued work by getTaskPriority. Recorder appends every
 * callback to the synchronized log, tagged by whether it ran on the test thread. Main-looper
 * callbacks run only when the test idles the shadow looper, which idleUntil does while polling for
 * the expected number of entries.
 */
package ru.melvono.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Thread hand-offs, priority order of the shared pool, cancellation and progress delivery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModernAsyncTaskTest {

	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	/** Records every callback with the thread it ran on ("main" is the test thread). */
	private class Recorder extends ModernAsyncTask<String, Integer, String> {
		/**
		 * Captured at construction, which happens on the test thread.
		 */
		final Thread main = Thread.currentThread();
		/**
		 * doInBackground waits on go, so a test can cancel while the task is running; a latch of 0
		 * never blocks.
		 */
		final CountDownLatch go;
		final CountDownLatch running = new CountDownLatch(1);
		volatile Thread background;

		Recorder(CountDownLatch go) {
			this.go = go;
			// Progress published before execute still shows up as progress[0] on main, after the
			// pre entry.
			publishProgress(0);
		}

		private String where() {
			return Thread.currentThread() == main ? "main" : "other";
		}

		@Override
		protected void onPreExecute() {
			log.add("pre@" + where());
		}

		@Override
		protected String doInBackground(String... p) {
			background = Thread.currentThread();
			publishProgress(1, 2);
			running.countDown();
			try {
				// The timeout bounds a test that never releases go.
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				log.add("interrupted");
			}
			// Published after any cancel; the cancel test expects it to be dropped.
			publishProgress(3);
			return p[0] + "!";
		}

		@Override
		protected void onProgressUpdate(Integer... v) {
			log.add("progress" + java.util.Arrays.toString(v) + "@" + where());
		}

		@Override
		protected void onPostExecute(String r) {
			log.add("post " + r + "@" + where());
		}

		@Override
		protected void onCancelled(String r) {
			log.add("cancelled " + r + "@" + where());
			// The cancel tests expect "cancelled()" right after this entry, which comes from the
			// super call.
			super.onCancelled(r);
		}

		@Override
		protected void onCancelled() {
			log.add("cancelled()");
		}
	}

	private void idleUntil(int size) throws InterruptedException {
		// Polls up to 500 times at 10 ms intervals, about five seconds, then idles once more to
		// flush posted callbacks.
		for (int i = 0; i < 500 && log.size() < size; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void callbacksRunOnTheirThreadsInOrder() throws Exception {
		Recorder t = new Recorder(new CountDownLatch(0));
		assertSame(ModernAsyncTask.Status.PENDING, t.getStatus());
		t.execute("x");
		// onPreExecute runs inside execute, on the calling thread.
		assertEquals("[pre@main]", log.toString());
		assertSame(ModernAsyncTask.Status.RUNNING, t.getStatus());
		assertEquals("x!", t.get());
		assertNotSame(t.main, t.background);
		// get has already returned, but onPostExecute is still waiting in the main looper, so the
		// status is still RUNNING.
		assertSame(ModernAsyncTask.Status.RUNNING, t.getStatus());
		// Five entries: pre, three progress entries and post.
		idleUntil(5);
		assertEquals("[pre@main, progress[0]@main, progress[1, 2]@main, progress[3]@main, post x!@main]", log.toString());
		assertSame(ModernAsyncTask.Status.FINISHED, t.getStatus());
		try {
			t.execute("again");
			fail("a task runs once");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void cancelWhileRunningEndsInOnCancelledWithTheResultOnly() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		Recorder t = new Recorder(go);
		t.execute("y");
		// Waits until doInBackground is inside before cancelling without interrupting.
		assertTrue(t.running.await(5, TimeUnit.SECONDS));
		assertTrue(t.cancel(false));
		assertTrue(t.isCancelled());
		go.countDown();
		try {
			// get throws CancellationException even though doInBackground goes on to return "y!".
			t.get();
			fail();
		} catch (CancellationException expected) {
		}
		idleUntil(5);
		// The extra wait gives the late progress[3] time to arrive, so its absence shows it was
		// dropped.
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		// progress published after the cancel is dropped; no onPostExecute
		assertEquals("[pre@main, progress[0]@main, progress[1, 2]@main, cancelled y!@main, cancelled()]", log.toString());
		assertSame(ModernAsyncTask.Status.FINISHED, t.getStatus());
	}

	@Test
	public void cancelBeforeStartSkipsDoInBackground() throws Exception {
		final List<Runnable> queued = new ArrayList<Runnable>();
		Recorder t = new Recorder(new CountDownLatch(0));
		// The executor only queues the runnable, so the cancel lands before doInBackground could
		// start.
		t.executeOnExecutor(new Executor() {
			@Override
			public void execute(Runnable r) {
				queued.add(r);
			}
		}, "z");
		t.cancel(true);
		// Running it afterwards reports cancelled null, and background stays null, so
		// doInBackground was skipped.
		queued.get(0).run();
		ShadowLooper.idleMainLooper();
		assertEquals("[pre@main, progress[0]@main, cancelled null@main, cancelled()]", log.toString());
		assertSame(null, t.background);
		assertSame(ModernAsyncTask.Status.FINISHED, t.getStatus());
	}

	/**
	 * Holds a pool thread until released. When it is queued, priority -100 puts it ahead of all
	 * other work.
	 */
	private static class Blocker implements Runnable, ModernAsyncTask.HasPriority {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);

		@Override
		public void run() {
			started.countDown();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		@Override
		public int getTaskPriority() {
			return -100;
		}
	}

	private class Prio extends ModernAsyncTask<Void, Void, Void> {
		final String name;
		final int priority;

		Prio(String name, int priority) {
			this.name = name;
			this.priority = priority;
		}

		@Override
		public int getTaskPriority() {
			return priority;
		}

		@Override
		protected Void doInBackground(Void... v) {
			log.add(name);
			return null;
		}
	}

	@Test
	public void sharedPoolRunsLowerPriorityFirstAndTiesInOrder() throws Exception {
		// Occupy every pool thread; the first blocker that does not start is queued.
		List<Blocker> blockers = new ArrayList<Blocker>();
		try {
			Blocker b;
			do {
				b = new Blocker();
				blockers.add(b);
				ModernAsyncTask.THREAD_POOL_EXECUTOR.execute(b);
			} while (b.started.await(1, TimeUnit.SECONDS));
			// Releases the queued blocker in advance, so it finishes as soon as a thread takes it.
			b.release.countDown();

			List<Prio> tasks = new ArrayList<Prio>();
			tasks.add(new Prio("download1", 20));
			tasks.add(new Prio("default1", 0));
			tasks.add(new Prio("page1", -20));
			tasks.add(new Prio("default2", 0));
			tasks.add(new Prio("download2", 20));
			// Lower values run first, and equal priorities keep submission order.
			for (Prio p : tasks) p.execute();
			// A plain Runnable without HasPriority is expected between default2 and download1,
			// ranked like priority 0 and after the earlier ties.
			ModernAsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					log.add("plain");
				}
			});
			// Submitted last, but its priority of -20 places it right after page1.
			ModernAsyncTask.THREAD_POOL_EXECUTOR.execute(new Blocker() {
				@Override
				public void run() {
					log.add("page2");
				}

				@Override
				public int getTaskPriority() {
					return -20;
				}
			});
			// One thread is freed; it takes the queued blocker, then the rest one by one.
			blockers.get(0).release.countDown();
			for (Prio p : tasks) p.get();
			// plain and page2 have no future to wait on, so the log is polled for all seven
			// entries.
			for (int i = 0; i < 500 && log.size() < 7; i++) Thread.sleep(10);
			assertEquals("[page1, page2, default1, default2, plain, download1, download2]", log.toString());
		} finally {
			// Releases every blocker so that no pool thread stays held for up to 20 seconds after
			// the test.
			for (Blocker b : blockers) b.release.countDown();
		}
	}
}
