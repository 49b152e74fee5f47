/*
 * Shows the posts of one stream as pages in a ViewFlow, with one PostBrowser current at a time,
 * and passes its events on to the hosting activity, which must implement HostActivity. show stores
 * the sort and filter overrides, rebuilds the stream and then the adapter. The adapter is rebuilt
 * again on a filter-change broadcast or an online/offline switch. Menu items, swipe actions, taps
 * and volume keys all end in next, prev, back, changeStatus and similar methods, which act on the
 * current browser. onCreateView must run before show, because initAdapter sets the adapter on the
 * ViewFlow it creates.
 */
package ru.valrazo.ui.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

import ru.melvono.common.features.FeatureFragment;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.swipe.SwipeView;
import ru.seldalin.AdapterViewTools;
import ru.seldalin.viewflow.FlowIndicator;
import ru.seldalin.viewflow.ViewFlow;
import ru.seldalin.viewflow.ViewSwitchListener;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.async.RefreshCalculatedFieldsTask;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.listeners.ModeListener;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.Account;
import ru.valrazo.model.Article;
import ru.valrazo.text.processing.TextSettings;
import ru.valrazo.ui.StatusUpdateFeature;

public final class PostFragment extends FeatureFragment implements ViewSwitchListener, ModeListener, StatusUpdateFeature.StatusUpdateHost, PostBrowser.PostBrowserListener {

    /**
     * Kept in a field as well as registered, so status changes and page switches can refresh the
     * star and leave items through onPrepareOptionsMenu.
     */
    private final PostMenuFeature menuFeature;

    /**
     * Static, so all instances share it. show clears it, and changeStatus adds the current post id
     * each time the READ status is changed.
     */
    static Set<Long> ignoredPosts = new HashSet<Long>();

    private StreamInfo stream;

    /**
     * Null means no override, so isShowAll falls back to the global setting. The same holds for
     * newToOld and isNewToOld.
     */
    private Boolean showAll;
    private Boolean newToOld;
    private HostActivity host;
    /**
     * Assigned from outside through setBrowser. It is read by every browser-dependent method and
     * compared by identity in the PostBrowserListener callbacks.
     */
    private volatile PostBrowser browser;

    private ViewFlow viewFlow;
    private ViewFlowPostAdapter flowAdapter;

    @Override
    public long getAccountId() {
        // Returns 0 until a stream has been set by show.
        return stream != null ? stream.accountId : 0;
    }

