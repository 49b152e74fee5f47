/*
 * Swipe action that moves the fragment to the previous post. On the first post it is available
 * only when toListAfterRead is on, and it then shows the to-list label and icon.
 */
package ru.valrazo.ui.post.actions;

import ru.melvono.common.styles.StyleHelper;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.ui.post.PostFragment;

/**
 *
 * Swipe action for showing prev post
 *
 */

public class LoadPrevAction extends AbstractPostAction
{

	public LoadPrevAction(final PostFragment fragment)
	{
		super(fragment);
	}

	@Override
	public boolean canExecute()
	{
		// Example: on the first post with the setting off, this gives false and the swipe is
		// unavailable.
		return ValraZo.getSettings().toListAfterRead || !fragment.isFirst();
	}

	@Override
	public void execute()
	{
		fragment.prev();
	}

	@Override
	public int getLabelResource()
	{
		return fragment.isFirst() && ValraZo.getSettings().toListAfterRead ?
                R.string.action_to_list : R.string.action_prev;
	}

	@Override
	public int getIconResource()
	{
		return fragment.isFirst() && ValraZo.getSettings().toListAfterRead ?
                StyleHelper.getResourceId(R.attr.ic_menu_to_list, 0) : R.drawable.ic_prev;
	}
}
