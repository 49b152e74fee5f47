/*
 * Swipe action that calls fragment.read() and may then navigate according to the afterMark
 * setting; its label and icon follow the current read status.
 */
package ru.valrazo.ui.post.actions;

import ru.melvono.common.styles.StyleHelper;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.model.MarkReadTask;
import ru.valrazo.ui.post.PostFragment;

/**
 *
 * Mark read
 *
 */

public class ReadStatusAction extends AbstractPostAction
{

	public ReadStatusAction(final PostFragment fragment)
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
		// The read status is captured before read() runs. Navigation happens only when that
		// earlier status was read: NEXT goes to the next post, TO_LIST goes back, and NONE or any
		// other value stays put.
		final boolean isRead = fragment.getStatus(PostStatus.READ);
		fragment.read();
		if (ValraZo.getSettings().afterMark != MarkReadTask.NONE && isRead)
		{
			if (ValraZo.getSettings().afterMark == MarkReadTask.NEXT)
			{
				fragment.next();
			}
			else if (ValraZo.getSettings().afterMark == MarkReadTask.TO_LIST)
			{
				fragment.back();
			}
		}
	}

	@Override
	public int getLabelResource()
	{
		return fragment.getStatus(PostStatus.READ) ? R.string.action_mark_unread : R.string.action_mark_read;
	}

	@Override
	public int getIconResource()
	{
		return fragment.getStatus(PostStatus.READ) ? StyleHelper.getResourceId(R.attr.ic_menu_back_checked, 0) :
                StyleHelper.getResourceId(R.attr.ic_menu_back, 0);
	}
}
