/*
 * Builds the options menu of a posts list and keeps it current: the sync item's title and icon,
 * the sort and filter icons, and which items are visible. It reads the stream and flags of the
 * owning PostsFragment and redraws by calling onPrepareOptionsMenu whenever the stream changes, a
 * filter-change broadcast arrives, or a sync starts or ends. Each redraw waits until
 * onCreateOptionsMenu has stored the menu. Item picks go back to the fragment, to the global
 * Settings, or to the activity.
 */
package ru.valrazo.ui.posts;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import ru.melvono.common.features.Feature;
import ru.melvono.common.styles.StyleHelper;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.SyncListener;
import ru.valrazo.ui.AppActivity;

public final class PostsMenuFeature extends Feature implements SyncListener {

    private final PostsFragment fragment;
    /**
     * All icons are tinted once here with the theme's menuIconColor, white by default, and only
     * swapped later.
     */
    private final Drawable startIcon;
    private final Drawable stopIcon;
    private final Drawable markIcon;
    private final Drawable filterIcon;
    private final Drawable filterFullIcon;
    private final Drawable sortAsc;
    private final Drawable sortDesc;

    /**
     * Null until onCreateOptionsMenu, which also fills the item fields; every redraw path checks
     * it first.
     */
    private Menu menu;
    private MenuItem refresh;
    private MenuItem mark;
    private MenuItem showing;
    private MenuItem sort;
    private MenuItem rotation;
    /**
     * While null, onPrepareOptionsMenu leaves the menu untouched.
     */
    private StreamInfo stream;

    public PostsMenuFeature(PostsFragment fragment) {
        this.fragment = fragment;
        // Both removed in onDestroy.
        Sync.addListener(this, null);
        // Listens for the same filter-change action as the fragment's own receiver.
        ValraZo.getCtx().registerReceiver(this, new IntentFilter("ru.valrazo.beta.prefix.FilterChange"));
        final int color = StyleHelper.getColor(R.attr.menuIconColor, Color.WHITE);
        startIcon = StyleHelper.maskImage(ValraZo.getCtx(), color,
                StyleHelper.getResourceId(R.attr.ic_menu_refresh, R.drawable.ic_refresh));
        stopIcon = StyleHelper.maskImage(ValraZo.getCtx(), color,
                StyleHelper.getResourceId(R.attr.ic_menu_stop, R.drawable.ic_stop));
        markIcon = StyleHelper.maskImage(ValraZo.getCtx(), color,
                StyleHelper.getResourceId(R.attr.ic_menu_mark_read, 0));
        filterIcon = StyleHelper.maskImage(ValraZo.getCtx(), color,
                StyleHelper.getResourceId(R.attr.ic_menu_filter, R.drawable.ic_filter));
        filterFullIcon = StyleHelper.maskImage(ValraZo.getCtx(), color,
                StyleHelper.getResourceId(R.attr.ic_menu_filter_full, R.drawable.ic_filter));
        sortAsc = StyleHelper.maskImage(ValraZo.getCtx(), color,
                StyleHelper.getResourceId(R.attr.ic_menu_sort_asc, R.drawable.ic_filter));
        sortDesc = StyleHelper.maskImage(ValraZo.getCtx(), color,
                StyleHelper.getResourceId(R.attr.ic_menu_sort_desc, R.drawable.ic_filter));
    }

    @Override
    public void onDestroy() {
        ValraZo.getCtx().unregisterReceiver(this);
        Sync.removeListener(this);
    }

    public void setStream(StreamInfo stream) {
        this.stream = stream;
        if (menu != null) {
            onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.posts_menu, menu);
        this.menu = menu;

        showing = menu.findItem(R.id.menu_show);
        refresh = menu.findItem(R.id.menu_refresh);
        sort = menu.findItem(R.id.menu_sort);
        rotation = menu.findItem(R.id.menu_rotation_stream);
        mark = menu.findItem(R.id.menu_mark);
        mark.setIcon(markIcon);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (stream != null) {
            // The refresh item becomes a stop item while a full sync of the stream's account is
            // running.
            if (Sync.isFullSyncing(stream.accountId)) {
                refresh.setTitle(R.string.menu_stop_sync);
                refresh.setIcon(stopIcon);
            } else {
                refresh.setTitle(R.string.menu_sync);
                refresh.setIcon(startIcon);
            }
            if (fragment.isNewToOld()) {
                sort.setIcon(sortAsc);
            } else {
                sort.setIcon(sortDesc);
            }
            // Follows the global setting, not the fragment's override; the item is hidden anyway
            // when an override is set.
            if (Settings.isShowAll()) {
                showing.setIcon(filterIcon);
            } else {
                showing.setIcon(filterFullIcon);
            }

            // With showListMenu off, only the rotation item can stay visible; the show and sort
            // toggles also hide when show() fixed that value.
            final boolean showList = fragment.isShowListMenu();
            rotation.setVisible(fragment.isShowRotation());
            showing.setVisible(showList && !fragment.isShowAllSet());
            refresh.setVisible(showList);
            sort.setVisible(showList && !fragment.isNewToOldSet());
            mark.setVisible(showList);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                fragment.startStopSync();
                break;
            case R.id.menu_mark:
                fragment.markAll();
                break;
            case R.id.menu_show:
                // Flips the global setting, not the fragment's own override.
                Settings.setShowAll(!Settings.isShowAll());
                break;
            case R.id.menu_sort:
                Settings.setNewToOld(!Settings.isNewToOld());
                // Returns false, unlike the other handled items, so the pick is reported as not
                // consumed.
                result = false;
                break;
            case R.id.menu_rotation_stream:
                ((AppActivity) fragment.getActivity()).switchRotation();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the filter-change action redraws the menu.
        if ("ru.valrazo.beta.prefix.FilterChange".equals(intent.getAction()) && menu != null) {
            onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onSyncStart(SyncItem syncItem) {
        // The listener was added with a null filter, so the start of any sync redraws; this is how
        // the sync item turns into stop.
        if (menu != null) {
            onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onSyncEnd(SyncItem syncItem) {
        if (menu != null) {
            onPrepareOptionsMenu(menu);
        }
    }
}
