/*
 * Robolectric tests of app-wide behaviour: the about and new-install screens, the crash report
 * offered on the next start, storage-state warnings, vacuum and cache cleanup, a database upgrade
 * on start, and the install referrer broadcast. Most checks read the default SharedPreferences
 * through prefs(), where the app records its version code, the vacuum time and the warning
 * checkbox. Background work is awaited with AppHost.await before asserting, and the upgrade test
 * rewrites the database and clears ValraZo's static handles so that the next screen reopens and
 * migrates it.
 */
package ru.valrazo.jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import ru.melvono.common.task.ModernAsyncTask;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.seldalin.progress.ProgressDialog;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.DataDescriptor;
import ru.valrazo.data.StorageTools;
import ru.valrazo.errors.ErrorHandler;
import ru.valrazo.host.AppHost;
import ru.valrazo.model.AccountType;
import ru.valrazo.ui.NotLoadedActivity;
import ru.valrazo.ui.UnmountedActivity;
import ru.valrazo.ui.about.AboutActivity;
import ru.valrazo.ui.about.NewInstallActivity;
import ru.valrazo.ui.accounts.AccountsActivity;
import ru.valrazo.ui.feeds.FeedListActivity;
import ru.valrazo.ui.preferences.PreferencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 (about, new install), 21 (errors), 22 (storage states) and 24 (install referrer). */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	@Rule
	public final AppHost host = new AppHost();

	private static SharedPreferences prefs() {
		// This is where the app keeps last_version_code, last_vacuum and do_not_show_warning, the
		// keys these tests read and write.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheRatingPage() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("ValraZo v. 1.0", text(a, R.id.lblAppName));
		a.findViewById(R.id.btnRateMe).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// Rate me starts a VIEW intent, not an activity of the app, and its data string must end
		// with the given suffix.
		assertTrue(next.getDataString().endsWith("app.beta"));
	}

	@Test
	public void newInstallDialogShowsOnceAfterAnUpgrade() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A first install only records the version code, 1 here, and starts nothing.
		NewInstallActivity.checkInstall(host);
		assertNull("a first install shows nothing", shadowOf(host).getNextStartedActivity());
		assertEquals(1, prefs().getInt("last_version_code", 0));

		// Raising the package's versionCode to 2 makes the next check start NewInstallActivity; a
		// third check at the same version starts nothing.
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).versionCode = 2;
		NewInstallActivity.checkInstall(host);
		Intent shown = shadowOf(host).getNextStartedActivity();
		assertEquals(NewInstallActivity.class.getName(), shown.getComponent().getClassName());
		NewInstallActivity.checkInstall(host);
		assertNull("shown once per version", shadowOf(host).getNextStartedActivity());

		NewInstallActivity d = Robolectric.buildActivity(NewInstallActivity.class, shown).setup().get();
		assertEquals("ValraZo v. 1.0", text(d, R.id.lblAppName));
		assertEquals(d.getString(R.string.Updated), text(d, R.id.lblMainText));
	}

	@Test
	public void aCrashIsRecordedAndOfferedOnTheNextStart() throws Exception {
		// The thread dies with an uncaught exception, which reaches the app's handler; that
		// handler stores the report, and NoExitSecurityManager refuses its System.exit so the test
		// JVM survives.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("job21 crash");
		});
		t.start();
		t.join();

		// The next screen to start finds the stored report and starts ErrorHandler with the stack
		// trace as the stacktrace extra, only once.
		Activity next = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		Intent offered = shadowOf(next).getNextStartedActivity();
		assertEquals(ErrorHandler.class.getName(), offered.getComponent().getClassName());
		assertTrue(offered.getStringExtra("stacktrace").contains("job21 crash"));
		Activity again = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		assertNull("offered once", shadowOf(again).getNextStartedActivity());

		ErrorHandler eh = Robolectric.buildActivity(ErrorHandler.class, offered).setup().get();
		assertTrue(text(eh, R.id.text).contains("job21 crash"));
		assertEquals(android.view.View.GONE, eh.findViewById(R.id.cb).getVisibility());
		eh.findViewById(R.id.send_btn).performClick();
		assertTrue(eh.isFinishing());
		Intent progress = shadowOf(eh).getNextStartedActivity();
		assertEquals(ProgressDialog.class.getName(), progress.getComponent().getClassName());
		// Setting up the ProgressDialog runs the send task; when it ends, a chooser started from
		// the application context carries the mail intent as EXTRA_INTENT.
		Robolectric.buildActivity(ProgressDialog.class, progress).setup();
		AppHost.await("the report to be handed to a mail app",
				() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("crash@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains("job21 crash"));
		assertTrue("the preferences backup is attached", body.contains("<backup>"));
	}

	@Test
	public void unmountedStorageClosesScreensUntilDismissed() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// While storage is unmounted every screen finishes at once, and the first one also starts
		// UnmountedActivity.
		Activity a = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		assertTrue(a.isFinishing());
		Intent warn = shadowOf(a).getNextStartedActivity();
		assertEquals(UnmountedActivity.class.getName(), warn.getComponent().getClassName());
		UnmountedActivity u = Robolectric.buildActivity(UnmountedActivity.class, warn).setup().get();
		u.findViewById(R.id.um_ok).performClick();
		assertTrue(u.isFinishing());

		// After OK the screens still finish, but no warning is started again.
		Activity b = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		assertTrue(b.isFinishing());
		assertNull("dismissed: not shown again", shadowOf(b).getNextStartedActivity());

		// A start while storage is mounted clears the dismissal, so the next unmount warns again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(AccountsActivity.class).setup();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity c = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		assertNotNull("storage came back: shown on the next unmount", shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void notLoadedWarningRemembersTheCheckboxAndOpensSettings() {
		ActivityController<NotLoadedActivity> c = Robolectric.buildActivity(NotLoadedActivity.class).setup();
		((CheckBox) c.get().findViewById(R.id.nl_checkbox)).setChecked(true);
		// The settings button starts PreferencesActivity; the checkbox value is checked only after
		// the screen is paused and stopped.
		c.get().findViewById(R.id.nl_btn_settings).performClick();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop();
		assertTrue(prefs().getBoolean("do_not_show_warning", false));
	}

	@Test
	public void storageToolsVacuumEveryThreeDaysAndClearCaches() throws Exception {
		// With no last_vacuum stored, the first check vacuums and records the time in the
		// background.
		StorageTools.checkVacuumNeeded();
		AppHost.await("the vacuum", () -> prefs().contains("last_vacuum"));
		long day = 24L * 60 * 60 * 1000, yesterday = System.currentTimeMillis() - day;
		prefs().edit().putLong("last_vacuum", yesterday).commit();
		// A last_vacuum one day old is inside the three-day period, so this check must leave the
		// stored time unchanged.
		StorageTools.checkVacuumNeeded();
		AppHost.await("nothing", () -> true);
		assertEquals(yesterday, prefs().getLong("last_vacuum", 0));

		File home = StorageTools.getSdHome(), stale = new File(home, "12345"), posts = new File(home, "posts");
		assertTrue(stale.mkdirs() && (posts.isDirectory() || posts.mkdirs()));
		// deleteOldItems0(1) removes the numbered folder, which belongs to no stored post, and
		// keeps the posts folder.
		AsyncTools.deleteOldItems0(1);
		assertFalse("files of posts no longer stored are deleted", stale.exists());
		assertTrue(posts.exists());

		File old = new File(Environment.getExternalStorageDirectory(), "ValraZo");
		assertTrue(new File(old, "x").mkdirs());
		// With the flag set, checkOldFolder deletes the folder named after the app at the storage
		// root in the background, then clears the flag.
		DataDescriptor.deleteFolder = true;
		AsyncTools.checkOldFolder();
		AppHost.await("the old folder to go", () -> !old.exists());
		assertFalse(DataDescriptor.deleteFolder);
	}

	/** Job 22: the first start after an upgrade from version 74 deletes the old storage folder. */
	@Test
	public void upgradeFromVersion74DeletesTheOldFolderOnStart() {
		// POOL is ModernAsyncTask's private executor; waiting until it is idle keeps the start-up
		// work off the database while the test rewrites it.
		ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ModernAsyncTask.class, "POOL");
		AppHost.await("the app's start work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// the database back at version 74: without what migrations 76..85 add
		SQLiteDatabase db = ValraZo.getDb();
		// This drops what migrations 76 to 85 add and sets user_version to 74, so that reopening
		// the database runs those migrations.
		db.execSQL("drop table status_cache");
		db.execSQL("alter table feed drop column ignore");
		for (String c : new String[]{"last_unread_crawl", "access_token", "account_type", "user_id", "refresh_token", "url"})
			db.execSQL("alter table account drop column " + c);
		db.setVersion(74);
		db.close();
		// Clearing the static database and DAO handles makes the next access reopen the file,
		// which triggers the upgrade.
		ValraZo.db = null;
		for (String dao : new String[]{"readDao", "writeDao", "newSyncDao"}) ReflectionHelpers.setStaticField(ValraZo.class, dao, null);
		File old = new File(Environment.getExternalStorageDirectory(), "ValraZo");
		assertTrue(new File(old, "x").mkdirs());

		// FeedsActivity starts another screen once its start work is done; by then the database
		// must be at version 85.
		ActivityController<FeedsActivity> splash = Robolectric.buildActivity(FeedsActivity.class).setup();
		AppHost.await("the accounts screen", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		Intent accounts = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(85, ValraZo.db.getVersion());
		AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		// An account is added and RESULT_OK is handed back, so the splash starts FeedListActivity;
		// the old folder goes after that screen starts.
		shadowOf(splash.get()).receiveResult(accounts, Activity.RESULT_OK, null);
		Robolectric.buildActivity(FeedListActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
		AppHost.await("the old folder to go", () -> !old.exists());
	}

	@Test
	public void installReferrerIsOnlyLogged() {
		// The referrer broadcast is only logged under VALRAZO/INSTALL, and nothing of it may reach
		// the preferences.
		ValraZo.getCtx().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=job24"));
		AppHost.await("the referrer receiver", () -> ShadowLog.getLogsForTag("VALRAZO/INSTALL").stream()
				.anyMatch(l -> l.msg.equals("onReceive utm_source=job24")));
		assertFalse(prefs().getAll().toString().contains("job24"));
	}
}
