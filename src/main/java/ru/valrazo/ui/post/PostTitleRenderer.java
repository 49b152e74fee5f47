/*
 * Builds the header shown above a post browser and keeps it current: feed name, title, date,
 * position counter and cache-status icons, plus back, forward and plugin buttons on tablet
 * layouts. The constructor inflates the layout and tints the status icons. It applies font sizes
 * and browser options from the app settings, then registers the renderer as a browser listener.
 * Page, load and status callbacks all call bindTitle. bindTitle reads the browser's current URL
 * and post and switches between an article mode and a web-page mode. Clicks on header widgets are
 * turned into browser actions.
 */
package ru.valrazo.ui.post;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.melvono.common.DateTools;
import ru.melvono.common.UiTools;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.styles.StyleHelper;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.Article;
import ru.valrazo.model.EnclosureType;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.plugins.Plugin;
import ru.valrazo.plugins.Plugins;

public final class PostTitleRenderer implements View.OnClickListener, PostBrowser.PostBrowserListener {
	/**
	 * Inflated root of the header; it is package-private so code in this package can attach it to
	 * a screen.
	 */
	final View v;
	private final TextView feedName, postName, time, pageCounter, play;
	private final View imgPanel;
	/**
	 * For audio and video, the plain view carries the "exists" tint, the D view the downloaded
	 * tint and the E view the error tint; for images and download, the plain view is the
	 * downloaded tint and the E view the error tint.
	 */
	private final ImageView download, downloadE, images, imagesE, audio, video, audioD, videoD, audioE, videoE;
	private final TextImageButton webRss;
	private final TextImageButton backBtn;
	private final TextImageButton forwardBtn;
	private final PostBrowser browser;
	private final List<PluginButton> pluginButtons;
	/**
	 * Post and URL from the last bindTitle call; comparing against them lets article fields be
	 * skipped when nothing changed.
	 */
	private Article post;
	private String latestUrl;

	public PostTitleRenderer(Context ctx, PostBrowser browser) {
		this.browser = browser;
		int errorColor = ctx.getResources().getColor(R.color.bad_load);
		int downloadedColor = ctx.getResources().getColor(R.color.ok_load);
		int existsColor = ctx.getResources().getColor(R.color.waiting_load);

		// Each icon is masked once per status color here, so bindTitle only toggles visibility and
		// never swaps drawables.
		Drawable imagesOk = StyleHelper.maskImage0(ctx, downloadedColor, R.drawable.ic_paneli_kartinka);
		Drawable imagesF = StyleHelper.maskImage0(ctx, errorColor, R.drawable.ic_paneli_kartinka);

		Drawable videoOk = StyleHelper.maskImage0(ctx, downloadedColor, R.drawable.ic_paneli_video);
		Drawable videoF = StyleHelper.maskImage0(ctx, errorColor, R.drawable.ic_paneli_video);
		Drawable videoNo = StyleHelper.maskImage0(ctx, existsColor, R.drawable.ic_paneli_video);

		Drawable audioOk = StyleHelper.maskImage0(ctx, downloadedColor, R.drawable.ic_paneli_vol);
		Drawable audioF = StyleHelper.maskImage0(ctx, errorColor, R.drawable.ic_paneli_vol);
		Drawable audioNo = StyleHelper.maskImage0(ctx, existsColor, R.drawable.ic_paneli_vol);

		Drawable downloadOk = StyleHelper.maskImage0(ctx, downloadedColor, R.drawable.ic_paneli_pis);
		Drawable downloadF = StyleHelper.maskImage0(ctx, errorColor, R.drawable.ic_paneli_pis);

		// Either setting picks the tablet layout, and the same flag decides below whether back,
		// forward and plugin buttons exist at all.
		boolean tablet = ValraZo.getSettings().tabletSize || ValraZo.getSettings().tablet;
		v = View.inflate(ctx, tablet ? R.layout.post_title_tablet : R.layout.post_title, null);
		feedName = (TextView) v.findViewById(R.id.feedName);
		postName = (TextView) v.findViewById(R.id.postName);
		time = (TextView) v.findViewById(R.id.time);
		pageCounter = (TextView) v.findViewById(R.id.pagecounter);
		play = (TextView) v.findViewById(R.id.play);
		imgPanel = v.findViewById(R.id.img_panel);

		download = (ImageView) v.findViewById(R.id.download);
		downloadE = (ImageView) v.findViewById(R.id.download_error);
		images = (ImageView) v.findViewById(R.id.images);
		imagesE = (ImageView) v.findViewById(R.id.images_error);
		audio = (ImageView) v.findViewById(R.id.audio);
		video = (ImageView) v.findViewById(R.id.video);
		audioD = (ImageView) v.findViewById(R.id.audio_download);
		videoD = (ImageView) v.findViewById(R.id.video_download);
		audioE = (ImageView) v.findViewById(R.id.audio_download_error);
		videoE = (ImageView) v.findViewById(R.id.video_download_error);

		audioD.setImageDrawable(audioOk);
		audioE.setImageDrawable(audioF);
		audio.setImageDrawable(audioNo);

		videoD.setImageDrawable(videoOk);
		videoE.setImageDrawable(videoF);
		video.setImageDrawable(videoNo);

		imagesE.setImageDrawable(imagesF);
		images.setImageDrawable(imagesOk);

		download.setImageDrawable(downloadOk);
		downloadE.setImageDrawable(downloadF);

		play.setOnClickListener(this);
		postName.setOnClickListener(this);
		// Returning false leaves the long press unconsumed.
		postName.setOnLongClickListener(
				new android.view.View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				});

