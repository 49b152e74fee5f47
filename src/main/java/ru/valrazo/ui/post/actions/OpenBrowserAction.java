/*
 * Swipe action that is always available and asks the fragment to show the current post in a
 * browser, with a fixed label and globe icon.
 */
package ru.valrazo.ui.post.actions;

import ru.valrazo.R;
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
		return R.string.action_open_browser;
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.ic_globe;
	}
}
