package ru.melvono.common.swipelist;

/**
 * Horizontal swipe direction; RIGHT means the finger moved toward larger x.
 */
public enum Swipe {
    LEFT,
    RIGHT
}
