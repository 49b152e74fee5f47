/*
 * Action a swipe can trigger, with its icon, its label and a check that decides whether it may
 * run.
 */
package ru.melvono.common.swipe;

public interface SwipeAction {

	void execute();

	int getIconResource();

	int getLabelResource();

    boolean canExecute();
}
