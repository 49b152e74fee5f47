/*
 * Builds the feeds screen's action-bar menu and keeps its items matched to sync state, the
 * show-all filter and what the fragment allows. The constructor tints the icons once.
 * onCreateOptionsMenu stores the menu and its items. onPrepareOptionsMenu then sets titles, icons
 * and visibility from those stored fields. It re-runs on sync start and end and on a filter-change
 * broadcast. Item clicks go to the fragment, the settings or other activities. onActivityResult
 * reacts to the preferences and accounts screens by restarting the activity or reloading the
 * account.
 */
package ru.valrazo.ui.feeds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

import ru.melvono.common.LogTools;
import ru.melvono.common.features.Feature;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.styles.StyleHelper;
import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.Theme;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.model.Account;
import ru.valrazo.plugins.PluginsActivity;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.SyncListener;
import ru.valrazo.ui.AppActivity;
import ru.valrazo.ui.about.AboutActivity;
import ru.valrazo.ui.accounts.AccountsActivity;
import ru.valrazo.ui.preferences.PreferencesActivity;

public final class FeedsMenuFeature extends Feature implements SyncListener {

    private final FeedsFragment fragment;

    /**
     * Set only in onCreateOptionsMenu, after the item fields are found. The sync callbacks and the
     * broadcast check it for null, so they never reach the item fields before then.
     */
    private Menu menu;
    private MenuItem refresh;
    private MenuItem mark;
    private MenuItem sendLogs;
    private MenuItem allUnread;
    private MenuItem rotation;

    private final Drawable startIcon;
    private final Drawable stopIcon;
    private final Drawable markIcon;
    private final Drawable filterIcon;
    private final Drawable filterFullIcon;
    private final Drawable settingsIcon;

