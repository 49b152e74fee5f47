/*
 * Base for the app's activities: it applies theme, full-screen, hardware acceleration and screen
 * orientation before the framework builds the window, listens for a screen-change broadcast, mode
 * changes and, optionally, sync events, and undoes these registrations in onDestroy. It can
 * replace the action bar title with a custom view holding a title and a subtitle. Each resume
 * checks external storage and finishes the activity when it is neither mounted nor being checked,
 * opening UnmountedActivity at most once until storage recovers. savingState tells subclasses
 * whether a stop follows a state save.
 */
package ru.valrazo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import ru.melvono.common.UiTools;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.styles.StyleHelper;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.Theme;
import ru.valrazo.errors.UncaughtExceptionHandler;
import ru.valrazo.listeners.ModeListener;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.plugins.rotlock.RotationLockActivity;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.SyncListener;

public abstract class AppActivity extends SherlockFragmentActivity implements ModeListener, SyncListener {
    /**
     * Re-applies the rotation lock whenever the ScreenChange broadcast registered in onCreate
     * arrives.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshScreenSettings();
        }
    };
    /**
     * When true, the window gets an indeterminate progress indicator that follows Sync.isSyncing
     * through the sync callbacks.
     */
    private final boolean watchSync;
    /**
     * When true, setTitle and setSubtitle write to the inflated title views instead of the action
     * bar.
     */
    private final boolean customTitle;
    /**
     * True from onSaveInstanceState until the next onResume or onRestoreInstanceState;
     * MainActivity.onStop reads it to skip its cleanup after a state save.
     */
    protected boolean savingState = false;
    private TextView titleView;
    private TextView subtitleView;

    protected AppActivity(boolean watchSync, boolean customTitle) {
        this.watchSync = watchSync;
        this.customTitle = customTitle;
    }

