/*
 * A JUnit rule that resets the app's process-wide state around each test. before() starts and
 * resets StandIns, then walks a table of class names and static fields. Collections and maps are
 * cleared in place; other non-final fields are set to false, 0, 0L or null. It then invalidates
 * FeedsCache and mounts external storage. after() blocks through await() until syncing, the
 * ModernAsyncTask pool and the provider's worker looper are all quiet, so no task from one test
 * runs into the next.
 */
package ru.valrazo.host;

import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import ru.melvono.common.content.AsyncContentProvider;
import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.FeedsCache;
import ru.valrazo.model.AccountType;
import ru.valrazo.sync.Sync;
import ru.valrazo.stubs.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does between two app processes, for one Robolectric test: the stand-in servers
 * run with their data file's state, the memory card is mounted, and the previous process's
 * selected account is forgotten.
 * Use as {@code @Rule public final AppHost host = new AppHost();}.
 */
public final class AppHost extends ExternalResource {

	@Override
	protected void before() throws Throwable {
		StandIns.start();
		StandIns.reset();
		// A new process: every static the previous test's app left behind starts fresh.
		String[][] fresh = {{"ru.valrazo.Init", "init"}, {"ru.valrazo.listeners.ModeManager", "listeners"},
				{"ru.valrazo.services.InitService", "timerRegistered", "connectionRegistered"},
				{"ru.valrazo.services.ConnectionChangeReceiver", "wifiConnected"}, {"ru.valrazo.ui.UnmountedActivity", "closed"},
				{"ru.valrazo.ui.post.PostActivity", "active"}, {"ru.valrazo.ui.post.TabletPostActivity", "active"},
				{"ru.valrazo.ui.posts.PostListActivity", "active"}, {"ru.valrazo.ui.feeds.FeedListActivity", "active"},
				{"ru.valrazo.ui.twopane.TabletActivity", "active"}, {"ru.valrazo.ui.post.PostFragment", "ignoredPosts"},
				{"ru.valrazo.model.StatusCache", "map", "postFeedMap", "postCatsMap", "feedUnreadCount", "catUnreadCount"},
				{"ru.valrazo.sync.newtasks.NotificationSyncTask", "newPostsCount"}, {"ru.valrazo.sync.newtasks.SyncStreamTask", "lastFullUnreadUpdate"},
				{"ru.valrazo.sync.newtasks.LoadUnreadCountTask", "need"}, {"ru.valrazo.sync.newtasks.LoadSubscriptionsTask", "need"},
				{"ru.valrazo.sync.newtasks.LoadReadStatusesTask", "need"},
				{"ru.qualatix.greader.UnauthorizedException", "regeneratingToken", "retryIntents"}};
		// Each row holds a class name followed by field names. Class.forName also initializes the
		// class, and a renamed class or field makes before() throw.
		for (String[] c : fresh) {
			for (int i = 1; i < c.length; i++) {
				Field f = Class.forName(c[0]).getDeclaredField(c[i]);
				f.setAccessible(true);
				Object v = f.get(null);
				// Clearing in place also works for final collection and map fields; other final
				// fields are left as they are.
				if (v instanceof Collection) {
					((Collection<?>) v).clear();
				} else if (v instanceof Map) {
					((Map<?, ?>) v).clear();
				} else if (!Modifier.isFinal(f.getModifiers())) {
					// The (Object) casts keep each branch boxed as its own type. Without them,
					// numeric promotion would turn the int 0 into a Long, which Field.set cannot
					// store in an int field. A field of any other primitive type would get null
					// and make set throw.
					f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : f.getType() == long.class ? (Object) 0L : null);
				}
			}
		}
		FeedsCache.invalidate();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The app's background work ends before the next test's process starts. */
	@Override
	protected void after() {
		// The worker field is null when no provider query has started the thread; the wait then
		// skips its looper.
		HandlerThread worker = ReflectionHelpers.getStaticField(AsyncContentProvider.class, "sWorkerThread");
		ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ModernAsyncTask.class, "POOL");
		await("the background work to end", () -> !Sync.isSyncing(null) && pool.getActiveCount() == 0
				&& pool.getQueue().isEmpty() && (worker == null || shadowOf(worker.getLooper()).isIdle()));
	}

	/** Runs the main looper until the app's background work makes {@code done} true (20 s at most). */
	public static void await(String what, BooleanSupplier done) {
		// Each pass idles the main looper so that posted results run, then tests, then sleeps 20
		// ms. That gives roughly 1000 passes before the 20000 ms deadline.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A signed-in, selected account as the editors store it; returns its id. */
	public static long addAccount(AccountType type, String login, String token, String userId, String refreshToken, String url) {
		// The true argument selects the account, and Init.initAccount() runs only after the row
		// exists.
		long id = ValraZo.getWriteDao().insertAccount(login, token, type, true, userId, refreshToken, url);
		Init.initAccount();
		return id;
	}
}
