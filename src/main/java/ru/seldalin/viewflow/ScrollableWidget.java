/*
 * Two boolean queries, isLeft and isRight, that a widget implements.
 */
package ru.seldalin.viewflow;

public interface ScrollableWidget {
    boolean isLeft();

    boolean isRight();
}
