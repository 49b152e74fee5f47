/*
 * Shows the feed list of the account held by Init and puts the account label in the subtitle. The
 * home button opens SelectModeActivity. A static flag, set in onResume and cleared in onPause,
 * tells other code whether the screen is in the foreground. When the FeedsFragment asks for a
 * stream, the activity opens PostListActivity with that stream and its title.
 */
package ru.valrazo.ui.feeds;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import ru.valrazo.Init;
import ru.valrazo.R;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.ui.MainActivity;
import ru.valrazo.ui.SelectModeActivity;
import ru.valrazo.ui.posts.PostListActivity;

/** Activity showing the feed list */
public final class FeedListActivity extends MainActivity implements FeedsFragment.HostActivity {
    /**
     * The flag is static, so it is shared by all instances and stays true only between onResume
     * and onPause.
     */
    private static boolean active;

    public FeedListActivity() {
        super(true, true);
    }

    /** @return this activity is active now */
    public static boolean isActive() {
        return active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSubtitle(Init.get().account.label);
        setContentView(R.layout.feeds);
        FeedsFragment feeds = (FeedsFragment) getSupportFragmentManager().findFragmentById(R.id.Feeds);
        feeds.show(Init.get().account);
        // The mode icon in the home slot opens the sync mode dialog.
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here. Every other item goes to MainActivity.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, SelectModeActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so it already reads false while the pause
        // runs.
        active = false;
        super.onPause();
    }

    @Override
    public void showStream(StreamInfo stream, String label, boolean starred) {
        final Intent intent = new Intent(this, PostListActivity.class);
        intent.putExtra("stream", stream);
        intent.putExtra("parentTitle", label);
        // Starred streams set newToOld and showAll to true. Other streams leave both extras out,
        // so PostListActivity falls back to its own defaults.
        if (starred) {
            intent.putExtra("newToOld", true);
            intent.putExtra("showAll", true);
        }
        startActivityForResult(intent, 0);
    }
}
