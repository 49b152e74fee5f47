/*
 * Swipe action that moves the fragment to the next post. On the last post it is available only
 * when toListAfterRead is on, and it then shows the to-list label and icon.
 */
package ru.valrazo.ui.post.actions;

import ru.melvono.common.styles.StyleHelper;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.ui.post.PostFragment;

/**
 *
 * Swipe action for showing next post
 *
 */

public class LoadNextAction extends AbstractPostAction
{

	public LoadNextAction(final PostFragment fragment)
	{
		super(fragment);
	}

	@Override
	public boolean canExecute()
	{
		// Example: on the last post with the setting off, this gives false and the swipe is
		// unavailable.
		return ValraZo.getSettings().toListAfterRead || !fragment.isLast();
	}

	@Override
	public void execute()
	{
		fragment.next();
	}

	@Override
	public int getLabelResource()
	{
		return fragment.isLast() && ValraZo.getSettings().toListAfterRead ?
                R.string.action_to_list : R.string.action_next;
	}

	@Override
	public int getIconResource()
	{
		return fragment.isLast() && ValraZo.getSettings().toListAfterRead ?
                StyleHelper.getResourceId(R.attr.ic_menu_to_list, 0) : R.drawable.ic_next;
	}
}
