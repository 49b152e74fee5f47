/*
 * Robolectric tests that drive the account screens with real clicks, then check the outcome in the
 * DAO, in Init.get().account and in the requests that StandIns recorded. The static helpers open a
 * screen (open), take the intent it started and check its class (started), and run the
 * ProgressDialog task it launched until the dialog finishes (runTask); chooseApi and menuTask
 * chain these into menu paths. The renewal tests send a sync broadcast against an expired token,
 * wait for AccountExpiredActivity, renew through its task or an editor, then wait for the retried
 * sync. The static UnauthorizedException state is reset around every test, because it outlives a
 * single test.
 */
package ru.valrazo.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.melvono.common.feedly.FeedlyLoginWebView;
import ru.qualatix.greader.UnauthorizedException;
import ru.seldalin.progress.ProgressDialog;
import ru.valrazo.Init;
import ru.valrazo.Intents;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.host.AppHost;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.StreamType;
import ru.valrazo.stubs.StandIns;
import ru.valrazo.sync.Sync;
import ru.valrazo.ui.accounts.AccountExpiredActivity;
import ru.valrazo.ui.accounts.AccountsActivity;
import ru.valrazo.ui.accounts.ApiListActivity;
import ru.valrazo.ui.accounts.FeedlyAccountActivity;
import ru.valrazo.ui.accounts.classic.ClassicAccountEditor;
import ru.valrazo.ui.accounts.ttrss.TTRssAccountEditor;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-6: adding Google Reader protocol, TT-RSS and Feedly accounts, the accounts list, and renewing an expired token. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void mountStorage() {
		// AccountsActivity finishes at once when storage is unmounted (see
		// AppJobsTest.unmountedStorageClosesScreensUntilDismissed), and the backup test writes to
		// external storage, so every test starts with storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new process has no token renewal under way (and this one leaves none to the next test). */
	@Before
	@After
	public void forgetRenewal() {
		// Both fields are static and persist between tests in this JVM; clearing retryIntents
		// drops any sync intents a previous renewal queued, so awaitRetriedSync only sees this
		// test's retry.
		UnauthorizedException.regeneratingToken = false;
		UnauthorizedException.retryIntents.clear();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() carries the activity through create, start, post-create, resume and visible, so
		// its views are laid out and their click handlers are live; a null intent opens the screen
		// as a launcher would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The activity {@code from} started last, checked to be {@code type}. */
	static Intent started(Activity from, Class<?> type) {
		// The intent is removed from the shadow's queue, so the next call returns the activity
		// started after it; with nothing started, i is null and the next line fails with a
		// NullPointerException rather than an assertion message.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Runs the ProgressDialogTask {@code from} started, as Android starts its ProgressDialog. */
	static void runTask(Activity from) {
		ProgressDialog d = open(ProgressDialog.class, started(from, ProgressDialog.class));
		// The task runs off the main thread and the dialog finishes itself when the task ends, so
		// the test polls isFinishing instead of asserting at once.
		AppHost.await("the progress task", d::isFinishing);
		// Idling runs whatever the task posted to the main thread, such as toasts, results and
		// finish calls, before the caller asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Accounts menu add, then the row of {@code type} in the API list; returns the editor's intent. */
	static Intent chooseApi(AccountType type) {
		AccountsActivity accounts = open(AccountsActivity.class, null);
		assertTrue(shadowOf(accounts).clickMenuItem(R.id.accounts_ac_main_menu_add));
		ApiListActivity list = open(ApiListActivity.class, started(accounts, ApiListActivity.class));
		// The API list has no id to find it by, so it is taken as the first child of the content
		// frame.
		ListView lv = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// Rows are matched by position in AccountType.ENABLED; for example, a type at index 2 of
		// ENABLED is clicked as the third row, so the list must show the enabled types in that
		// order.
		shadowOf(lv).performItemClick(AccountType.ENABLED.indexOf(type));
		assertTrue(list.isFinishing());
		// Picking a row finishes the list; the intent it starts is returned unopened, so the
		// caller opens the editor with whatever extras the list put in it.
		return shadowOf(list).getNextStartedActivity();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void addsBazQuxAccount() {
		ClassicAccountEditor editor = open(ClassicAccountEditor.class, chooseApi(AccountType.BAZQUX));
		type(editor, R.id.login, "bob@bazqux.com");
		type(editor, R.id.password, "bob-secret");
		editor.findViewById(R.id.btnOk).performClick();
		runTask(editor);
		// The new account becomes the selected one, so getSelectedAccount finds it without the
		// test knowing its id.
		Account a = ValraZo.getReadDao().getSelectedAccount();
		assertEquals("bob@bazqux.com", a.label);
		assertEquals(AccountType.BAZQUX, a.accountType);
		assertEquals("bq-bob", a.accessToken);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// requests() holds every request StandIns received, in order; the first one must be the
		// login, checked by host plus path.
		StandIns.Req login = StandIns.requests().get(0);
		assertEquals("bazqux.com/accounts/ClientLogin", login.host + login.path);
	}

	@Test
	public void wrongGooglePasswordShowsTheErrorAndStoresNothing() {
		// The editor is opened directly with the accountType extra, skipping the accounts and API
		// screens that chooseApi goes through.
		Intent i = new Intent(ValraZo.getCtx(), ClassicAccountEditor.class).putExtra("accountType", AccountType.GOOGLE);
		ClassicAccountEditor editor = open(ClassicAccountEditor.class, i);
		type(editor, R.id.login, "ann");
		type(editor, R.id.password, "wrong");
		editor.findViewById(R.id.btnOk).performClick();
		runTask(editor);
		// A refused password gives one toast: auth_error, then ". ", then auth_bad.
		assertEquals(editor.getString(R.string.auth_error) + ". " + editor.getString(R.string.auth_bad), ShadowToast.getTextOfLatestToast());
		assertNull(ValraZo.getReadDao().getSelectedAccount());
		// The editor stays open with its fields filled, so the retry below only retypes the
		// password.
		assertFalse(editor.isFinishing());
		assertEquals("www.google.com", StandIns.requests().get(0).host);
		// a login without "@" gets the service's suffix
		type(editor, R.id.password, "ann-secret");
		editor.findViewById(R.id.btnOk).performClick();
		runTask(editor);
		assertEquals("ann@gmail.com", ValraZo.getReadDao().getSelectedAccount().label);
	}

	@Test
	public void addsTtRssAccount() {
		TTRssAccountEditor editor = open(TTRssAccountEditor.class, chooseApi(AccountType.TT_RSS));
		// The server URL is stored whole as the account's url, and the login request goes to its
		// path.
		type(editor, R.id.TTRssServerName, "http://127.0.0.1/tt-rss/api/");
		type(editor, R.id.GoogleLoginText, "dave");
		type(editor, R.id.GoogleLoginPassword, "dave-secret");
		editor.findViewById(R.id.GoogleLoginOK).performClick();
		runTask(editor);
		Account a = ValraZo.getReadDao().getSelectedAccount();
		// The label is the login plus a fixed suffix, while the server address lives separately in
		// url.
		assertEquals("dave@tt-rss", a.label);
		assertEquals("tt-dave", a.accessToken);
		assertEquals("http://127.0.0.1/tt-rss/api/", a.url);
		assertTrue(editor.isFinishing());
		StandIns.Req login = StandIns.requests().get(0);
		assertEquals("/tt-rss/api/", login.path);
		// The login is a JSON POST to the API path itself, and the op field names the call.
		assertTrue(login.body, login.body.contains("\"op\":\"login\""));
	}

	@Test
	public void ttRssRefusedLoginOrEmptyFieldShowsTheError() {
		TTRssAccountEditor editor = open(TTRssAccountEditor.class, new Intent(ValraZo.getCtx(), TTRssAccountEditor.class));
		type(editor, R.id.TTRssServerName, "http://127.0.0.1/tt-rss/api/");
		type(editor, R.id.GoogleLoginText, "dave");
		type(editor, R.id.GoogleLoginPassword, "wrong");
		editor.findViewById(R.id.GoogleLoginOK).performClick();
		runTask(editor);
		// On a refused login the error code from the server is appended to the LoginError text.
		assertEquals(editor.getString(R.string.LoginError) + ". LOGIN_ERROR", ShadowToast.getTextOfLatestToast());
		// With the server name empty, no request is sent: the count at the end stays at 1, the
		// first attempt only, and the toast is the plain NetworkError text.
		type(editor, R.id.TTRssServerName, "");
		type(editor, R.id.GoogleLoginPassword, "dave-secret");
		editor.findViewById(R.id.GoogleLoginOK).performClick();
		runTask(editor);
		assertEquals(editor.getString(R.string.NetworkError), ShadowToast.getTextOfLatestToast());
		assertNull(ValraZo.getReadDao().getSelectedAccount());
		assertFalse(editor.isFinishing());
		assertEquals(1, StandIns.requests().size());
	}

	@Test
	public void addsFeedlyAccount() throws Exception {
		FeedlyAccountActivity activity = open(FeedlyAccountActivity.class, chooseApi(AccountType.FEEDLY));
		FeedlyLoginWebView web = (FeedlyLoginWebView) activity.findViewById(R.id.login);
		// the web view's part: load the sign-in page, whose server redirects to the code
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		String redirect = c.getHeaderField("Location");
		// Passing that URL to the client's onPageStarted is how the activity receives the code;
		// the token exchange that follows finishes the activity later, hence the wait.
		shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
		AppHost.await("the Feedly sign-in", activity::isFinishing);
		Account a = ValraZo.getReadDao().getSelectedAccount();
		assertEquals("carol@example.com", a.label);
		assertEquals(AccountType.FEEDLY, a.accountType);
		assertEquals("fd-carol", a.accessToken);
		assertEquals("fd-carol-refresh", a.refreshToken);
		assertEquals("c0ffee00-0000-4000-8000-00000000cafe", a.userId);
		// The new account is loaded into Init as well, not only marked selected in the database.
		assertEquals(a.id, Init.get().account.id);
	}

	/** The accounts screen with its list loaded ({@code rows} accounts). */
	static ListView accountsList(Activity a, int rows) {
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		// The cursor loads asynchronously, so the test waits for both the adapter count and the
		// laid-out child views; label reads rows with getChildAt, so every row must be a child on
		// screen.
		AppHost.await("the accounts list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows && lv.getChildCount() == rows);
		return lv;
	}

	static String label(ListView lv, int row) {
		return ((TextView) lv.getChildAt(row).findViewById(R.id.text1)).getText().toString();
	}

	@Test
	public void accountsListOpensPreferencesAndSelects() {
		// addAccount returns row ids; the list is expected to show accounts in the order they were
		// added here.
		long bob = AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		long dave = AppHost.addAccount(AccountType.TT_RSS, "dave@tt-rss", "tt-dave", null, null, "http://127.0.0.1/tt-rss/api/");
		AccountsActivity accounts = open(AccountsActivity.class, null);
		ListView lv = accountsList(accounts, 2);
		assertEquals("bob@bazqux.com", label(lv, 0));
		assertEquals("dave@tt-rss", label(lv, 1));
		((View) lv.getChildAt(1).findViewById(R.id.image).getParent()).performClick();
		Intent prefs = started(accounts, AccountPreferencesActivity.class);
		assertEquals(dave, prefs.getLongExtra("accountId", 0));
		// The preferences screen stays open, which shows the accountId it was given names an
		// existing account.
		assertFalse(open(AccountPreferencesActivity.class, prefs).isFinishing());
		// A plain row click selects the account, loads it into Init and closes the screen with
		// RESULT_OK; the finish comes later than the click, hence the wait.
		shadowOf(lv).performItemClick(0);
		AppHost.await("the choice to close the screen", accounts::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
		assertEquals(bob, ValraZo.getReadDao().getSelectedAccount().id);
		assertEquals(bob, Init.get().account.id);
	}

	@Test
	public void deletesAccountFromContextMenu() {
		AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		long dave = AppHost.addAccount(AccountType.TT_RSS, "dave@tt-rss", "tt-dave", null, null, "http://127.0.0.1/tt-rss/api/");
		AccountsActivity accounts = open(AccountsActivity.class, null);
		ListView lv = accountsList(accounts, 2);
		// The long press shows the context menu as an alert dialog; its first item, then the
		// confirmation's positive button, delete the row.
		lv.showContextMenuForChild(lv.getChildAt(1));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list reloads with one row after the delete, and the remaining row is the account
		// left in place.
		accountsList(accounts, 1);
		assertEquals("bob@bazqux.com", label(lv, 0));
		assertNull(ValraZo.getReadDao().getAccount(dave));
	}

	/** The system row, id 0, offers no delete on a long press. */
	@Test
	public void systemRowOffersNoDelete() {
		AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		// insertAccount hands out a new id; the row is then moved to id 0, the id the screen
		// treats as the system row.
		long sys = ValraZo.getWriteDao().insertAccount("system", null, AccountType.BAZQUX, false, null, null, null);
		ValraZo.getDb().execSQL("update account set _id = 0 where _id = ?", new Object[]{sys});
		AccountsActivity accounts = open(AccountsActivity.class, null);
		ListView lv = accountsList(accounts, 2);
		assertEquals(accounts.getString(R.string.System), ((TextView) lv.getChildAt(0).findViewById(R.id.lblAdditionInfo)).getText().toString());
		// showContextMenuForChild returns false when no menu is built for that row.
		assertFalse(lv.showContextMenuForChild(lv.getChildAt(0)));
	}

	@Test
	public void backsUpAndRestoresAccountsFromTheMenu() {
		long bob = AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		// The controller is kept, not only the activity, so menuTask can pause and resume the
		// screen around each task.
		ActivityController<AccountsActivity> c = Robolectric.buildActivity(AccountsActivity.class).setup();
		AccountsActivity accounts = c.get();
		accountsList(accounts, 1);
		menuTask(c, R.id.accounts_ac_main_menu_backup);
		File backup = new File(Environment.getExternalStorageDirectory(), "ValraZo.backup.xml");
		assertTrue(backup.isFile());
		// The account is deleted through the DAO, outside the screen; the restore must bring the
		// row back and leave it selected.
		ValraZo.getWriteDao().deleteAccount(bob);
		menuTask(c, R.id.accounts_ac_main_menu_restore);
		assertEquals("bob@bazqux.com", label(accountsList(accounts, 1), 0));
		Account restored = ValraZo.getReadDao().getSelectedAccount();
		assertEquals("bob@bazqux.com", restored.label);
		assertEquals(AccountType.BAZQUX, restored.accountType);
	}

	/** Menu item, OK in its file dialog, then the task in its progress dialog over the paused screen. */
	static void menuTask(ActivityController<AccountsActivity> c, int item) {
		assertTrue(shadowOf(c.get()).clickMenuItem(item));
		// The file dialog's positive button starts the task's ProgressDialog once the main looper
		// has been idled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog covers the screen, so the screen is paused while the task runs and
		// resumed afterwards; the list checks that follow rely on the resumed screen.
		c.pause();
		runTask(c.get());
		c.resume();
	}

	/** A full sync of the account, as the sync broadcast starts it, that meets the expired token; returns the screen it opens. */
	static AccountExpiredActivity syncWithExpiredToken(long account, String login) {
		// After this call the server refuses the login's current token, so the full sync started
		// by the broadcast hits an unauthorized answer.
		StandIns.expireToken(login);
		ValraZo.getCtx().sendBroadcast(Intents.syncIntent(account, 0, StreamType.ALL, true));
		// The expired-token screen is started from the application context, not from an activity,
		// so the application shadow's queue is watched.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		AppHost.await("the expired-token screen", () -> app.peekNextStartedActivity() != null);
		AccountExpiredActivity expired = open(AccountExpiredActivity.class, app.getNextStartedActivity());
		// AccountExpiredActivity finishes right after setup, having started either its own renewal
		// task or an editor for the caller to follow.
		assertTrue(expired.isFinishing());
		return expired;
	}

	/** Waits for the retried sync to make a request {@code renewed} (with the new token) and store the posts. */
	static void awaitRetriedSync(long account, Predicate<StandIns.Req> renewed) {
		// Both conditions are needed: checking isFullSyncing alone could pass before the retry has
		// started, and checking the request alone could pass while the sync is still storing
		// posts.
		AppHost.await("the retried sync", () -> !Sync.isFullSyncing(account) && StandIns.requests().stream().anyMatch(renewed));
		// Posts have no account column, so the count goes through feed to take only this account's
		// posts.
		try (Cursor c = ValraZo.getDb().rawQuery("select count(*) from post p join feed f on f._id = p.feed_id where f.account_id = ?",
				new String[]{Long.toString(account)})) {
			assertTrue(c.moveToFirst() && c.getInt(0) > 0);
		}
	}

	@Test
	public void expiredFeedlyTokenIsRenewedAndTheSyncRetried() {
		long carol = AppHost.addAccount(AccountType.FEEDLY, "carol@example.com", "fd-carol", "c0ffee00-0000-4000-8000-00000000cafe", "fd-carol-refresh", null);
		// For AccountType.FEEDLY, the expired screen's own progress task uses the stored refresh
		// token; no editor is opened.
		AccountExpiredActivity expired = syncWithExpiredToken(carol, "carol@example.com");
		runTask(expired);
		// The renewed token is the old one with a counter suffix appended, stored over the old
		// token in the account row.
		assertEquals("fd-carol-1", ValraZo.getReadDao().getAccount(carol).accessToken);
		// This account type sends the token as an "OAuth " Authorization header and reads streams
		// under /v3/streams.
		awaitRetriedSync(carol, r -> "OAuth fd-carol-1".equals(r.authorization) && r.path.startsWith("/v3/streams"));
	}

	@Test
	public void expiredBazQuxTokenAsksForThePasswordThenRetriesTheSync() {
		long bob = AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		AccountExpiredActivity expired = syncWithExpiredToken(bob, "bob@bazqux.com");
		ClassicAccountEditor editor = open(ClassicAccountEditor.class, started(expired, ClassicAccountEditor.class));
		EditText login = (EditText) editor.findViewById(R.id.login);
		// The expired screen starts the editor with the login prefilled and disabled, so only the
		// password can be changed.
		assertEquals("bob@bazqux.com", login.getText().toString());
		assertFalse(login.isEnabled());
		type(editor, R.id.password, "bob-secret");
		editor.findViewById(R.id.btnOk).performClick();
		runTask(editor);
		assertTrue(editor.isFinishing());
		assertEquals("bq-bob-1", ValraZo.getReadDao().getAccount(bob).accessToken);
		// Renewing through the editor also leaves the renewed account selected.
		assertEquals(bob, ValraZo.getReadDao().getSelectedAccount().id);
		awaitRetriedSync(bob, r -> "GoogleLogin auth=bq-bob-1".equals(r.authorization) && r.path.contains("/stream/"));
	}

	/** A Google account to renew on the device (source 1, as a restored backup holds it) that the device lacks. */
	@Test
	public void expiredGoogleTokenWithNoDeviceAccountAsksForThePasswordThenRetriesTheSync() {
		// The account is inserted and selected by hand rather than through AppHost.addAccount, and
		// Init.initAccount then loads it as the current account.
		long ann = ValraZo.getWriteDao().insertAccount("ann@gmail.com", "gr-ann", AccountType.GOOGLE, false, null, null, null);
		ValraZo.getWriteDao().setSelectedAccount(ann);
		Init.initAccount();
		AccountExpiredActivity expired = syncWithExpiredToken(ann, "ann@gmail.com");
		// Here the expired screen's task runs first; finding no such account on the device, it
		// starts the password editor.
		runTask(expired);
		ClassicAccountEditor editor = open(ClassicAccountEditor.class, started(expired, ClassicAccountEditor.class));
		type(editor, R.id.password, "ann-secret");
		editor.findViewById(R.id.btnOk).performClick();
		runTask(editor);
		assertEquals("gr-ann-1", ValraZo.getReadDao().getAccount(ann).accessToken);
		awaitRetriedSync(ann, r -> "GoogleLogin auth=gr-ann-1".equals(r.authorization) && r.path.contains("/stream/"));
	}

	@Test
	public void expiredTtRssSessionAsksForThePasswordThenRetriesTheSync() {
		long dave = AppHost.addAccount(AccountType.TT_RSS, "dave@tt-rss", "tt-dave", null, null, "http://127.0.0.1/tt-rss/api/");
		// The expiry is keyed by the bare login rather than the label with its suffix, and the
		// editor shows that bare login.
		TTRssAccountEditor editor = open(TTRssAccountEditor.class, started(syncWithExpiredToken(dave, "dave"), TTRssAccountEditor.class));
		assertEquals("dave", ((EditText) editor.findViewById(R.id.GoogleLoginText)).getText().toString());
		type(editor, R.id.GoogleLoginPassword, "dave-secret");
		editor.findViewById(R.id.GoogleLoginOK).performClick();
		runTask(editor);
		assertEquals("tt-dave-1", ValraZo.getReadDao().getAccount(dave).accessToken);
		// The session id travels in the JSON body as sid, not in a header.
		awaitRetriedSync(dave, r -> r.body.contains("\"sid\":\"tt-dave-1\"") && r.body.contains("getHeadlines"));
	}

	@Test
	public void failedFeedlyRenewalShowsTheErrorAndRetriesNothing() {
		// The refresh token is one the server rejects, so the renewal task fails.
		long carol = AppHost.addAccount(AccountType.FEEDLY, "carol@example.com", "fd-carol", "c0ffee00-0000-4000-8000-00000000cafe", "revoked", null);
		AccountExpiredActivity expired = syncWithExpiredToken(carol, "carol@example.com");
		runTask(expired);
		assertEquals(expired.getString(R.string.token_update_error), ShadowToast.getTextOfLatestToast());
		// A failed renewal keeps the old token in the account row.
		assertEquals("fd-carol", ValraZo.getReadDao().getAccount(carol).accessToken);
		// a retried sync would be running now
		assertFalse(Sync.isFullSyncing(carol));
	}
}
