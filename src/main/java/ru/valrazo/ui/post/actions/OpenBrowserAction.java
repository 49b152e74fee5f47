package ru.valrazo.ui.post.actions;

import ru.valrazo.ui.post.PostFragment;

/**
 *
 * Open the post in the browser
 *
 */

public class OpenBrowserAction extends AbstractPostAction
{

	public OpenBrowserAction(final PostFragment fragment)
	{
		super(fragment);
	}

	@Override
	public boolean canExecute()
	{
		// Always offered, as opening the browser depends on no post state.
		return true;
	}

	@Override
	public void execute()
	{
		fragment.showBrowser();
	}

	@Override
	public int getLabelResource()
	{
		return 2131427499;
	}

	@Override
	public int getIconResource()
	{
		return 2130837662;
	}
}
