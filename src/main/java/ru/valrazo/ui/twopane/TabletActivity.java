/*
 * Hosts the feed tree, the post list and a single post as three fragments in one layout, and
 * switches between a feeds arrangement and a posts arrangement through setMode. The current
 * stream, the mode and the nullable showAll and newToOld overrides are shared by every handler.
 * onCreate reads the intent extras and finds the fragments before the first setMode call, which
 * dereferences them. showStream and showPost are fragment callbacks that lead into showPosts and
 * setMode. A local broadcast resets the screen to the account's all-items stream.
 */
package ru.valrazo.ui.twopane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Set;

import ru.melvono.common.UiTools;
import ru.melvono.common.task.ModernAsyncTask;
import ru.seldalin.AdapterViewTools;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Article;
import ru.valrazo.model.StreamType;
import ru.valrazo.ui.MainActivity;
import ru.valrazo.ui.SelectModeActivity;
import ru.valrazo.ui.feeds.FeedsFragment;
import ru.valrazo.ui.post.PostBrowser;
import ru.valrazo.ui.post.PostFragment;
import ru.valrazo.ui.posts.PostsFragment;

public final class TabletActivity extends MainActivity implements FragmentManager.OnBackStackChangedListener,
        FeedsFragment.HostActivity, PostFragment.HostActivity, PostsFragment.HostActivity {

    /**
     * Static, so it is shared by every instance; onResume sets it and onPause clears it.
     */
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    private FeedsFragment feeds;

    private PostsFragment posts;

    private PostFragment post;

    private View feedsDivider, postsDivider;

    /**
     * Null means no override; the value is passed to the post and list fragments as is.
     */
    private Boolean newToOld;

    private Boolean showAll;

    public boolean isShowAll() {
        // A null override falls back to the setting: with showAll null and Settings.isShowAll()
        // true, the result is true.
        return showAll != null  ? showAll : Settings.isShowAll();
    }

    private String parentTitle;

    private StreamInfo stream;

    /**
     * Null until the first setMode call in onCreate, which makes that first FEEDS call pass its
     * change check.
     */
    private PaneMode mode;

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    public TabletActivity() {
        super(true, true);
    }

    private Menu menu;


    /**
     * Both branches post the same runnable, so the reset runs later through ValraZo.handler rather
     * than inside onReceive.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals("ru.valrazo.beta.prefix.GotoStart")) {
                if (mode == PaneMode.POSTS) {
                    ValraZo.handler.post(gotoStartRunnable);
                } else {
                    ValraZo.handler.post(gotoStartRunnable);
                }
            }
        }
    };

    /**
     * The overrides are cleared before the stream is built, so !isShowAll() takes its flag from
     * Settings. In posts mode it also pops the back stack and returns to feeds. It then reloads
     * posts with temporary state saved and checks the first feed row.
     */
    private final Runnable gotoStartRunnable = new Runnable() {
        @Override
        public void run() {
            showAll = null;
            newToOld = null;
            if (mode == PaneMode.POSTS) {
                getSupportFragmentManager().popBackStack();
                setMode(PaneMode.FEEDS, true, false, false);
            }
            stream = new StreamInfo(Init.get().account.id, 0, StreamType.ALL, !isShowAll());
            showPosts(true, -1);
            feeds.setItemChecked(0, -1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablet);
        

        // Registered on the application context, so onDestroy must unregister on that same
        // context.
        ValraZo.getCtx().registerReceiver(receiver, new IntentFilter("ru.valrazo.beta.prefix.GotoStart"));
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("newToOld"))
            newToOld = extras.getBoolean("newToOld");
        if (extras != null && extras.containsKey("showAll"))
            showAll = extras.getBoolean("showAll");
        if (extras != null && extras.containsKey("parentTitle"))
            parentTitle = extras.getString("parentTitle");
        // Without a stream extra, it defaults to the account's ALL stream, whose flag comes from
        // showAll or Settings.
        if (extras != null && extras.containsKey("stream"))
            stream = (StreamInfo)extras.getSerializable("stream");
        else
            stream = new StreamInfo(Init.get().account.id, 0, StreamType.ALL, !isShowAll());

        // -1 means no post is requested, and showPosts then tells the list fragment that no post
        // is open.
        int pos;
        if (extras != null && extras.containsKey("pos"))
            pos = extras.getInt("pos");
        else
            pos = -1;

        // All three fragments come from the layout and must be found here, because setMode and
        // showPosts use them.
        feeds = (FeedsFragment)getSupportFragmentManager().findFragmentById(R.id.feeds);
        posts = (PostsFragment)getSupportFragmentManager().findFragmentById(R.id.posts);
        post = (PostFragment)getSupportFragmentManager().findFragmentById(R.id.post);
        feedsDivider = findViewById(R.id.feedsDivider);
        postsDivider = findViewById(R.id.postsDivider);


        setMode(PaneMode.FEEDS, true, false, false);
        // A fresh start selects group 0 with no child; on restore, the feed fragment keeps its own
        // saved selection.
        if (savedInstanceState == null) {
            feeds.setSavedGroupId(0);
            feeds.setSavedChildId(-1);
        }
        feeds.setShowCommonMenu(false);
        feeds.setShowRotation(false);
        posts.setShowRotation(false);
        posts.setShowListMenu(true);
        feeds.show(Init.get().account);

        if (savedInstanceState != null) {
            // The saved mode and stream replace the ones derived from the extras. stateRestored
            // stays true only during this showPosts call, which clears it.
            setMode((PaneMode) savedInstanceState.get("mode"), true, false, false);
            stream = (StreamInfo)savedInstanceState.getSerializable("stream");
            stateRestored = true;
            showPosts(false, pos);
        } else {
            showPosts(false, pos);
            // The tree is moved only when a stream was passed in; otherwise the defaults set above
            // stay.
            if (extras != null && extras.containsKey("stream"))
                findStreamAndSelect();
            // When a post position was passed, the screen opens directly in the posts arrangement.
            if (pos != -1)
                setMode(PaneMode.POSTS, true, false, false);
        }
        setSubtitle(Init.get().account.label);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mode", mode);
        outState.putSerializable("stream", stream);
    }

    /**
     * Sets the feed tree's saved selection from the current stream. ALL leaves the selection as it
     * is, CAT selects that group, and any other type looks up the feed's categories in the
     * background before reloading.
     */
    private void findStreamAndSelect() {
        // A final local copy, so the background task works on the stream as it was when the call
        // began, even if the field changes.
        final StreamInfo stream = this.stream;
        long groupId = 0, childId = -1;
        if (stream.type != StreamType.ALL) {
            if (stream.type == StreamType.CAT) {
                groupId = stream.id;
                childId = -1;
                feeds.setSavedGroupId(groupId);
                feeds.setSavedChildId(childId);
                feeds.reload();
            } else {
                // a single feed: look up its category to expand the right group
                new ModernAsyncTask<Void, Void, Set<Long>>() {
                    @Override
                    protected Set<Long> doInBackground(Void... ignored) {
                        return ValraZo.getNewSyncDao().getCatsByFeeds(stream.id);
                    }

                    @Override
                    protected void onPostExecute(final Set<Long> cats) {
                        super.onPostExecute(cats);
                        // The first category in the set's iteration order becomes the group, with
                        // the feed as child. Without a category, the feed id itself is used as the
                        // group id.
                        if (cats.size() > 0) {
                            feeds.setSavedGroupId(cats.iterator().next());
                            feeds.setSavedChildId(stream.id);
                        } else {
                            feeds.setSavedGroupId(stream.id);
                            feeds.setSavedChildId(-1);
                        }
                        feeds.reload();
                    }
                }.execute();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ValraZo.getCtx().unregisterReceiver(receiver);
    }


    /**
     * updateTemp saves the account's temporary data first. The post fragment gets the position,
     * and the list gets pos == -1, meaning no post is open.
     */
    private void showPosts(boolean updateTemp, int pos) {
        if (updateTemp)
            AsyncTools.saveTemporary(Init.get().account);
        post.show(stream, pos, showAll, newToOld);
        posts.show(stream, parentTitle, showAll, newToOld, pos == -1);
        stateRestored = false;
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in posts mode pops the back stack and shows feeds; any other home press opens the
        // mode selection screen.
        if (item.getItemId() == android.R.id.home && mode == PaneMode.POSTS) {
            getSupportFragmentManager().popBackStackImmediate();
            setMode(PaneMode.FEEDS, true, false, false);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, SelectModeActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }   
 
    @Override
    public void showStream(StreamInfo stream, String label, boolean starred) {
        // A starred stream forces both flags to true; any other stream clears them so the settings
        // apply.
        showAll = starred ? true : null;
        newToOld = starred ? true : null;
        this.stream = stream;
        parentTitle = label;
        showPosts(true, -1);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // re-apply the pane layout once the new configuration has settled
            ValraZo.handler.postDelayed(setModeRunnable, 100);
        } catch (Exception ignored) {
        }
    }

    /**
     * force is true, so the arrangement is rebuilt for the new orientation even though the mode
     * itself did not change.
     */
    private final Runnable setModeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                setMode(mode, true, false, true);
            } catch (Exception ignored) {
            }
        }
    };


    /**
     * Acts only when the mode changes or force is set. changeLayout chooses whether the fragments
     * and dividers are rearranged, and addToBack lets Back undo the transaction. this.mode is
     * assigned at the end in every case.
     */
    public void setMode(PaneMode mode, boolean changeLayout, boolean addToBack, boolean force) {
        if (isFinishing())
            return;

        // Entering posts: the list menu is hidden, Up is shown, and the post fragment is resumed
        // and marked active.
        if (mode == PaneMode.POSTS && (this.mode != PaneMode.POSTS || force)) {
            posts.setShowListMenu(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (post != null) {
                post.onPostResume();
                post.setActive(true);
            }

            if (changeLayout) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();

                // Portrait shows only the post; landscape keeps the list beside it, with its
                // divider visible.
                if (UiTools.isPortrait(this)) {
                    t.hide(feeds);
                    t.hide(posts);
                    t.show(post);
                    postsDivider.setVisibility(View.GONE);
                    feedsDivider.setVisibility(View.GONE);
                } else {
                    t.hide(feeds);
                    t.show(post);
                    t.show(posts);
                    postsDivider.setVisibility(View.VISIBLE);
                    feedsDivider.setVisibility(View.GONE);
                }

                if (addToBack)
                    t.addToBackStack(null);
                t.commit();
                this.mode = mode;
            }
        } else if ((force || this.mode != PaneMode.FEEDS) && mode == PaneMode.FEEDS) {
            posts.setShowListMenu(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // Leaving posts: the post fragment is paused and marked inactive before the panes
            // change.
            post.onPostPause();
            post.setActive(false);
            if (changeLayout) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                LinearLayout.LayoutParams lp;
                if (UiTools.isPortrait(this)) {
                    t.hide(post);
                    t.show(posts);
                    t.show(feeds);
                    // The feed pane's view must sit in a LinearLayout; its weight is 7 in portrait
                    // and 4.5 in landscape.
                    lp = (LinearLayout.LayoutParams) feeds.getView().getLayoutParams();
                    lp.weight = 7;
                    feeds.getView().setLayoutParams(lp);
                } else {
                    t.hide(post);
                    t.show(feeds);
                    t.show(posts);
                    lp = (LinearLayout.LayoutParams) feeds.getView().getLayoutParams();
                    lp.weight = 4.5f;
                    feeds.getView().setLayoutParams(lp);
                }
                postsDivider.setVisibility(View.GONE);
                feedsDivider.setVisibility(View.VISIBLE);

                if (addToBack)
                    t.addToBackStack(null);
                t.commit();
                this.mode = mode;
            }
            // The checked row is read before the setItemChecked(-1, true) call and then scrolled
            // back into view, so the list keeps its place.
            int checkedPos = posts.getListView().getCheckedItemPosition();
            posts.getListView().setItemChecked(-1, true);
            posts.getListView().setSelection(checkedPos);
        }
        // The menu is refreshed only when the target is FEEDS; the back stack listener covers
        // other changes.
        if (mode == PaneMode.FEEDS)
            invalidateMenu();
        this.mode = mode;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept for invalidateMenu, which passes it to each fragment; it is null until this method
        // has run.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackStackChanged() {
        invalidateMenu();
    }


    /**
     * Cleared by showPost while already in posts mode, so the next onPostSwitched skips centering
     * once and then sets it back to true.
     */
    private boolean centerList = true;

    @Override
    public void showPost(final StreamInfo stream, final int position, final long id) {
        if (mode == PaneMode.POSTS)
            centerList = false;
        setMode(PaneMode.POSTS, true, true, false);
        post.loadPost(position);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public boolean canGotoFeeds() {
        // Always answers no, and gotoFeeds does nothing.
        return false;
    }

    @Override
    public void gotoFeeds() { }


    @Override
    public void onBackPressed() {
        // super handles the back stack first, then the feeds arrangement is restored if posts were
        // showing.
        super.onBackPressed();
        if (mode == PaneMode.POSTS) {
            setMode(PaneMode.FEEDS, true, false, false);
        }
    }

    @Override
    public void goToList() {
        // force rebuilds the feeds arrangement even when the recorded mode is already FEEDS.
        if (mode == PaneMode.POSTS) {
            getSupportFragmentManager().popBackStack();
            setMode(PaneMode.FEEDS, true, false, true);
        }
    }

    @Override
    public void onPostSwitched(int dataPos) {
        // Maps the post's data position to its row in the list adapter and acts only when the row
        // is within 0 to count-1.
        int pos = AdapterViewTools.getAdapterPos(posts.getAdapter(), dataPos);
        if (pos >= 0 && pos <= posts.getAdapter().getCount()-1) {
            ListView list = posts.getListView();
            list.setItemChecked(pos, true);
            try {
                if (centerList) {
                    // Example: visible rows 10 to 20 give oneScreen 10, so row 30 selects 26 and
                    // the row lands near the middle of the list.
                    int oneScreen = list.getLastVisiblePosition()
                            - list.getFirstVisiblePosition();
                    list.setSelection(pos - oneScreen / 2 + 1);
                } else
                    centerList = true;
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void refreshScreenSettings() {
        super.refreshScreenSettings();
        // Adds or clears the keep-screen-on window flag to match the setting each time screen
        // settings are refreshed.
        if (Settings.isScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In posts mode the post fragment sees keys first; when it returns true, the event counts
        // as handled.
        return mode == PaneMode.POSTS && (post.dispatchActivityKeyEvent(event) )
                ? true : super.dispatchKeyEvent(event);
    }

    boolean stateRestored = false;

    /**
     * These post-browser callbacks are implemented as empty methods.
     */
    @Override
    public void onPostChanged(Article data, PostBrowser webView) { }

    @Override
    public void onPageChanged(String url, Article data, PostBrowser webView) { }

    @Override
    public void onPostStatusChanged(long postId, PostStatus status, boolean isStarred, PostBrowser webView) { }

    @Override
    public void onPageLoaded(String url, PostBrowser webView) { }

    /**
     * Each of the three fragments prepares the same menu object, in the order post, list, feeds.
     */
    public void invalidateMenu() {
        post.onPrepareOptionsMenu(menu);
        posts.onPrepareOptionsMenu(menu);
        feeds.onPrepareOptionsMenu(menu);
    }
}
