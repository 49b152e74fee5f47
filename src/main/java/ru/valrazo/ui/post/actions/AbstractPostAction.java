package ru.valrazo.ui.post.actions;

import ru.melvono.common.swipe.SwipeAction;
import ru.valrazo.ui.post.PostFragment;

/**
 *
 * Abstract post action
 *
 */

public abstract class AbstractPostAction implements SwipeAction
{

	/**
	 * The fragment each action reads state from and delegates to, set once on construction.
	 */
	protected final PostFragment fragment;

	/**
	 * Constructor
	 * 
	 * @param fragment
	 *            post fragment the action works on
	 */
	protected AbstractPostAction(final PostFragment fragment)
	{
		super();
		this.fragment = fragment;
	}
}