    @Override
    public void setTitle(CharSequence title) {
        // titleView exists only after onCreate has inflated the custom title, so with customTitle
        // set this must not be called earlier.
        if (customTitle) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    public void setSubtitle(CharSequence title) {
        if (customTitle) {
            subtitleView.setText(title);
            subtitleView.setVisibility(title == null || "".equals(title) ? View.GONE : View.VISIBLE);
        } else {
            getSupportActionBar().setSubtitle(title);
        }
    }

    /**
     * Returns null when the intent lacks the extra, which lets callers tell an absent extra from
     * an explicit false.
     */
    public Boolean getBooleanExtra(String extra) {
        return getIntent().hasExtra(extra) ?
                getIntent().getBooleanExtra(extra, false) : null;
    }

    /**
     * Any non-zero lock setting is passed straight to setRequestedOrientation; zero restores the
     * orientation captured in onCreate.
     */
    protected void refreshScreenSettings() {
        // 0 means no rotation lock
        if (Settings.getRotationLock() != 0) {
            stopRotate(Settings.getRotationLock());
        } else {
            startRotate();
        }
    }

    private void stopRotate(int rot) {
        setRequestedOrientation(rot);
    }

    /**
     * Orientation requested when onCreate began, before the display-orientation setting was
     * applied; startRotate restores it when the lock is off.
     */
    private int savedOrientation;

    private void startRotate() {
        setRequestedOrientation(savedOrientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (watchSync) {
            // Window features have to be requested before super.onCreate builds the window, which
            // is why this, the flags and the theme all come first.
            requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
            Sync.addListener(this, null);
        }
        if (ValraZo.getSettings().fullScreen && !ValraZo.getSettings().tablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        savedOrientation = getRequestedOrientation();
        if (UiTools.IS_ICS) {
            // enable hardware acceleration
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Runs the full initialization if it has not happened yet, so an activity started directly
        // still finds Init.get() non-null.
        if (Init.get() == null) {
            Init.initFull();
        }
        // The applied theme id is kept in currentTheme so updateTheme can later detect that the
        // theme setting changed.
        final Theme theme = Settings.getTheme();
        setTheme(theme.themeResourceId);
        currentTheme = theme.themeResourceId;
        StyleHelper.setTheme(theme.themeResourceId, getTheme());
        int orientation = ValraZo.getSettings().displayOrientation;
        // The display-orientation setting is applied unless it equals 5.
        if (orientation != 5) {
            setRequestedOrientation(orientation);
        }
        super.onCreate(savedInstanceState);
        // Applies the rotation-lock setting after super.onCreate; with a non-zero lock that value
        // replaces the orientation requested above.
        refreshScreenSettings();
        registerReceiver(screenReceiver, new IntentFilter("ru.valrazo.beta.prefix.ScreenChange"));
        ModeManager.addModeListener(this);
        UncaughtExceptionHandler.checkException(this);
        if (watchSync) syncChange();
        if (customTitle) {
            View v = View.inflate(this, R.layout.actionbar_title, null);
            ActionBar ab = getSupportActionBar();
            ab.setCustomView(v);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            // Widening the custom view's layout params to MATCH_PARENT lets the title area span
            // the action bar.
            LayoutParams actionBarLayout = v.getLayoutParams();
            actionBarLayout.width = LayoutParams.MATCH_PARENT;

            titleView = (TextView) v.findViewById(R.id.aa_title);
            titleView.setText(getTitle());
            subtitleView = (TextView) v.findViewById(R.id.aa_subtitle);
            // The subtitle starts hidden until setSubtitle receives non-empty text.
            subtitleView.setVisibility(View.GONE);
        }
    }

    private int currentTheme;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(screenReceiver);
        Sync.removeListener(this);
        ModeManager.removeModeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        savingState = false;
        if (Logs.enabled) {
            Logs.d("AppActivity", "AppActivity storageState=" + Environment.getExternalStorageState());
        }
        // Only the states mounted and checking count as usable storage; any other state finishes
        // this activity.
        if (!"mounted".equals(Environment.getExternalStorageState()) &&
                !"checking".equals(Environment.getExternalStorageState())) {
            // The closed flag is set when the user confirms UnmountedActivity, so the notice is
            // not reopened on every resume while storage stays unavailable; a usable state resets
            // it.
            if (!UnmountedActivity.isClosed()) {
                startActivity(new Intent(this, UnmountedActivity.class));
            }
            finish();
        } else {
            UnmountedActivity.setClosed(false);
        }

        if (watchSync) {
            syncChange();
        }
        refreshMode();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void switchRotation() {
        RotationLockActivity.switchRotationLock(this, getCurrentRotation());

    }

    /**
     * Combines the configuration's orientation with the display rotation to pick an ActivityInfo
     * orientation constant: portrait with ROTATION_180 gives reverse portrait, landscape with
     * ROTATION_90 gives landscape, and landscape with ROTATION_270 gives reverse landscape.
     */
    public int getCurrentRotation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rawRotation;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (display.getOrientation() == Surface.ROTATION_90 || display.getOrientation() == Surface.ROTATION_180)
                rawRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            else
                rawRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            if (display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_90)
                rawRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else
                rawRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }

        return rawRotation;
    }

    /**
     * Restarts the activity with its original intent when the theme setting no longer matches the
     * theme applied in onCreate, returning true in that case so callers can stop further work.
     */
    public final boolean updateTheme() {
        final Theme theme = Settings.getTheme();
        if (theme.themeResourceId != currentTheme) {
            finish();
            startActivity(getIntent());
            return true;
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savingState = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savingState = true;
    }

    /**
     * Shows the indeterminate progress indicator while Sync.isSyncing(null) is true; called from
     * onCreate, onResume and both sync callbacks.
     */
    private void syncChange() {
        setSupportProgressBarIndeterminateVisibility(Sync.isSyncing(null));
    }

    @Override
    public void onSyncStart(SyncItem item) {
        syncChange();
    }

    @Override
    public void onSyncEnd(SyncItem item) {
        syncChange();
    }

    @Override
    public void onModeChange(boolean newMode) {
        refreshMode();
    }

    /**
     * Swaps the action bar icon between the online and offline variants; the null check covers
     * activities that have no action bar.
     */
    private void refreshMode() {
        ActionBar b = getSupportActionBar();
        if (b != null) {
            b.setIcon(ModeManager.isOnline() ? R.drawable.top_online : R.drawable.top_offline);
        }
    }


}
