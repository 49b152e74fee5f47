/*
 * Full-screen reader for a single post that hosts a `PostFragment` and passes the fragment's
 * callbacks on to two overlay menus. The menus are separate windows added through WindowManager,
 * not views in the layout. The `*Added` flags track whether each window is currently attached, so
 * adding and removing stay balanced. While a menu is shown, the Menu key toggles it, and Back or
 * any touch hides it. A static flag records whether a PostActivity is in the resumed state.
 */
package ru.valrazo.ui.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;

import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.Init;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Article;
import ru.valrazo.plugins.Plugins;
import ru.valrazo.ui.AppActivity;

public final class PostActivity extends AppActivity implements PostFragment.HostActivity {
    /**
     * Static, so it is shared by all instances: true between `onResume` and `onPause` of the last
     * instance to go through them.
     */
    private static boolean active;

    private boolean menuShown = false;
    private boolean bottomMenuAdded;
    private boolean topMenuAdded;

    private BottomMenu bottomMenu;
    private TopMenu topMenu;
    private PostFragment fragment;
    /**
     * Set from the launching intent; when true, `onStop` saves temporary data for the current
     * account.
     */
    private boolean saveTemporary = false;

    public PostActivity() {
        super(false, false);
    }
    public static boolean isActive() { return active; }

    @Override
    protected void onResume() {
        super.onResume();
        fragment.setActive(true);
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        fragment.setActive(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (saveTemporary) AsyncTools.saveTemporary(Init.get().account);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any overlay windows before the activity goes away, since they were added to the
        // window manager outside the layout.
        hideMenu();
        if (topMenu != null) topMenu.unregister();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_post);

        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.hide();

        final Intent i = getIntent();
        saveTemporary = i.getBooleanExtra("saveTemporary", false);
        // The start position is passed only on a fresh start (-1 when the extra is absent). After
        // a recreation `null` is passed instead.
        Integer pos = savedInstanceState == null ? i.getIntExtra("pos", -1) : null;
        StreamInfo stream = (StreamInfo) i.getSerializableExtra("stream");
        fragment = (PostFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        fragment.show(stream, pos, getBooleanExtra("showAll"), getBooleanExtra("newToOld"));

        // Both menus are built once here, but they are attached as windows only in `showMenu`.
        topMenu = new TopMenu(this, fragment);
        bottomMenu = new BottomMenu(this, fragment, true);
    }

    public void showMenu() {
        // Needs a browser. `bottomMenuAdded` prevents the same view from being added twice.
        if (!bottomMenuAdded && fragment != null && fragment.getBrowser() != null) {
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // FLAG_NOT_FOCUSABLE keeps key focus in the activity, so Menu and Back still reach
            // `onKeyDown` while a menu window is shown.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM;
            params.alpha = 1;
            // The slide animation is skipped when the browser is already at its bottom.
            if (fragment.getBrowser() != null && !fragment.getBrowser().isBottom())
                params.windowAnimations = R.style.Animation_ValraZo_BottomMenu;
            manager.addView(bottomMenu, params);
            bottomMenuAdded = true;
        }

        // The top menu, which holds the plugin buttons, is added only when plugins are enabled.
        if (!topMenuAdded && fragment != null && fragment.getBrowser() != null && Plugins.isPluginsEnabled()) {
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            params.alpha = 1;
            params.windowAnimations = R.style.Animation_ValraZo_TopMenu;
            manager.addView(topMenu, params);
            topMenuAdded = true;
        }

        // Set even when neither window could be added. The next Menu key press or touch then just
        // runs `hideMenu`.
        menuShown = true;
    }

    public void hideMenu() {
        if (topMenuAdded) {
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            manager.removeView(topMenu);
            topMenuAdded = false;
        }

        if (bottomMenuAdded) {
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            manager.removeView(bottomMenu);
            bottomMenuAdded = false;
        }

        menuShown = false;
    }

    private void switchMenu() {
        if (menuShown) hideMenu();
        else showMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            switchMenu();
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && menuShown) {
            hideMenu();
            result = true;
        } else result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        // While a menu is shown, any touch on the activity closes it and is consumed, so the page
        // does not receive it.
        if (menuShown) {
            hideMenu();
            result = true;
        } else result = super.dispatchTouchEvent(ev);
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment gets the first chance at every key event. Only events it does not handle
        // reach the menu logic in `onKeyDown`.
        return fragment.dispatchActivityKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void goToList() {
        finish();
    }

    @Override
    public void onPostSwitched(int pos) {
        try {
            // Reports the fragment's current position back to the caller as the result. Failures
            // are ignored, so switching posts never breaks on this.
            setResult(RESULT_OK, new Intent().putExtra("pos", fragment.getPosition()));
        } catch (Exception ignored) {}
    }

    @Override
    public void onPostChanged(Article post, PostBrowser browser) {
        topMenu.onPostChanged(post);
    }

    @Override
    public void onPageChanged(String url, Article article, PostBrowser b) {
        bottomMenu.onPageChanged(url, article, b);
    }

    @Override
    public void onPageLoaded(String url, PostBrowser b) {
        bottomMenu.onPageLoaded(url, b);
    }

    @Override
    public void onPostStatusChanged(long postId, final PostStatus status, boolean hasStatus, PostBrowser b) {
        bottomMenu.onPostStatusChanged(postId, status, hasStatus, b);
    }

    @Override
    protected void refreshScreenSettings() {
        super.refreshScreenSettings();

        // Adds or clears the keep-screen-on window flag to follow the user setting each time
        // screen settings are refreshed.
        if (Settings.isScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
