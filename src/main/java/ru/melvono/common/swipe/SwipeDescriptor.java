/*
 * Describes the actions for four swipe directions, edge flags, read and move modes, and the arrow
 * resource and text color used by labels.
 */
package ru.melvono.common.swipe;

public interface SwipeDescriptor {

	SwipeAction getUpAction();

	SwipeAction getDownAction();

	SwipeAction getLeftAction();

	SwipeAction getRightAction();

	boolean isLeft();

	boolean isRight();

    boolean isTop();

    boolean isBottom();

    void enterReadMode();

	void enterMoveMode();

	int getDownArrowResource();

	int getTextColor();

}