    /**
     * Fires on the filter-change broadcast registered in onCreate. It skips the rebuild when the
     * activity is gone or finishing, so no adapter is built for a dying screen.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                initAdapter();
            }
        }
    };

    public PostFragment() {
        menuFeature = new PostMenuFeature(this);
        addFeature(menuFeature);
        // The status-update feature is added only on phones. Tablets get the mark-all item
        // instead, which PostMenuFeature shows only when tablet is set.
        if (!ValraZo.getSettings().tablet)
            addFeature(new StatusUpdateFeature(this));
    }

    public void setStream(StreamInfo streamInfo) {
        // Stores a copy whose fourth argument is the inverse of isShowAll. showAll must therefore
        // be assigned before this call, as show does.
        this.stream = new StreamInfo(streamInfo.accountId, streamInfo.id, streamInfo.type, !isShowAll());
    }

    public boolean isShowAll() {
        return showAll != null ? showAll : Settings.isShowAll();
    }

    public boolean isNewToOld() {
        return newToOld != null ? newToOld : Settings.isNewToOld();
    }

    public ViewFlow getViewFlow() {
        return viewFlow;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the activity does not implement HostActivity. Every host callback
        // depends on this field.
        host = (HostActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregisterReceiver and removeModeListener calls in onDestroy.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("ru.valrazo.beta.prefix.FilterChange"));
        ModeManager.addModeListener(this);
        TextSettings.init();
        setHasOptionsMenu(true);
    }

    /**
     * When askToMark is set, marking runs only after the user confirms with OK. Cancel does
     * nothing. Nothing happens while detached.
     */
    public void markAll() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (ValraZo.getSettings().askToMark) {
                new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.mark_posts_as_read_title)
                    .setMessage(R.string.mark_posts_as_read_text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            markAsRead(null, null, "ru.valrazo.beta.prefix.GotoStart");
                        }

                    }).setNegativeButton(R.string.cancel, null)
                    .show();
            } else {
                markAsRead(null, null, "ru.valrazo.beta.prefix.GotoStart");
            }
        }
    }

    private void markAsRead(Long minTimestamp, Long maxTimestamp, String exit) {
        // Uses the global account and the current stream. The null timestamps are passed through
        // unchanged to AsyncTools.
        AsyncTools.markAllAsRead(getActivity(), Init.get().account, stream, minTimestamp, maxTimestamp, exit);
    }

    public void show(StreamInfo streamInfo, Integer postPos, Boolean showAll, Boolean newToOld) {
        // Order matters: the overrides must be set before setStream and initAdapter, because both
        // read isShowAll and isNewToOld.
        ignoredPosts.clear();
        this.showAll = showAll;
        this.newToOld = newToOld;
        setStream(streamInfo);
        initAdapter();
        // A null position leaves the selection to the new adapter. Any other value is applied
        // through selectOnLoad once the data has loaded.
        if (postPos != null) {
            if (postPos == -1)
                postPos = -10;
            AdapterViewTools.selectOnLoad(viewFlow, postPos);
        }
    }

    private void initAdapter() {
        Account account = Init.get().account;
        // The old adapter is destroyed before being replaced, so only one adapter stays live.
        if (flowAdapter != null)
            flowAdapter.onDestroy();
        // The adapter is built from the stream, the effective sort order, the global account and
        // the current online mode. This is why a mode change calls for a rebuild.
        flowAdapter = new ViewFlowPostAdapter(getActivity(), this, stream, isNewToOld(), account, ModeManager.isOnline());
        viewFlow.setAdapter(flowAdapter);
    }

    public void onModeChange(boolean online) {
        // Mode changes arriving after the activity has started finishing are ignored.
        if (getActivity() != null && !getActivity().isFinishing())
            initAdapter();
    }

    public void loadPost(int position) {
    	AdapterViewTools.setSelection(viewFlow, flowAdapter, position);
    }

    public int getPosition() {
    	// Converts the ViewFlow position into a data position through the adapter, the same
    	// conversion onSwitched reports to the host.
    	return AdapterViewTools.getDataPos(flowAdapter, viewFlow.getSelectedItemPosition());
    }

    public Article getPost() {
        return browser != null ? browser.getPost() : null;
    }

    public long getPostId() {
        return browser != null ? browser.getPostId() : 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout depends on swipeEnabled, and the code below tolerates a layout without the
        // swipe view.
        View rootView = inflater.inflate(ValraZo.getSettings().swipeEnabled ? R.layout.post_fragment_swipe : R.layout.post_fragment_noswipe, null);
        SwipeView swipeView = (SwipeView) rootView.findViewById(R.id.swipe);
        if (swipeView != null) {
            swipeView.setSwipeSensitivity(ValraZo.getSettings().swipeSensitivity);
            swipeView.setDescriptor(new PostSwipeDescriptor(this));
        }

        viewFlow = (ViewFlow)rootView.findViewById(R.id.viewflow);
        viewFlow.setScrollingEnabled(ValraZo.getSettings().scrollEnabled);
        viewFlow.setFlowIndicator((FlowIndicator)rootView.findViewById(R.id.viewflowindic));
        // The touch slop reuses the swipe sensitivity, so a single setting tunes both gestures.
        viewFlow.setTouchSlop(ValraZo.getSettings().swipeSensitivity);
        viewFlow.setOnViewSwitchListener(this);
    	return rootView;
    }

    /**
     * Called by the ViewFlow after a page change. It reports the data position, then the current
     * post, status and URL, and refreshes the menu. browser must already be set here, because
     * getUrl is called on it directly.
     */
    public void onSwitched(int position, View view) {
        if (Logs.enabled)
            Logs.d("PostFragment", "notifyHostSwitched");
        host.onPostSwitched(AdapterViewTools.getDataPos(flowAdapter, position));
        host.onPostChanged(getPost(), browser);
        host.onPostStatusChanged(getPostId(), null, false, browser);
        host.onPageChanged(browser.getUrl(), getPost(), browser);
        menuFeature.onPrepareOptionsMenu();
    }

    public static interface HostActivity {

        void onPostSwitched(int position);

        void onPostChanged(Article post, PostBrowser browser);

        void onPostStatusChanged(long postId, PostStatus status, boolean newStatus, PostBrowser browser);

        void onPageChanged(String newUrl, Article post, PostBrowser browser);

        void onPageLoaded(String url, PostBrowser browser);

        void goToList();
    }

    /**
     * Callbacks from any browser other than the one set as current are dropped. They are also
     * dropped before attachment, while host is null.
     */
    public void onPostChanged(Article post, PostBrowser browser) {
        if (browser == this.browser && host != null) {
            if (Logs.enabled)
                Logs.d("PostFragment", "notifyHostPostChanged");
            host.onPostChanged(post, browser);
        }
    }

    public void onPageChanged(String newUrl, Article post, PostBrowser browser) {
        if (browser == this.browser && host != null) {
            if (Logs.enabled)
                Logs.d("PostFragment", "notifyHostPageChanged");
            host.onPageChanged(newUrl, post, browser);
        }
    }

    public void onPostStatusChanged(long postId, PostStatus status, boolean newStatus, PostBrowser browser) {
        if (browser == this.browser && host != null) {
            if (Logs.enabled)
                Logs.d("PostFragment", "notifyHostPostStatusChanged");
            // The menu is refreshed before the host is told, so the star and leave icons match the
            // new status.
            menuFeature.onPrepareOptionsMenu();
            host.onPostStatusChanged(postId, status, newStatus, browser);
        }
    }

    /**
     * Unlike the other callbacks, this one is forwarded without the current-browser check.
     */
    public void onPageLoaded(String url, PostBrowser browser) {
        host.onPageLoaded(url, browser);
    }

    public void onTapLeft() {
        prev();
    }

    public void onTapRight() {
        next();
    }

    public void loadWebRss() {
        if (browser != null)
            browser.loadWebRss();
    }

    /**
     * Undoes the registrations from onCreate. It then starts a background recalculation for the
     * global account and clears the browser cache when dontUseCache is set. Finally it destroys
     * the ViewFlow and the adapter.
     */
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(refreshReceiver);
        ModeManager.removeModeListener(this);

        ValraZo.checkUIThread();

        new RefreshCalculatedFieldsTask(Init.get().account.id, getActivity()).execute();
        if (ValraZo.getSettings().dontUseCache && browser != null)
            browser.clearCache(true);
        if (viewFlow != null)
            viewFlow.onDestroy();
        if(flowAdapter != null)
            flowAdapter.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // The browser resumes after the fragment does. In onPause it is paused before the
        // fragment, so the browser is never active while the fragment is paused.
        onPostResume();
    }

    public PostBrowser getBrowser() {
        return browser;
    }

    public void setBrowser(PostBrowser browser) {
        this.browser = browser;
    }

    public void setActive(boolean active) {
        viewFlow.setActive(active);
    }

    public void onPostResume() {
        Logs.d("PostFragment", "onPostResume()");
        if (browser != null)
            browser.onResume();
    }

    public void onPostPause() {
        Logs.d("PostFragment", "onPostPause()");
        if (browser != null)
            browser.onPause();
    }


    public void onPause() {
        onPostPause();
        super.onPause();
    }

    public void sendLink() {
        if (browser != null && browser.getPost() != null)
            browser.sendLink();
    }

    public void showBrowser() {
		if (browser != null)
			browser.openLinkBrowser();
	}

    private boolean checkFragmentKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // With volumeSwitch on, key-down moves one post. Volume up goes back; volume down,
                // in the next case, goes forward.
                if (action == KeyEvent.ACTION_DOWN && ValraZo.getSettings().volumeSwitch) {
                    prev();
                    return true;
                }
                // Because && binds tighter than ||, this is true for a key-up when volumeSwitch is
                // set, or for any action when volumeScroll is set. For example, with volumeScroll
                // on and volumeSwitch off, every volume-up event is consumed here without moving.
                if (action == KeyEvent.ACTION_UP && ValraZo.getSettings().volumeSwitch || ValraZo.getSettings().volumeScroll) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                if (action == KeyEvent.ACTION_DOWN && ValraZo.getSettings().volumeSwitch) {
                    next();
                    return true;
                }
                if (action == KeyEvent.ACTION_UP && ValraZo.getSettings().volumeSwitch || ValraZo.getSettings().volumeScroll) {
                    return true;
                }
                break;
        }
        return false;
    }

    public void loadPrev() {
        if (!isFirst() && viewFlow != null)
            viewFlow.setSelection(viewFlow.getSelectedItemPosition()-1, ValraZo.getSettings().scrollEnabled);
    }

    public void loadNext() {
        if (!isLast() && viewFlow != null)
            viewFlow.setSelection(viewFlow.getSelectedItemPosition()+1, ValraZo.getSettings().scrollEnabled);
    }

    public boolean dispatchActivityKeyEvent(KeyEvent event) {
        boolean dispatched = false;
        if (browser != null)
            dispatched = browser.dispatchActivityKeyEvent(event);
        // The browser gets the event first. The fragment's volume handling runs only if the
        // browser did not consume it.
        return dispatched || checkFragmentKeyEvent(event);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(browser != null)
            browser.onActivityResult(requestCode, resultCode, data);
    }

    public boolean getStatus(PostStatus status) {
        return browser != null && browser.getStatus(status);
    }

    public void changeStatus(PostStatus status) {
        // The single-argument form passes hasStatus false and invert true. read instead passes
        // true for both.
        changeStatus(status, false, true);
    }

    public void changeStatus(PostStatus status, boolean hasStatus, boolean invert) {
        if (browser != null) {
            // Only READ changes are recorded in ignoredPosts, and the id is added before the
            // browser applies the change.
            if (status == PostStatus.READ)
                ignoredPosts.add(browser.getPostId());
            browser.changeStatus(status, hasStatus, invert);

        }
    }

    public void star() {
        changeStatus(PostStatus.STARRED);
    }

    public void read() {
        read(true, true);
    }

    public void read(boolean hasStatus, boolean invert) {
        changeStatus(PostStatus.READ, hasStatus, invert);
    }

    public boolean isFirst() {
    	// A missing ViewFlow counts as being at the first post. In isLast a missing ViewFlow or
    	// adapter counts as being at the last, so next and prev never move without views.
    	return viewFlow == null || viewFlow.getSelectedItemPosition() == 0;
    }

    public boolean isLast() {
    	// For example, with 5 posts, a selected position of 4 equals 5-1, so this returns true.
    	return flowAdapter == null || viewFlow == null || viewFlow.getSelectedItemPosition() == flowAdapter.getCount()-1;
    }

	public void back() {
		host.goToList();
	}

    public void next() {
        // At the last post, next returns to the list only when toListAfterRead is set. Otherwise
        // it does nothing. prev behaves the same at the first post.
        if (isLast()) {
            if (ValraZo.getSettings().toListAfterRead) back();
        } else loadNext();
    }

    public void prev() {
        if (isFirst()) {
            if (ValraZo.getSettings().toListAfterRead) back();
        } else loadPrev();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Guarantees the saved bundle always holds at least one entry.
        if (bundle.isEmpty())
            bundle.putBoolean("bug:fix", true);
    }
}
