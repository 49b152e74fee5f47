/*
 * Builds the post screen's action-bar menu for PostFragment and keeps it in step with the current
 * post. The icons are tinted once with the theme's button color when the object is constructed.
 * onCreateOptionsMenu inflates the menu and caches its items. Each prepare pass then sets the star
 * and leave icons and titles from the fragment's READ and STARRED status. Selecting an item calls
 * the matching fragment method.
 */
package ru.valrazo.ui.post;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import ru.melvono.common.features.Feature;
import ru.melvono.common.styles.StyleHelper;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.ValraZo;
import ru.valrazo.R;

public final class PostMenuFeature extends Feature {

    private final Drawable markIcon;
    private final Drawable leaveIcon, shareIcon, starIcon, starEmptyIcon, leaveCheckedIcon;

    private final PostFragment fragment;
    private com.actionbarsherlock.view.MenuItem mark;
    private com.actionbarsherlock.view.MenuItem star;
    private com.actionbarsherlock.view.MenuItem leave;
    private com.actionbarsherlock.view.Menu menu;

    public PostMenuFeature(PostFragment fragment) {
        super();
        this.fragment = fragment;
        // Tinting falls back to white when the theme defines no button color. Each icon is masked
        // from the resource named by its theme attribute.
        int color = StyleHelper.getColor(R.attr.post_buttons_color, Color.WHITE);
        markIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_mark_read, 0));
        leaveIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_back, 0));
        leaveCheckedIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_back_checked, 0));
        shareIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_share, 0));
        starIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_star, 0));
        starEmptyIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_star_empty, 0));
    }

    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater menuInflater) {
        // The menu is cached so the no-argument onPrepareOptionsMenu can refresh it later, from
        // the fragment, outside the framework's own prepare call.
        this.menu = menu;
        menuInflater.inflate(R.menu.post_menu, menu);
        mark = menu.findItem(R.id.mark_all_posts);
        star = menu.findItem(R.id.star);
        leave = menu.findItem(R.id.leave);
        com.actionbarsherlock.view.MenuItem share = menu.findItem(R.id.share);

        // Only the mark and share icons are fixed here. Star and leave get their icons in each
        // prepare pass, because those depend on status.
        mark.setIcon(markIcon);
        share.setIcon(shareIcon);
    }

    public void onPrepareOptionsMenu() {
        // Does nothing until the menu has been created.
        if (menu != null)
            onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Both statuses read false when the fragment has no browser, so an empty screen shows the
        // unread leave variant and the empty star.
        boolean isStarred = fragment.getStatus(PostStatus.STARRED);
        boolean isRead = fragment.getStatus(PostStatus.READ);
        // Uses the items cached in onCreateOptionsMenu rather than the menu passed in, so
        // onCreateOptionsMenu must have run first.
        leave.setIcon(isRead ? leaveIcon : leaveCheckedIcon);
        leave.setTitle(isRead ? R.string.back_to_list_text : R.string.back_to_list_unread_text);
        star.setIcon(isStarred ? starIcon : starEmptyIcon);
        star.setTitle(isStarred ? R.string.unstar_post : R.string.star_post);

        // Mark-all is visible only on tablets.
        mark.setVisible(ValraZo.getSettings().tablet);
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        switch(item.getItemId()) {
            case R.id.leave:
                // Leave calls read, not goToList.
                fragment.read();
                return true;
            case R.id.star:
                fragment.star();
                return true;
            case R.id.share:
                fragment.sendLink();
                return true;
            case R.id.mark_all_posts:
                fragment.markAll();
                return true;
        }
        return false;
    }
}
