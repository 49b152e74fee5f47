package ru.valrazo.ui.post.actions;

import ru.melvono.common.styles.StyleHelper;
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
		// On the last post the action stays enabled only when toListAfterRead is set.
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
		// At the end with toListAfterRead, label and icon match GoBackAction, as the swipe leads
		// back to the list.
		return fragment.isLast() && ValraZo.getSettings().toListAfterRead ?
                2131427503 : 2131427477;
	}

	@Override
	public int getIconResource()
	{
		return fragment.isLast() && ValraZo.getSettings().toListAfterRead ?
                StyleHelper.getResourceId(2130772106, 0) : 2130837661;
	}
}
