/*
 * Shows a bottom button bar on the post screen that switches between an article mode and a
 * web-page mode. The mode follows the browser's callbacks. onPageChanged decides the mode from the
 * url and the post, shows or hides the matching buttons and sets their icons from StatusCache. It
 * stores the last url and post so that status changes and page loads can repeat it. Clicks are
 * matched by identity and passed to the PostFragment, and most of them then hide the menu through
 * the activity inherited from NewMenu.
 */
package ru.valrazo.ui.post;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import ru.melvono.common.UiTools;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.styles.StyleHelper;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.model.Article;
import ru.valrazo.model.StatusCache;

public final class BottomMenu extends NewMenu implements View.OnClickListener, PostBrowser.PostBrowserListener {

    private final PostFragment fragment;

    private final TextImageButton toListBtn;
    private final TextImageButton share;
    private final TextImageButton readStatus;
    private final TextImageButton webRss;
    private final TextImageButton starStatus;
    private final TextImageButton backBtn;
    private final TextImageButton forwardBtn;

    /**
     * Button height in pixels: 48 dp converted for the display, for example 96 px where one dp is
     * two pixels.
     */
    private final int size;

    private final Drawable leaveIcon;
    private final Drawable leaveCheckedIcon;
    private final Drawable starIcon;
    private final Drawable starEmptyIcon;
    private final Drawable rssIcon;
    private final Drawable globeIcon;

