/*
 * Swipe action that is always available and calls fragment.star(); its label and icon are chosen
 * from the post's current starred status.
 */
package ru.valrazo.ui.post.actions;

import ru.melvono.common.styles.StyleHelper;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.R;
import ru.valrazo.ui.post.PostFragment;

/**
 *
 * Mark starred/unstarred
 *
 */

public class StarAction extends AbstractPostAction
{

	public StarAction(final PostFragment fragment)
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
		fragment.star();
	}

	@Override
	public int getLabelResource()
	{
		// A starred post offers the unstar label, and an unstarred one offers the star label.
		return fragment.getStatus(PostStatus.STARRED) ? R.string.unstar_post : R.string.star_post;
	}

	@Override
	public int getIconResource()
	{
		return fragment.getStatus(PostStatus.STARRED) ? StyleHelper.getResourceId(R.attr.ic_menu_star_empty, 0) :
                StyleHelper.getResourceId(R.attr.ic_menu_star, 0);
	}
}