    public FeedsMenuFeature(FeedsFragment fragment) {
        this.fragment = fragment;

        // Every icon is tinted with the theme's menuIconColor, or white when the attribute is
        // unset. Each themed lookup except the mark icon's names a bundled drawable as fallback,
        // and the settings icon uses a fixed drawable.
        int normalColor = StyleHelper.getColor(R.attr.menuIconColor, Color.WHITE);
        startIcon = StyleHelper.maskImage(ValraZo.getCtx(), normalColor, StyleHelper.getResourceId(R.attr.ic_menu_refresh, R.drawable.ic_refresh));
        stopIcon = StyleHelper.maskImage(ValraZo.getCtx(), normalColor, StyleHelper.getResourceId(R.attr.ic_menu_stop, R.drawable.ic_stop));
        markIcon = StyleHelper.maskImage(ValraZo.getCtx(), normalColor, StyleHelper.getResourceId(R.attr.ic_menu_mark_read, 0));
        filterIcon = StyleHelper.maskImage(ValraZo.getCtx(), normalColor, StyleHelper.getResourceId(R.attr.ic_menu_filter, R.drawable.ic_filter));
        filterFullIcon = StyleHelper.maskImage(ValraZo.getCtx(), normalColor, StyleHelper.getResourceId(R.attr.ic_menu_filter_full, R.drawable.ic_filter));
        settingsIcon = StyleHelper.maskImage(ValraZo.getCtx(), normalColor, R.drawable.ic_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener and receiver registered here are removed in onDestroy. These calls must stay
        // paired, or they outlive the feature.
        Sync.addListener(this, null);
        ValraZo.getCtx().registerReceiver(
                this, new IntentFilter("ru.valrazo.beta.prefix.FilterChange")
        );
    }

    @Override
    public void onDestroy() {
        ValraZo.getCtx().unregisterReceiver(this);
        Sync.removeListener(this);
    }

    /**
     * Only the filter-change broadcast registered in onCreate is handled. Re-preparing the stored
     * menu swaps the show-all icon, and a broadcast that arrives before the menu exists is
     * ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("ru.valrazo.beta.prefix.FilterChange".equals(action) && menu != null) {
            onPrepareOptionsMenu(menu);
        }
    }

    /**
     * onPrepareOptionsMenu reads the item fields found here, not its argument, so it must not run
     * before this method.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feeds_menu, menu);
        this.menu = menu;
        refresh = menu.findItem(R.id.menu_refresh);
        mark = menu.findItem(R.id.green_markAll);
        sendLogs = menu.findItem(R.id.send_logs);
        allUnread = menu.findItem(R.id.menu_all_unread);
        rotation = menu.findItem(R.id.rotation);

        MenuItem settings = menu.findItem(R.id.preferences);
        mark.setIcon(markIcon);
        settings.setIcon(settingsIcon);
    }

    /**
     * The refresh item shows stop while syncing: a syncing fragment gets menu_stop_sync with
     * stopIcon, otherwise menu_sync with startIcon. When the common menu is off, refresh, mark and
     * filter are hidden. Rotation visibility is decided on its own.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean commonMenu = fragment.isShowCommonMenu();
        sendLogs.setVisible(Logs.enabled);

        if (fragment.isSyncing()) {
            refresh.setTitle(R.string.menu_stop_sync);
            refresh.setIcon(stopIcon);
        } else {
            refresh.setTitle(R.string.menu_sync);
            refresh.setIcon(startIcon);
        }
        // Show-all mode displays filterIcon, and filtered mode displays filterFullIcon.
        if (Settings.isShowAll()) {
            allUnread.setIcon(filterIcon);
        } else {
            allUnread.setIcon(filterFullIcon);
        }

        refresh.setVisible(commonMenu);
        mark.setVisible(commonMenu);
        allUnread.setVisible(commonMenu);

        rotation.setVisible(fragment.isShowRotation());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no attached activity, no item is handled and false is returned.
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return false;
        }

        // The host must implement FeedsFragment.HostActivity, and the rotation item also needs it
        // to be an AppActivity; otherwise the casts throw ClassCastException.
        FeedsFragment.HostActivity host = (FeedsFragment.HostActivity) activity;

        switch (item.getItemId()) {
            case R.id.rotation: {
                ((AppActivity) host).switchRotation();
                return true;
            }
            case R.id.menu_refresh: {
                fragment.startStopSync();
                return true;
            }
            case R.id.green_markAll: {
                fragment.markAll();
                return true;
            }
            case R.id.menu_accounts: {
                // Request code 1 must match the branch in onActivityResult that reloads the
                // account.
                fragment.startActivityForResult(new Intent(activity, AccountsActivity.class), 1);
                return true;
            }
            case R.id.preferences: {
                // Request code 10014 must match the branch in onActivityResult that restarts the
                // activity.
                fragment.startActivityForResult(new Intent(activity, PreferencesActivity.class), 10014);
                return true;
            }
            case R.id.theme_Light: {
                // Each theme item stores the theme first and then asks the host to apply it, so
                // updateTheme reads the new value.
                Settings.setTheme(Theme.LIGHT);
                host.updateTheme();
                return true;
            }
            case R.id.theme_Dark: {
                Settings.setTheme(Theme.DARK);
                host.updateTheme();
                return true;
            }
            case R.id.theme_Holo_Light: {
                Settings.setTheme(Theme.HOLO_LIGHT);
                host.updateTheme();
                return true;
            }
            case R.id.theme_Holo_Dark: {
                Settings.setTheme(Theme.HOLO_DARK);
                host.updateTheme();
                return true;
            }
            case R.id.theme_Lelyak: {
                Settings.setTheme(Theme.LELYAK);
                host.updateTheme();
                return true;
            }
            case R.id.menu_all_unread: {
                // This only flips the setting. The icon changes the next time onPrepareOptionsMenu
                // runs, for example on the filter-change broadcast.
                Settings.setShowAll(!Settings.isShowAll());
                return true;
            }
            case R.id.green_plugins: {
                fragment.startActivity(new Intent(activity, PluginsActivity.class));
                return true;
            }
            case R.id.green_about: {
                fragment.startActivity(new Intent(activity, AboutActivity.class));
                return true;
            }
            case R.id.send_logs: {
                try {
                    LogTools.sendLogs(activity, R.string.send_logs_subject, R.string.send_logs_chooser);
                } catch (IOException e) {
                    // An IOException from sending the logs is rethrown unchecked.
                    throw new RuntimeException(e);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The result code is not checked, so only the request code decides what happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            if (requestCode == 10014) {
                // Relaunches the activity with its own intent and finishes the current instance,
                // so the screen is rebuilt.
                fragment.startActivity(activity.getIntent());
                activity.finish();
            } else if (requestCode == 1) {
                // Captured before the reload, so the id afterwards can be compared with it.
                final Account oldAccount = fragment.getAccount();
                new ModernAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The account is initialised in doInBackground, and the decision below
                        // waits for it in onPostExecute.
                        Init.initAccount();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Init init = Init.get();
                        // If no account is left, the activity finishes. If the id changed, the old
                        // account is saved through AsyncTools.saveTemporary and a fresh instance
                        // of this activity class is started. If the id is the same, nothing
                        // happens.
                        if (init.account == null) {
                            activity.finish();
                        } else if (init.account.id != oldAccount.id) {
                            AsyncTools.saveTemporary(oldAccount);
                            fragment.startActivity(new Intent(activity, activity.getClass()));
                            activity.finish();
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Both sync callbacks re-prepare the menu, so the refresh item flips between sync and stop.
     */
    @Override
    public void onSyncStart(SyncItem item) {
        if (menu != null) {
            onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onSyncEnd(SyncItem item) {
        if (menu != null) {
            onPrepareOptionsMenu(menu);
        }
    }

}