    /**
     * Buttons are added left to right as share, web/RSS, read, star, back, forward.
     */
    public BottomMenu(PostActivity activity, PostFragment fragment, boolean twoPanels) {
        super(activity);
        this.fragment = fragment;

        size = (int) UiTools.dpToPix(48, activity);
        // The background comes from the theme attribute bottomMenuBackground and is passed through
        // TopMenu.processDrawable.
        this.setBackgroundDrawable(TopMenu.processDrawable(
                activity.getResources().getDrawable(StyleHelper.getResourceId(R.attr.bottomMenuBackground, 0))));

        this.toListBtn = new TextImageButton(activity);

        // All icons share the theme's menuIconColor, white by default. The leave pair shows the
        // read state and the star pair shows the starred state.
        int color = StyleHelper.getColor(R.attr.menuIconColor, Color.WHITE);
        leaveIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_back, 0));
        leaveCheckedIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_back_checked, 0));
        Drawable shareIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_share, 0));
        starIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_star, 0));
        starEmptyIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, StyleHelper.getResourceId(R.attr.ic_menu_star_empty, 0));
        rssIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, R.drawable.ic_rss);
        globeIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, R.drawable.ic_globe);
        Drawable backIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, R.drawable.ic_prev);
        Drawable forwardIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, R.drawable.ic_next);

        share = new TextImageButton(activity);
        share.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
        share.setText(R.string.share);
        share.setImageDrawable(shareIcon);
        share.setTextVisible(false);
        share.setOnClickListener(this);
        // Padding values here are raw pixels, not dp.
        share.setPadding(10, 10, 10, 10);
        addButton(share);

        webRss = new TextImageButton(activity);
        webRss.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
        webRss.setText(R.string.web_rss);
        webRss.setImageDrawable(globeIcon);
        webRss.setOnClickListener(this);
        webRss.setPadding(10, 10, 10, 10);
        webRss.setTextVisible(false);
        addButton(webRss);

        readStatus = new TextImageButton(activity);
        readStatus.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
        readStatus.setText(R.string.action_mark_unread);
        readStatus.setImageDrawable(leaveIcon);
        readStatus.setOnClickListener(this);
        readStatus.setTextVisible(false);
        readStatus.setPadding(10, 10, 10, 10);
        addButton(readStatus);

        starStatus = new TextImageButton(activity);
        starStatus.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
        starStatus.setText(R.string.star_post);
        starStatus.setImageDrawable(starEmptyIcon);
        starStatus.setOnClickListener(this);
        starStatus.setTextVisible(false);
        starStatus.setPadding(10, 10, 10, 10);
        addButton(starStatus);

        backBtn = new TextImageButton(activity);
        backBtn.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
        backBtn.setText(R.string.browser_back);
        backBtn.setTextVisible(false);
        backBtn.setImageDrawable(backIcon);
        backBtn.setOnClickListener(this);
        backBtn.setPadding(10, 10, 10, 10);
        addButton(backBtn);
        // Hidden after adding, so they keep their place in the order but take no width until
        // onPageChanged shows them.
        backBtn.setVisibility(View.GONE);

        forwardBtn = new TextImageButton(activity);
        forwardBtn.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
        forwardBtn.setText(R.string.browser_forward);
        forwardBtn.setTextVisible(false);
        forwardBtn.setImageDrawable(forwardIcon);
        forwardBtn.setOnClickListener(this);
        forwardBtn.setPadding(10, 10, 10, 10);
        addButton(forwardBtn);
        forwardBtn.setVisibility(View.GONE);
    }

    @Override
    protected void addButton(View view) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size);
        lp.weight = 1;
        addView(view, lp);
    }

    /* 
     * Start browser listener stuff
     */

    private Article post;
    /**
     * The last url and post reported to onPageChanged, kept so the other callbacks can repeat that
     * call.
     */
    private String url;

    @Override
    public void onPostChanged(Article post, PostBrowser postBrowser) {
    }

    @Override
    public void onTapLeft() {
    }

    @Override
    public void onTapRight() {
    }

    private String postToString(Article post) {
        // Used only in log lines; a null post prints as "null".
        return post != null ? post.id + "#" + post.title : "null";
    }

    @Override
    public void onPageChanged(String url, Article post, PostBrowser browser) {
        if (Logs.enabled)
            Logs.d("BottomMenu", "onPageChanged " + url + " " + postToString(post));
        if (post != null && url != null) {
            if (url.startsWith("file://article") || url.equals(post.link)) {
                if (Logs.enabled)
                    Logs.d("BottomMenu", "article is visible. setting buttons. post#" + post.id);
                // article is visible
                webRss.setVisibility(View.VISIBLE);
                starStatus.setVisibility(View.VISIBLE);
                readStatus.setVisibility(View.VISIBLE);
                toListBtn.setVisibility(View.GONE);

                backBtn.setVisibility(View.GONE);
                forwardBtn.setVisibility(View.GONE);

                // While the browser shows the RSS text, the button offers the web view with the
                // globe icon; otherwise it offers RSS with the RSS icon.
                final boolean rss = browser.isRss();
                webRss.setText(rss ? R.string.web_rss_web : R.string.web_rss_rss);
                webRss.setImageDrawable(rss ? globeIcon : rssIcon);
                // A read post shows leaveIcon and an unread one shows leaveCheckedIcon.
                final boolean starred = StatusCache.getStatus(post, PostStatus.STARRED);
                starStatus.setImageDrawable(starred ? starIcon : starEmptyIcon);
                final boolean read = StatusCache.getStatus(post, PostStatus.READ);
                readStatus.setImageDrawable(read ? leaveIcon : leaveCheckedIcon);
            } else {
                if (Logs.enabled)
                    Logs.d("BottomMenu", "webpage is visible. setting buttons. post#" + post.id);
                // web-page is visible
                webRss.setVisibility(View.GONE);
                starStatus.setVisibility(View.GONE);
                readStatus.setVisibility(View.GONE);
                toListBtn.setVisibility(View.VISIBLE);

                backBtn.setVisibility(View.VISIBLE);
                forwardBtn.setVisibility(View.VISIBLE);
                // Back and forward follow the browser's history, so each is disabled when there is
                // nothing in its direction.
                backBtn.setEnabled(browser.canGoBack());
                forwardBtn.setEnabled(browser.canGoForward());
            }
        }
        this.post = post;
        this.url = url;
    }

    @Override
    public void onPostStatusChanged(long postId, PostStatus statusType, boolean value, PostBrowser browser) {
        // Repeats onPageChanged with the stored url and post, so the star and read icons take the
        // new status from StatusCache; the callback's own arguments are not used.
        onPageChanged(url, post, browser);
    }

    @Override
    public void onPageLoaded(String url, PostBrowser browser) {
        // Passes the stored url rather than the loaded one, so the mode stays as onPageChanged
        // last decided it.
        onPageChanged(this.url, post, browser);
    }

    // end browser listener stuff


    @Override
    public void onClick(View v) {
        // Each action except the list button ends by hiding the menu.
        if (v == backBtn) {
            try {
                // If the fragment has no browser, the NullPointerException is caught and the menu
                // is still hidden.
                PostBrowser pb = fragment.getBrowser();
                pb.goBack();
            } catch (NullPointerException ignored) {
                // ignore.
            }
            activity.hideMenu();
        } else if (v == forwardBtn) {
            try {
                PostBrowser pb = fragment.getBrowser();
                pb.goForward();
            } catch (NullPointerException ignored) {
                // ignore.
            }
            activity.hideMenu();
        } else if (v == toListBtn) {
            activity.finish();
        } else if (v == readStatus) {
            fragment.changeStatus(PostStatus.READ);
            activity.hideMenu();
        } else if (v == webRss) {
            fragment.loadWebRss();
            activity.hideMenu();
        } else if (v == starStatus) {
            fragment.changeStatus(PostStatus.STARRED);
            activity.hideMenu();
        } else if (v == share) {
            fragment.sendLink();
            activity.hideMenu();
        }
    }

}
