/*
 * Shows the posts of one stream as a swipeable list that loads as it scrolls, and turns scrolling,
 * swipes, context-menu picks and clicks into status updates, mark-as-read requests and host
 * navigation. show() sets the stream and the per-view overrides for sort order and filter, then
 * initAdapter() builds a fresh SyncContentProvider and adapter; a mode change or a filter-change
 * broadcast rebuilds the adapter the same way. onRefresh() and onReady() report back from loading:
 * they set the title, jump to the feeds list when nothing is left, and scroll back to the top
 * after a ranged mark. PostsMenuFeature holds the same stream and reads this fragment's flags to
 * shape the options menu.
 */
package ru.valrazo.ui.posts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import ru.melvono.common.UiTools;
import ru.melvono.common.content.loading.LoadingContentAdapter;
import ru.melvono.common.content.loading.LoadingListFragment;
import ru.melvono.common.db.NoDataException;
import ru.melvono.common.styles.StyleHelper;
import ru.melvono.common.swipelist.Swipe;
import ru.melvono.common.swipelist.SwipeListHandler;
import ru.melvono.common.swipelist.SwipeListView;
import ru.melvono.common.task.ModernAsyncTask;
import ru.seldalin.AdapterViewTools;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.listeners.ModeListener;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.FullId;
import ru.valrazo.model.StatusCache;
import ru.valrazo.model.StreamType;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.ui.StatusUpdateFeature;

