/*
 * Builds a menu strip with one PluginButton for each enabled plugin and keeps those buttons in a
 * list. The menu forwards post changes and unregistration to every button in that list. Its themed
 * background passes through processDrawable, so repeating bitmaps tile vertically as well.
 */
package ru.valrazo.ui.post;

import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.melvono.common.styles.StyleHelper;
import ru.valrazo.R;
import ru.valrazo.model.Article;
import ru.valrazo.plugins.Plugin;
import ru.valrazo.plugins.Plugins;

/**
 * 
 * Top menu with plugin buttons
 * 
 */

public final class TopMenu extends NewMenu
{

	private final List<PluginButton> buttons = new ArrayList<PluginButton>();

	private Article post;

	public TopMenu(final PostActivity context, final PostFragment fragment)
	{
		super(context);

		final Resources res = context.getResources();

		setBackgroundDrawable(processDrawable(res.getDrawable(StyleHelper.getResourceId(R.attr.topMenuBackground, 0))));

		// one button per enabled plugin
		for (Plugin plugin : Plugins.plugins)
		{
			if (plugin.enabled)
			{
				PluginButton btn = new PluginButton(context, fragment, plugin, true);
				btn.setPadding(5, 5, 5, 5);
				btn.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
				addButton(btn);
			}
		}
	}

	/**
	 * Makes repeating bitmaps repeat in both directions, descending into layer drawables.
	 */
	public static Drawable processDrawable(Drawable background)
	{
		// Walks layers recursively and changes bitmaps in place, then returns the argument itself;
		// null or any other drawable type comes back unchanged.
		if (background instanceof LayerDrawable)
		{
			LayerDrawable layerDrawable = (LayerDrawable) background;

			for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++)
			{
				Drawable layer = layerDrawable.getDrawable(i);

				processDrawable(layer);
			}

		}
		else if (background instanceof BitmapDrawable)
		{

			BitmapDrawable bitmapDrawable = (BitmapDrawable) background;

			// Only bitmaps already repeating horizontally are touched, and their vertical mode is
			// then forced too; for example, REPEAT/CLAMP becomes REPEAT/REPEAT.
			if (bitmapDrawable.getTileModeX() == Shader.TileMode.REPEAT)
			{
				bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}

		return background;
	}

	@Override
	protected void addButton(final View v)
	{
		// Every added view must be a PluginButton; anything else makes the cast throw before the
		// view reaches the menu.
		buttons.add((PluginButton) v);
		super.addButton(v);
	}

	public void onPostChanged(Article article)
	{
		// A null article, or one equal to the current post, is not forwarded, but post is still
		// overwritten. After a null, the next non-null article is always forwarded.
		if (article != null && !article.equals(post))
		{
			for (PluginButton btn : buttons)
			{
				btn.onPostChanged(article);
			}
		}

		post = article;
	}

	public void unregister()
	{
		// An exception from any button ends the loop and is discarded, so buttons after it are not
		// unregistered.
		try
		{
			for (PluginButton btn : buttons)
			{
				btn.unregister();
			}
		}
		catch (Exception ignored)
		{
		}
	}
}
