package ru.melvono.common.swipelist;

import android.graphics.drawable.Drawable;

public interface SwipeListHandler {

    Drawable getSwipeRightDrawable();

    Drawable getSwipeLeftDrawable();

    /**
     * position and id come from the down point, so they name the row where the swipe began.
     */
    void onSwipe(int position, long id, Swipe swipe);
}
