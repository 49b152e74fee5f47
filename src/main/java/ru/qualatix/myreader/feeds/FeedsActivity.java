/*
 * Launch screen that routes the user to the app's main screen. When Init already holds state, it
 * forwards at once. Otherwise it runs Init.initFull on a background task while showing the
 * launcher icon, then forwards from onPostExecute. Forwarding needs a selected account: without
 * one it starts AccountsActivity for request 1, and onActivityResult then forwards or finishes.
 * The static getters pick activity classes from the tablet settings for other screens to launch.
 */
package ru.qualatix.myreader.feeds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.Init;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;
import ru.valrazo.ui.accounts.AccountsActivity;
import ru.valrazo.ui.feeds.FeedListActivity;
import ru.valrazo.ui.post.PostActivity;
import ru.valrazo.ui.post.TabletPostActivity;
import ru.valrazo.ui.posts.PostListActivity;
import ru.valrazo.ui.twopane.TabletActivity;

public final class FeedsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Logs.d("FeedsActivity", "db = " + ValraZo.db);

		StorageTools.checkVacuumNeeded();

		// A non-null Init means the account was already loaded in this process, so no splash or
		// background load is needed.
		if (Init.get() != null) {
			openMainActivity();
		} else {
			// Throws unless running on the thread that ran ValraZo.onCreate; the task below
			// must be created there so onPostExecute returns to the UI thread.
			ValraZo.checkUIThread();

			new ModernAsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					Init.initFull();
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					openMainActivity();
				}

			}.execute();

			// splash image while the initial load runs
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.ic_launcher);
			imageView.setPadding(0, 0, 0, 0);
			setContentView(imageView);
		}
	}

	protected void selectAccount() {
		startActivityForResult(new Intent(this, AccountsActivity.class), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards only when the chooser returned OK and an account is now selected; any other
		// outcome closes this screen.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				final Init accountWrapper = Init.get();
				if (accountWrapper != null && accountWrapper.account != null) {
					openMainActivity();
				} else {
					finish();
				}
			} else {
				finish();
			}
		}
	}

	public static Class getMainActivityClass() {
		return ValraZo.getSettings().tablet ? TabletActivity.class : FeedListActivity.class;
	}

	public static Class getListActivityClass() {
		return ValraZo.getSettings().tablet ? TabletActivity.class : PostListActivity.class;
	}

	/**
	 * Tablet mode uses the two-pane screen; without it, a tablet-sized screen still gets
	 * TabletPostActivity.
	 */
	public static Class getPostActivityClass() {
		return ValraZo.getSettings().tablet ? TabletActivity.class
				: ValraZo.getSettings().tabletSize ? TabletPostActivity.class : PostActivity.class;
	}

	private void openMainActivity() {
		if (Init.get().account == null) {
			selectAccount();
		} else {
			startActivity(new Intent(FeedsActivity.this, getMainActivityClass()));
			// Finishing removes this screen so Back does not return to the splash.
			finish();
		}
	}

}