public final class PostsFragment extends LoadingListFragment<Cursor> implements SwipeListHandler,
        ModeListener, StatusUpdateFeature.StatusUpdateHost, PostsTitleUpdater.Listener {

    /**
     * The attaching activity must implement this, since onAttach casts the activity to it and
     * fails with ClassCastException otherwise.
     */
    public static interface HostActivity {
        void setTitle(String title);
        void showPost(StreamInfo stream, int pos, long id);
        boolean canGotoFeeds();
        void gotoFeeds();
    }

    private final Handler handler = new Handler();

    private StreamInfo stream;
    private HostActivity host;
    private PostRowRenderer renderer;
    /**
     * Null means no per-view override, so isNewToOld() and isShowAll() fall back to the global
     * Settings; show() sets both, and a non-null value also hides the matching toggle in the menu.
     */
    private Boolean newToOld;
    private Boolean showAll;
    /**
     * Saved state from onCreate; while it is non-null the next show() builds the adapter without a
     * refresh on create, then clears it.
     */
    private Bundle stateToRestore;
    /**
     * Set when onRefresh wants to leave for the feeds list but the host can't go there yet;
     * onResume tries again.
     */
    private boolean gotoFeedsOnResume = false;
    private boolean showRotation = true;
    private boolean showListMenu = true;
    /**
     * Ids already sent as read by auto-marking since the last show(), so scrolling over a post
     * again sends no second update.
     */
    private final Set<Long> markedIds = new HashSet<Long>();

    /**
     * Set by markAsRead and consumed by onReady, which then scrolls to the top.
     */
    private boolean toTopAfterRefresh = false;

    /**
     * Posted with a delay, so any exception from the list view is swallowed rather than crashing
     * the fragment.
     */
    private final Runnable toTopRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getListView().setSelectionAfterHeaderView();
                getListView().setSelection(0);
            } catch( Exception e ) {
                //nothing
            }
        }
    };

    /**
     * False until the first onReady after show(), so a zero count reported before any load has
     * finished can't trigger the jump to feeds.
     */
    private boolean emptyChecked = false;

    /**
     * Listens for the filter-change action between onCreate and onDestroy; copies the stream again
     * so its filter flag follows isShowAll(), then rebuilds the adapter with a refresh.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                setStream(stream);
                initAdapter();
            }
        }
    };

    public PostsFragment() {
        super(R.layout.posts_list);
        addFeature(menuFeature);
        addFeature(new StatusUpdateFeature(this));
    }

    public boolean isShowRotation() {
        return showRotation;
    }

    @Override
    public long getAccountId() {
        return stream != null ? stream.accountId : 0;
    }

    public void setShowRotation(boolean showRotation) {
        this.showRotation = showRotation;
    }

    public boolean isShowListMenu() {
        return showListMenu;
    }

    public void setShowListMenu(boolean showListMenu) {
        this.showListMenu = showListMenu;
    }

    public StreamInfo getStream() {
        return stream;
    }

    public void setStream(StreamInfo stream) {
        // Keeps a copy rather than the caller's object, with the fourth argument set to
        // !isShowAll(), so the provider's query follows the current filter; a null argument throws
        // NullPointerException.
        this.stream = new StreamInfo(stream.accountId, stream.id,
                stream.type, !isShowAll());
    }

    public boolean isNewToOld() {
        return newToOld != null ? newToOld : Settings.isNewToOld();
    }

    public boolean isShowAll() {
        return showAll != null ? showAll : Settings.isShowAll();
    }

    public boolean isNewToOldSet() {
        return newToOld != null;
    }

    public boolean isShowAllSet() {
        return showAll != null;
    }

    @Override
    public void onRefresh(String title, int count) {
        host.setTitle(title);
        // Leaves for the feeds list only when the list is empty with the filter on, neither end of
        // the provider is loading, a first load has completed, the setting asks for it and
        // auto-marking is off; any other refresh cancels a pending jump.
        if (count == 0 && !isShowAll() && !getAdapter().getProvider().isStartLoading() &&
                !getAdapter().getProvider().isEndLoading() && emptyChecked &&
                ValraZo.getSettings().gotoFeedsEmpty && !ValraZo.getSettings().markAuto) {
            if (host.canGotoFeeds()) {
                host.gotoFeeds();
            } else {
                gotoFeedsOnResume = true;
            }
        } else {
            gotoFeedsOnResume = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gotoFeedsOnResume && host.canGotoFeeds()) {
            host.gotoFeeds();
        }
    }

    /**
     * Must run after the view exists, since it touches getListView(). emptyChecked is cleared
     * first so the new stream's first zero count can't send the user to the feeds list.
     */
    public void show(StreamInfo stream, String parentTitle, Boolean showAll,
                     Boolean newToOld, boolean refreshOnCreate) {

        emptyChecked = false;
        titleUpdater.setInfo(stream, parentTitle, showAll);
        this.newToOld = newToOld;
        this.showAll = showAll;
        // setStream reads isShowAll(), so the override has to be assigned before this call.
        setStream(stream);
        menuFeature.setStream(stream);
        setAutoLoad(ModeManager.isOnline());
        getListView().clearChoices();
        getListView().setSelection(0);
        initAdapter(stateToRestore == null && refreshOnCreate);
        stateToRestore = null;
        markedIds.clear();
    }

    private void initAdapter() {
        initAdapter(true);
    }

    /**
     * Each call replaces the adapter with one over a new provider, capturing the current stream,
     * sort order and online state at that moment.
     */
    private void initAdapter(boolean refreshOnCreate) {
        final SyncContentProvider provider = new SyncContentProvider(getActivity(),
                stream, isNewToOld(), ModeManager.isOnline(), refreshOnCreate);
        setAdapter(new LoadingContentAdapter<Cursor>(getActivity(), provider, renderer));
    }

    /**
     * Converts the first and last visible list positions to data positions and scrolls only when
     * pos is outside them; with data 3 to 9 visible, pos 5 leaves the list alone, while pos 3 or
     * 10 scrolls, because first >= pos also treats the first visible row as outside.
     */
    public void checkItemVisible(int pos) {
        int first = AdapterViewTools.getDataPos(getAdapter(), getListView().getFirstVisiblePosition());
        int last = AdapterViewTools.getDataPos(getAdapter(), getListView().getLastVisiblePosition());

        if( first >= pos || last < pos ) {
            AdapterViewTools.setSelection(getListView(), getAdapter(), pos);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (HostActivity) activity;
        renderer = new PostRowRenderer(activity, this);
        // Paired with removeModeListener in onDetach.
        ModeManager.addModeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ModeManager.removeModeListener(this);
    }

    /**
     * Rebuilds the adapter so the provider gets the new online state; ignored while detached or
     * finishing.
     */
    @Override
    public void onModeChange(boolean online) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            initAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout's root must be a SwipeListView, and this fragment becomes its swipe handler.
        final SwipeListView main = (SwipeListView) super.onCreateView(inflater, container, savedInstanceState);
        registerForContextMenu(getListView());
        getListView().setFastScrollEnabled(ValraZo.getSettings().fastScroll);
        main.setHandler(this);
        // Tablets keep the chosen row highlighted; phones instead get side margins from the theme
        // attribute, 8dp when it is not set.
        if (ValraZo.getSettings().tablet) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            final float dp8px = UiTools.dpToPix(8, getActivity());
            final LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) getListView().getLayoutParams();
            lp.leftMargin = (int) StyleHelper.getDimension(R.attr.postsListMargin, dp8px);
            lp.rightMargin = (int) StyleHelper.getDimension(R.attr.postsListMargin, dp8px);
            getListView().setLayoutParams(lp);
        }
        return main;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (renderer != null) {
            // Any state other than idle, touch scroll or fling, counts as scrolling for the
            // renderer.
            renderer.setScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        // With auto-marking on, the first visible post is marked read once its top has moved above
        // the list's top edge; when the last adapter item is fully on screen and nothing more is
        // loading at the end, every visible post is marked, since those can never scroll off the
        // top.
        if (ValraZo.getSettings().markAuto) {
            final ListView listView = getListView();
            final LoadingContentAdapter<Cursor> adapter = getAdapter();
            if (adapter != null) {
                final View firstChild = listView.getChildAt(0);
                if (firstChild != null && firstChild.getTop() < 0) {
                    final Cursor cursor = (Cursor) adapter.getItem(listView.getFirstVisiblePosition());
                    markIdRead(cursor);
                }
                if (!adapter.getProvider().isEndLoading() && listView.getLastVisiblePosition() == adapter.getCount() - 1) {
                    final View last = listView.getChildAt(listView.getChildCount() - 1);
                    if (last != null && last.getBottom() <= listView.getHeight()) {
                        for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                            final Cursor cursor = (Cursor) adapter.getItem(i);
                            markIdRead(cursor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the id from column 0 and the status flags from column 4; sends a read update only if
     * the row isn't read, the id wasn't sent since the last show(), and the status cache doesn't
     * already hold it as read.
     */
    private void markIdRead(Cursor cursor) {
        if (cursor != null) {
            final long id = cursor.getLong(0);
            // bit 2 of the status column means the post is already read
            final boolean read = (cursor.getLong(4) & 2L) == 2L;
            if (!markedIds.contains(id) && !read) {
                final Boolean cached = StatusCache.getCached(id, PostStatus.READ);
                // A missing cache entry and a cached false both still need the update.
                if (cached == null || !cached) {
                    AsyncTools.updateStatus(id, PostStatus.READ, true);
                    markedIds.add(id);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Shares column 14 of the row as plain text through a chooser.
            case R.id.menu_share:{
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final Cursor cursor = (Cursor) getAdapter().getItem(info.position);
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, cursor.getString(14));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                return true;
            }
            case R.id.menu_unread: {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                AsyncTools.markFresh(info.id);
                return true;
            }
            // In newest-first order the row's column 12 value is passed as from, otherwise as to;
            // mark-below does the reverse, so each pick covers the opposite side of the row in
            // either order.
            case R.id.menu_mark_above: {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final Cursor cursor = (Cursor) getAdapter().getItem(info.position);
                if (isNewToOld()) {
                    markAsRead(cursor.getLong(12), null, null);
                } else {
                    markAsRead(null, cursor.getLong(12), null);
                }
                return true;
            }
            case R.id.menu_mark_below: {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final Cursor cursor = (Cursor) getAdapter().getItem(info.position);
                if (!isNewToOld()) {
                    markAsRead(cursor.getLong(12), null, null);
                } else {
                    markAsRead(null, cursor.getLong(12), null);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onReady() {
        super.onReady();
        // The first finished load enables the empty check in onRefresh; a pending scroll to the
        // top is posted 100 ms later.
        emptyChecked = true;
        if (toTopAfterRefresh) {
            toTopAfterRefresh = false;
            handler.postDelayed(toTopRunnable, 100);
        }
    }

    /**
     * Marks the whole stream, after a confirmation dialog when askToMark is set; the GotoStart
     * action string is passed as send only when gotoFeedsEmpty is on. Does nothing without an
     * activity.
     */
    public void markAll() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            if (ValraZo.getSettings().askToMark) {
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.mark_posts_as_read_title)
                        .setMessage(R.string.mark_posts_as_read_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                markAsRead(null, null, ValraZo.getSettings().gotoFeedsEmpty ? "ru.valrazo.beta.prefix.GotoStart" : null);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                markAsRead(null, null, ValraZo.getSettings().gotoFeedsEmpty ? "ru.valrazo.beta.prefix.GotoStart" : null);
            }
        }
    }

    /**
     * The two branches reduce to one case: only mark-above sets toTopAfterRefresh. Newest-first
     * mark-above passes from, oldest-first passes to; mark-below and markAll never match.
     */
    private void markAsRead(Long from, Long to, String send) {
        if (!isNewToOld() && to != null) {
            toTopAfterRefresh = true;
        } else if (isNewToOld() && from != null) {
            toTopAfterRefresh = true;
        }
        AsyncTools.markAllAsRead(getActivity(), Init.get().account,
                stream, from, to, send);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.posts_context, menu);
    }

    @Override
    public void onSwipe(int position, long id, Swipe type) {
        // Positions outside the adapter are ignored. A right swipe toggles read, any other swipe
        // toggles starred; the current value comes from the status cache when it holds one, else
        // from flag value 2 in column 4 or 9, and its inverse is sent.
        if (position >= 0 && position < getAdapter().getCount()) {
            final Cursor c = (Cursor) getAdapter().getItem(position);
            final PostStatus postStatus;
            final boolean status;

            if (type == Swipe.RIGHT) {
                postStatus = PostStatus.READ;
                final Boolean cached = StatusCache.getCached(id, postStatus);
                if (cached != null) {
                    status = cached;
                } else {
                    status = (c.getInt(4) & 2) == 2;
                }
            } else {
                postStatus = PostStatus.STARRED;
                final Boolean cached = StatusCache.getCached(id, postStatus);
                if (cached != null) {
                    status = cached;
                } else {
                    status = (c.getInt(9) & 2) == 2;
                }
            }
            AsyncTools.updateStatus(id, postStatus, !status);
        }
    }

    @Override
    public Drawable getSwipeLeftDrawable() {
        // The star icon for a left swipe matches the starred toggle in onSwipe.
        return getResources().getDrawable(StyleHelper.getResourceId(R.attr.ic_menu_star, 0));
    }

    @Override
    public Drawable getSwipeRightDrawable() {
        return getResources().getDrawable(StyleHelper.getResourceId(R.attr.ic_menu_back_checked, 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("ru.valrazo.beta.prefix.FilterChange"));
        // Kept so the next show() skips the refresh on create.
        this.stateToRestore = savedInstanceState;
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        titleUpdater.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Time of the last accepted item click, in milliseconds.
     */
    long lastClick = 0;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        long now = System.currentTimeMillis();
        // Clicks within 700 ms of the last accepted one are dropped; taps at 1000, 1500 and 1800
        // ms open a post twice, because the dropped tap doesn't move lastClick.
        if (now - lastClick > 700) {
            lastClick = now;
            host.showPost(stream, AdapterViewTools.getDataPos(getAdapter(), pos), id);
        }
    }

    /**
     * Checks off the main thread whether this stream is the account's starred category. Online,
     * with full sync off and not starred, it syncs the subscriptions and this stream; otherwise it
     * stops a running full sync of the account, or starts one if none was running.
     */
    public void startStopSync() {
        new ModernAsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean starred = false;
                long starredCatId = -1;
                try {
                    // If no starred category exists, the NoDataException leaves starredCatId at
                    // -1.
                    starredCatId = ValraZo.getNewSyncDao().getCatId(
                            new FullId(stream.accountId, "state/com.google/starred"));
                } catch (NoDataException e) {
                    //nothing to do here
                }
                if (starredCatId == stream.id && stream.type == StreamType.CAT) {
                    starred = true;
                }
                return starred;
            }

            @Override
            protected void onPostExecute(Boolean starred) {
                super.onPostExecute(starred);
                if (ModeManager.isOnline() && !ValraZo.getSettings().fullSync && !starred) {
                    Sync.syncSubscriptions(stream.accountId);
                    Sync.syncStream(stream, isNewToOld(), true);
                } else {
                    if (!Sync.stopIfSyncing(new SyncItem(stream.accountId, Sync.FULL))) {
                        new FullSyncTask(stream.accountId, stream).execute();
                    }
                }
            }
        }.execute();
    }

    /**
     * The bundle saved here is what onCreate later keeps as stateToRestore.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState.isEmpty()) {
            // keep the saved state from being empty
            outState.putBoolean("bug:fix", true);
        }
    }

    /**
     * Field initialisers run before the constructor body, so menuFeature is already set when the
     * constructor passes it to addFeature.
     */
    private final PostsTitleUpdater titleUpdater = new PostsTitleUpdater(this);
    private final PostsMenuFeature menuFeature = new PostsMenuFeature(this);
}
