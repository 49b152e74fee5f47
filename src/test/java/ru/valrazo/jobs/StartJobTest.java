/*
 * Tests for the launcher's splash screen: it sends the user to the accounts screen when none
 * exists, or to the selected account's feed list. launch sets up the splash, waits until it has
 * started its next activity, and returns that intent. With no account, the splash waits for a
 * result using request code 1. With an account, it finishes itself.
 */
package ru.valrazo.jobs;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.valrazo.host.AppHost;
import ru.valrazo.model.AccountType;
import ru.valrazo.ui.accounts.AccountsActivity;
import ru.valrazo.ui.feeds.FeedListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher's splash opens the accounts screen, or the feed list of the selected account. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
	@Rule
	public final AppHost host = new AppHost();

	private Intent launch(ActivityController<FeedsActivity> c) {
		c.setup();
		final Activity a = c.get();
		// The splash picks its next screen asynchronously, so the test waits until it has started
		// one.
		AppHost.await("the splash to open the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void withoutAccountAsksForOne() {
		ActivityController<FeedsActivity> c = Robolectric.buildActivity(FeedsActivity.class);
		Intent next = launch(c);
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		// The accounts screen is started for a result, with request code 1.
		assertEquals(1, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void withAccountOpensTheFeedList() {
		AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		ActivityController<FeedsActivity> c = Robolectric.buildActivity(FeedsActivity.class);
		Intent next = launch(c);
		assertEquals(FeedListActivity.class.getName(), next.getComponent().getClassName());
		// With an account, the splash finishes so it does not stay in the back stack.
		assertTrue(c.get().isFinishing());
	}
}
