/*
 * Swipe action that is always available and asks the fragment to share a link to the current post,
 * using the share label and the themed share icon.
 */
package ru.valrazo.ui.post.actions;

import ru.melvono.common.styles.StyleHelper;
import ru.valrazo.R;
import ru.valrazo.ui.post.PostFragment;

/**
 *
 * Action for sending link to the post
 *
 */

public class SendLinkAction extends AbstractPostAction
{

	public SendLinkAction(final PostFragment fragment)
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
		fragment.sendLink();
	}

	@Override
	public int getLabelResource()
	{
		return R.string.share;
	}

	@Override
	public int getIconResource()
	{
		return StyleHelper.getResourceId(R.attr.ic_menu_share, 0);
	}
}
