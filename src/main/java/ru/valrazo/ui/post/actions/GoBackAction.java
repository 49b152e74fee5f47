/*
 * Swipe action that is always available and returns the fragment to the post list, using the
 * to-list label and the themed to-list icon.
 */
package ru.valrazo.ui.post.actions;

import ru.melvono.common.styles.StyleHelper;
import ru.valrazo.R;
import ru.valrazo.ui.post.PostFragment;

/**
 *
 * Go to the posts list action
 *
 */

public class GoBackAction extends AbstractPostAction
{

	public GoBackAction(final PostFragment fragment)
	{
		super(fragment);
	}

	@Override
	public boolean canExecute()
	{
		return true;
	}

	@Override
	public void execute()
	{
		fragment.back();
	}

	@Override
	public int getLabelResource()
	{
		return R.string.action_to_list;
	}

	@Override
	public int getIconResource()
	{
		return StyleHelper.getResourceId(R.attr.ic_menu_to_list, 0);
	}
}