		// Not every layout has this button, so each use of webRss checks it for null.
		webRss = (TextImageButton) v.findViewById(R.id.webRss);
		if (webRss != null) {
			webRss.setTextColor(StyleHelper.getColor(R.attr.postTitleButtonTextColor, Color.WHITE));
			webRss.setOnClickListener(this);
		}
		// Sizes are in dp relative to the fontSize setting; with fontSize 14, feed name, time and
		// counter get 13, play gets 12 and the title gets 15.
		feedName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().fontSize - 1);
		time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().fontSize - 1);
		pageCounter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().fontSize - 1);
		play.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().fontSize - 2);
		postName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().fontSize + 1);

		//init browser
		browser.setOpenInBrowser(ValraZo.getSettings().openLinksInBrowser);
		browser.setVolumeScroll(ValraZo.getSettings().volumeScroll);
		browser.setVolumeScrollValue(ValraZo.getSettings().volumeScrollValue);
		browser.setZoom(ValraZo.getSettings().enablePinchToZoom, ValraZo.getSettings().showZoomButtons);
		browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		browser.setPluginState(ValraZo.getSettings().pluginState);
		// The WebView default font uses the same fontSize setting, so header and page text scale
		// together.
		browser.getSettings().setDefaultFontSize(ValraZo.getSettings().fontSize);
		browser.getSettings().setJavaScriptEnabled(true);

		if (tablet) {
			LinearLayout buttons = ((LinearLayout) v.findViewById(R.id.buttons));

			backBtn = new TextImageButton(ctx);
			backBtn.setImageResource(R.drawable.ic_dochernee);
			backBtn.setTextVisible(false);
			backBtn.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
			backBtn.setOnClickListener(this);
			// Back goes to index 0 and forward to index 1, each 48dp wide and as tall as the row.
			buttons.addView(backBtn, 0, new LinearLayout.LayoutParams((int) UiTools.dpToPix(48, ctx), LinearLayout.LayoutParams.MATCH_PARENT));

			forwardBtn = new TextImageButton(ctx);
			forwardBtn.setImageResource(R.drawable.ic_paneli_tuda);
			forwardBtn.setTextVisible(false);
			forwardBtn.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
			forwardBtn.setOnClickListener(this);
			buttons.addView(forwardBtn, 1, new LinearLayout.LayoutParams((int) UiTools.dpToPix(48, ctx), LinearLayout.LayoutParams.MATCH_PARENT));

			// Plugin buttons are inserted from index 0 again, so they end up ahead of back and
			// forward; with two enabled plugins the row reads plugin1, plugin2, back, forward,
			// then the layout's own children.
			pluginButtons = new ArrayList<PluginButton>();
			int i = 0;
			int px4dp = (int) UiTools.dpToPix(4, ctx);
			for (Plugin plugin : Plugins.plugins) {
				if (plugin.enabled) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Weight 1 makes enabled plugin buttons share the row's spare width equally.
					lp.weight = 1;
					PluginButton btn = new PluginButton(ctx, browser.getFragment(), plugin, false);
					btn.setTextColor(StyleHelper.getColor(R.attr.postTitleButtonTextColor, Color.WHITE));
					btn.setBackgroundResource(StyleHelper.getResourceId(R.attr.legacySelectableItemBackground, 0));
					// The bottom padding is 1.75 times the 4dp side padding, so 7dp against 4dp.
					btn.setPadding(px4dp, px4dp, px4dp, (int) (px4dp*1.75));
					buttons.addView(btn, i++, lp);
					pluginButtons.add(btn);
				}
			}
		} else {
			// The fields are final, so the phone path must assign null; bindTitle and
			// updatePlugins test these nulls to skip tablet-only work.
			backBtn = null;
			forwardBtn = null;
			pluginButtons = null;
		}
		// Registration comes last because the callbacks call bindTitle, which reads every field
		// assigned above.
		browser.addListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compares by identity; a null field never equals the clicked view, so buttons missing
		// from this layout simply never match.
		if (v == backBtn) {
			browser.goBack();
		} else if (v == webRss) {
			browser.loadWebRss();
		} else if (v == forwardBtn) {
			browser.goForward();
		} else if (v == play) {
			browser.playPodcast();
		} else if (v == postName) {
			browser.openLink();
		}
	}

	/**
	 * Does nothing until the browser has both a URL and a post.
	 */
	void bindTitle() {
		String url = browser.getUrl();
		Article post = browser.getPost();
		if (post == null || url == null) {
			return;
		}

		// URLs under this prefix are treated as the rendered article; any other URL is handled as
		// an ordinary web page.
		if (url.startsWith("file://article")) {
			if (Logs.enabled) {
				Logs.d("PostTitleRenderer", "bindTitle() title=" + post.title + "; url=" + url
						+ "; last==url=" + url.equals(latestUrl));
			}

			if (webRss != null) {
				webRss.setVisibility(View.VISIBLE);
				// Icon and label flip with browser.isRss(), and they are refreshed on every call,
				// even when the article fields below are skipped.
				webRss.setImageResource(!browser.isRss() ? R.drawable.ic_a_plus : R.drawable.ic_paneli_eto);
				webRss.setText(!browser.isRss() ? R.string.webRssLoad : R.string.show);
			}

			// Article fields are rebuilt only when the URL differs from the last bound one or the
			// post is not equal to the last bound post.
			if (!url.equals(latestUrl) || !post.equals(this.post)) {
				if (post.enclosureType != EnclosureType.NONE) {
					play.setText(post.enclosureType == EnclosureType.VIDEO ? R.string.playVideo : R.string.playSound);
					play.setVisibility(View.VISIBLE);
				} else {
					play.setVisibility(View.GONE);
				}

				// Bold feed title, followed by ", author" only when an author is set; feed X with
				// author Y gives "<b>X</b>, Y".
				feedName.setText(Html.fromHtml("<b>" + post.feedTitle + (post.author != null ? "</b>, " + post.author : "</b>")));
				// getPos is zero-based; position 0 of 12 posts shows "1/12".
				pageCounter.setText((browser.getPos() + 1) + "/" + browser.getTotal());
				postName.setText(post.title);
				String date = DateTools.fullFormatDate(post.published, v.getContext(), R.string.full_date_format);
				time.setText(date);

				// NONE hides both icons, ERROR or RELOAD shows only the error icon, and any other
				// status shows only the OK icon; content status uses the same mapping below.
				if (post.imagesCached == LoadStatus.NONE) {
					images.setVisibility(View.GONE);
					imagesE.setVisibility(View.GONE);
				} else if (post.imagesCached == LoadStatus.ERROR || post.imagesCached == LoadStatus.RELOAD) {
					images.setVisibility(View.GONE);
					imagesE.setVisibility(View.VISIBLE);
				} else {
					images.setVisibility(View.VISIBLE);
					imagesE.setVisibility(View.GONE);
				}

				if (post.contentCached == LoadStatus.NONE) {
					download.setVisibility(View.GONE);
					downloadE.setVisibility(View.GONE);
				} else if (post.contentCached == LoadStatus.ERROR || post.contentCached == LoadStatus.RELOAD) {
					download.setVisibility(View.GONE);
					downloadE.setVisibility(View.VISIBLE);
				} else {
					download.setVisibility(View.VISIBLE);
					downloadE.setVisibility(View.GONE);
				}

				// For an enclosure, exactly one of the six icons stays visible: OK shows the
				// downloaded icon, NONE shows the plain icon, and any other status shows the error
				// icon.
				if (post.enclosureType == EnclosureType.NONE) {
					audio.setVisibility(View.GONE);
					video.setVisibility(View.GONE);
					audioD.setVisibility(View.GONE);
					videoD.setVisibility(View.GONE);
					audioE.setVisibility(View.GONE);
					videoE.setVisibility(View.GONE);
				} else if (post.enclosureType == EnclosureType.VIDEO) {
					if (post.podcastCached == LoadStatus.OK) {
						audioD.setVisibility(View.GONE);
						videoD.setVisibility(View.VISIBLE);
						audio.setVisibility(View.GONE);
						video.setVisibility(View.GONE);
						audioE.setVisibility(View.GONE);
						videoE.setVisibility(View.GONE);
					} else if (post.podcastCached == LoadStatus.NONE) {
						audioD.setVisibility(View.GONE);
						videoD.setVisibility(View.GONE);
						audio.setVisibility(View.GONE);
						video.setVisibility(View.VISIBLE);
						audioE.setVisibility(View.GONE);
						videoE.setVisibility(View.GONE);
					} else{
						audioD.setVisibility(View.GONE);
						videoD.setVisibility(View.GONE);
						audio.setVisibility(View.GONE);
						video.setVisibility(View.GONE);
						audioE.setVisibility(View.GONE);
						videoE.setVisibility(View.VISIBLE);
					}
				} else{
					if (post.podcastCached == LoadStatus.OK) {
						audioD.setVisibility(View.VISIBLE);
						videoD.setVisibility(View.GONE);
						audio.setVisibility(View.GONE);
						video.setVisibility(View.GONE);
						audioE.setVisibility(View.GONE);
						videoE.setVisibility(View.GONE);
					} else if (post.podcastCached == LoadStatus.NONE) {
						audioD.setVisibility(View.GONE);
						videoD.setVisibility(View.GONE);
						audio.setVisibility(View.VISIBLE);
						video.setVisibility(View.GONE);
						audioE.setVisibility(View.GONE);
						videoE.setVisibility(View.GONE);
					} else{
						audioD.setVisibility(View.GONE);
						videoD.setVisibility(View.GONE);
						audio.setVisibility(View.GONE);
						video.setVisibility(View.GONE);
						audioE.setVisibility(View.VISIBLE);
						videoE.setVisibility(View.GONE);
					}
				}

				// Brings back the views that web-page mode hides.
				feedName.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				imgPanel.setVisibility(View.VISIBLE);
				pageCounter.setVisibility(View.VISIBLE);

				// backBtn and forwardBtn are created together, so checking one covers both.
				if (backBtn != null) {
					backBtn.setVisibility(View.GONE);
					forwardBtn.setVisibility(View.GONE);
				}
			}
		} else {
			// In web-page mode the title is the page title, and the feed name becomes INVISIBLE so
			// its space stays while the other views collapse.
			postName.setText(browser.getTitle());
			feedName.setVisibility(View.INVISIBLE);
			time.setVisibility(View.GONE);
			pageCounter.setVisibility(View.GONE);
			imgPanel.setVisibility(View.GONE);
			if (backBtn != null) {
				backBtn.setVisibility(View.VISIBLE);
				forwardBtn.setVisibility(View.VISIBLE);
				// Enabled states follow the browser history each time a page is bound.
				backBtn.setEnabled(browser.canGoBack());
				forwardBtn.setEnabled(browser.canGoForward());
			}
			if (webRss != null) {
				webRss.setVisibility(View.GONE);
			}
		}

		if (Logs.enabled) {
			Logs.d("InternalBrowser", "bindTitle() for " + this + ": " + url);
		}
		// Recorded in both modes, so returning from a web page to the article sees a different URL
		// and rebuilds the article fields.
		latestUrl = url;
		this.post = post;
	}

	/**
	 * Does nothing on phone layouts, where pluginButtons is null.
	 */
	public void updatePlugins(Article post) {
		if (pluginButtons != null) {
			for (PluginButton button : pluginButtons)
				button.onPostChanged(post);
		}
	}

	@Override
	public void onPostChanged(Article post, PostBrowser browser) {
		// A post change only updates plugins; the header itself is refreshed by the page, load and
		// status callbacks.
		updatePlugins(post);
	}

	@Override
	public void onPageChanged(String url, Article post, PostBrowser browser) {
		bindTitle();
	}

	@Override
	public void onPostStatusChanged(long postId, PostStatus status, boolean value, PostBrowser browser) {
		bindTitle();
	}

	@Override
	public void onPageLoaded(String url, PostBrowser browser) {
		bindTitle();
	}

	@Override
	public void onTapLeft() {
		// not used
	}

	@Override
	public void onTapRight() {
		// not used
	}
}
