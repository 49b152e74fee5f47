/*
 * Maps swipe gestures on the post screen to actions on a PostFragment. It also tells the swipe
 * view when the current page sits at an edge. The four directional actions are read from settings
 * once, at construction, and only when swiping is enabled. When scrollEnabled is set, the
 * horizontal results are overridden so a sideways swipe can return to the list instead of
 * switching posts. The edge checks combine the ViewFlow position with the current browser's scroll
 * position and report no edge while the flow is scrolling.
 */
package ru.valrazo.ui.post;

import ru.melvono.common.styles.StyleHelper;
import ru.melvono.common.swipe.SwipeAction;
import ru.melvono.common.swipe.SwipeDescriptor;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.ui.post.actions.GoBackAction;
import ru.valrazo.ui.post.actions.LoadNextAction;
import ru.valrazo.ui.post.actions.LoadPrevAction;
import ru.valrazo.ui.post.actions.OpenBrowserAction;
import ru.valrazo.ui.post.actions.ReadStatusAction;
import ru.valrazo.ui.post.actions.SendLinkAction;
import ru.valrazo.ui.post.actions.StarAction;

public final class PostSwipeDescriptor implements SwipeDescriptor {

    private final PostFragment fragment;

    private final SwipeAction swipeUpAction;
    private final SwipeAction swipeDownAction;
    private final SwipeAction swipeLeftAction;
    private final SwipeAction swipeRightAction;
    private final SwipeAction backAction;

    public PostSwipeDescriptor(PostFragment fragment) {
        this.fragment = fragment;
        // With swiping disabled, all four directional actions stay null. backAction is still
        // created, because the left and right getters can return it either way.
        if (ValraZo.getSettings().swipeEnabled) {
            swipeUpAction = getAction(ValraZo.getSettings().swipeUpAction, fragment);
            swipeDownAction = getAction(ValraZo.getSettings().swipeDownAction, fragment);
            swipeLeftAction = getAction(ValraZo.getSettings().swipeLeftAction, fragment);
            swipeRightAction = getAction(ValraZo.getSettings().swipeRightAction, fragment);
        } else {
            swipeUpAction = null;
            swipeDownAction = null;
            swipeLeftAction = null;
            swipeRightAction = null;
        }
        backAction = new GoBackAction(fragment);
    }

    static SwipeAction getAction(String action, PostFragment fragment) {
        // Maps a setting string to a new action bound to the fragment. An unknown or null string
        // yields null, meaning no action for that direction.
        return "prev".equals(action) ? new LoadPrevAction(fragment) :
                "next".equals(action) ? new LoadNextAction(fragment) :
                        "mark".equals(action) ? new ReadStatusAction(fragment) :
                                "star".equals(action) ? new StarAction(fragment) :
                                        "send_link".equals(action) ? new SendLinkAction(fragment) :
                                                "open_browser".equals(action) ? new OpenBrowserAction(fragment) :
                                                        "go_back".equals(action) ? new GoBackAction(fragment) :
                                                                null;
    }

    public SwipeAction getLeftAction() {
        // With scrollEnabled, the configured left action is never used: the result is backAction
        // when toListAfterRead is set, and null otherwise. Without scrollEnabled, the configured
        // action is returned.
        return ValraZo.getSettings().scrollEnabled ? ValraZo.getSettings().toListAfterRead ? backAction : null : swipeLeftAction;
    }

    public SwipeAction getRightAction()  {
        // With scrollEnabled and toListAfterRead both set, this returns backAction. Otherwise it
        // returns the configured right action, even when scrollEnabled is set.
        return ValraZo.getSettings().scrollEnabled && ValraZo.getSettings().toListAfterRead ? backAction : swipeRightAction;
    }

    public SwipeAction getUpAction() {
        return swipeUpAction;
    }

    public SwipeAction getDownAction() {
        return swipeDownAction;
    }

    public int getDownArrowResource() {
        return R.drawable.piece_up;
    }

    public boolean isBottom() {
        PostBrowser browser;
        // Assigning browser inside the expression reads getBrowser only once and skips it entirely
        // while the flow is scrolling.
        return !fragment.getViewFlow().isScrolling() && (browser = fragment.getBrowser()) != null && browser.isBottom();
    }

    public boolean isTop() {
        PostBrowser browser;
        return !fragment.getViewFlow().isScrolling() && (browser = fragment.getBrowser()) != null && browser.isTop();
    }

    public boolean isLeft() {
        PostBrowser browser;
        // With scrollEnabled, the left edge also requires the first post. For example, at position
        // 2 this is false even when the browser is scrolled fully left.
        return !fragment.getViewFlow().isScrolling() && (ValraZo.getSettings().scrollEnabled ?
                fragment.getViewFlow().getSelectedItemPosition() == 0 && ((browser = fragment.getBrowser()) != null && browser.isLeft())
                :
                ((browser = fragment.getBrowser()) != null && browser.isLeft()));
    }

    public boolean isRight() {
        PostBrowser browser;
        // Mirrors isLeft, using the last position, getCount()-1.
        return !fragment.getViewFlow().isScrolling() && (ValraZo.getSettings().scrollEnabled ?
                fragment.getViewFlow().getSelectedItemPosition() == fragment.getViewFlow().getCount()-1 && ((browser = fragment.getBrowser()) != null && browser.isRight())
                :
                ((browser = fragment.getBrowser()) != null && browser.isRight()));
    }

    public int getTextColor() {
        // Falls back to 0 when the theme defines no action color.
        return StyleHelper.getColor(R.attr.post_action_color, 0);
    }

    public void enterReadMode() {
    }

    public void enterMoveMode() {
    }
}
