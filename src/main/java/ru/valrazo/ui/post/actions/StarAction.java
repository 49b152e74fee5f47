package ru.valrazo.ui.post.actions;

import ru.melvono.common.styles.StyleHelper;
import ru.qualatix.greader.model.PostStatus;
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
		// Label and icon follow the starred flag, read afresh on each call.
		return fragment.getStatus(PostStatus.STARRED) ? 2131427645 : 2131427480;
	}

	@Override
	public int getIconResource()
	{
		return fragment.getStatus(PostStatus.STARRED) ? StyleHelper.getResourceId(2130772105, 0) :
                StyleHelper.getResourceId(2130772104, 0);
	}
}
