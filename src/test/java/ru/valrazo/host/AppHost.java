package ru.valrazo.host;

import android.os.Environment;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.FeedsCache;
import ru.valrazo.model.AccountType;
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
		Field f = Init.class.getDeclaredField("init");
		f.setAccessible(true);
		f.set(null, null);
		FeedsCache.invalidate();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the app's background work makes {@code done} true (20 s at most). */
	public static void await(String what, BooleanSupplier done) {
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
		long id = ValraZo.getWriteDao().insertAccount(login, token, type, true, userId, refreshToken, url);
		Init.initAccount();
		return id;
	}
}
