/*
 * Serves as the root layout of one post page and meets the view-flow widget interfaces by
 * forwarding every call to the PostBrowser given through setBrowser. setBrowser must run before
 * any forwarded call, because the field starts null. BrowserContainer makes that call right after
 * inflating.
 */
package ru.valrazo.ui.post;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.seldalin.viewflow.SavingStateWidget;
import ru.seldalin.viewflow.ScrollableWidget;
import ru.seldalin.viewflow.ViewFlowWidget;

public class BrowserRelativeLayout extends RelativeLayout implements SavingStateWidget, ScrollableWidget, ViewFlowWidget {

    private PostBrowser browser;

    public BrowserRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the target of every forwarded call; calling it again redirects them.
     */
    public void setBrowser(PostBrowser browser) {
        this.browser = browser;
    }

    /**
     * The edge checks are answered by the browser, so the view flow sees the page's state rather
     * than this layout's.
     */
    @Override
    public boolean isLeft() {
        return browser.isLeft();
    }

    @Override
    public boolean isRight() {
        return browser.isRight();
    }

    @Override
    public void saveFlowState(Bundle bundle) {
        browser.saveFlowState(bundle);
    }

    @Override
    public void restoreFlowState(Bundle bundle) {
        browser.restoreFlowState(bundle);
    }

    /**
     * Lifecycle, recycling and visibility calls likewise pass straight through to the browser.
     */
    @Override
    public void onDestroy() {
        browser.onDestroy();
    }

    @Override
    public void onRecycle() {
        browser.onRecycle();
    }

    @Override
    public int getRecycleCount() {
        return browser.getRecycleCount();
    }

    @Override
    public void setVisible(boolean b) {
        browser.setVisible(b);
    }

    @Override
    public boolean isVisible() {
        return browser.isVisible();
    }

}
