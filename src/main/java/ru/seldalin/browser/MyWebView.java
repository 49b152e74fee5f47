/*
 * A WebView that keeps optional top and bottom bar views pinned over the page, turns short taps
 * near the edges into page actions, pages by volume keys, and offers long-press menus for images,
 * links and the whole page. Every load goes through loadUrl, which records the URL, calls the
 * onUrlLoad hook and, on API 14/15 with a non-white background, shows a covering layer that is
 * hidden once progress passes 0.1 and the view is visible. A script bridge named "helper" is
 * registered before loadDataWithBaseURL and removed before ordinary URLs. Page scripts report
 * touches through it, which posts checkTap to run the edge hooks. Scroll position is saved with
 * the content width and rescaled after the next page finishes.
 */
package ru.seldalin.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import ru.melvono.common.UiTools;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.styles.StyleHelper;
import ru.seldalin.progress.ProgressDialog;
import ru.seldalin.viewflow.SavingStateWidget;
import ru.seldalin.viewflow.ScrollableWidget;
import ru.seldalin.viewflow.ViewFlowWidget;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;

public class MyWebView extends WebView implements MenuItem.OnMenuItemClickListener,
		View.OnCreateContextMenuListener, SavingStateWidget,
		ScrollableWidget, ViewFlowWidget {
	public static final int REQUEST_CODE_PICK_DIRECTORY = 3;
	/**
	 * Item ids for all three menu groups (image, link, whole page "DOC") are handled by one switch
	 * in onMenuItemClick, so they must stay distinct from each other.
	 */
	public static final int ID_SAVEIMAGE = 1;
	public static final int ID_OPEN_WEBVIEW = 2;
	public static final int ID_OPEN_EXTERNAL = 3;
	public static final int ID_SHOWIMAGE = 4;
	public static final int ID_COPY = 5;
	public static final int ID_SHARE = 6;
	public static final int ID_SELECT_TEXT = 7;
	public static final int ID_OPEN_EXTERNAL_DOC = 8;
	public static final int ID_COPY_DOC = 9;
	public static final int ID_SHARE_DOC = 10;
	public static final int ID_OPEN_WEBVIEW_DOC = 11;
	public static final int ID_SHOWTITLE = 12;
	public static final String TAG = "WebView";
	/**
	 * URLs with this prefix are never recorded as the current URL and never show the covering
	 * layer.
	 */
	public static final String JAVASCRIPT = "javascript";
	/**
	 * Delays destroy() until the platform zoom controls would have timed out, plus 500 ms.
	 */
	private static final long ZOOM_CONTROLS_TIMEOUT = ViewConfiguration
			.getZoomControlsTimeout() + 500;
	/**
	 * Width of the edge bands for tap zones is px70dp; px20dp is the overlap kept when paging by a
	 * screen.
	 */
	private int px20dp;
	private int px70dp;
	/**
	 * Last loaded URL that is neither script nor inline HTML; getUrl returns this instead of
	 * asking the WebView.
	 */
	private String url;
	/**
	 * Set on every pointer down, cleared by movement, a long hold, a link hit or after one
	 * dispatch; onEvent and checkTap act only while it is true.
	 */
	private boolean tapped = true;
	private long tapTime;
	private float lastX = 0;
	private float lastY = 0;
	private View bottomBar;
	private View topBar;
	private boolean openInBrowser = false;
	private boolean multiTouchZoom;
	private boolean buttonsZoom;
	/**
	 * Hit test taken when the context menu was built; every image and link action reads its extra.
	 */
	private HitTestResult lastSelect;
	/**
	 * Full-size layer in the cache background colour, created only on API 14/15 when that colour
	 * is not white; stays null otherwise, so all uses check for null.
	 */
	private LinearLayout workaround;
	/**
	 * True while a hide of the layer is already posted, so hideWorkaroundTimeout posts at most
	 * one.
	 */
	private boolean hidingWorkaround = false;

	/**
	 * Runs on the UI thread after page script reports a plain touch end, and decides whether the
	 * finished touch was an edge tap.
	 */
	private final Runnable checkTap = new Runnable() {
		@Override
		public void run() {
			HitTestResult res = getHitTestResult();
			if (res != null && tapped) {
				int t = res.getType();
				// This one image URI, and any link hit, cancels the tap so the page's own handling
				// wins.
				if (t == HitTestResult.IMAGE_TYPE
						&& "content://ru.valrazo.beta.prefix.res/drawable/youtube".equals(res
								.getExtra())) {
					Logs.d(TAG, "tapped = false image");
					tapped = false;
				} else if (t == HitTestResult.ANCHOR_TYPE
						|| t == HitTestResult.SRC_ANCHOR_TYPE
						|| t == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					Logs.d(TAG, "tapped = false anchor");
					tapped = false;
				}
			}
			// Zones are tested left, right, top, bottom; a tap in the top-left corner goes to
			// onTapLeft when tapToChange is on, otherwise to onTapTop if tapToScroll is on.
			if (tapped) {
				if (left && ValraZo.getSettings().tapToChange) {
					onTapLeft();
				} else if (right && ValraZo.getSettings().tapToChange) {
					onTapRight();
				} else if (top && ValraZo.getSettings().tapToScroll) {
					onTapTop();
				} else if (bottom && ValraZo.getSettings().tapToScroll) {
					onTapBottom();
				}
				// Clearing here makes a touchend and a mouseup from the same touch dispatch only
				// once.
				tapped = false;
			}
		}
	};
	/**
	 * Edge flags computed on ACTION_UP and read later by checkTap.
	 */
	private boolean left;
	private boolean right;
	private boolean top;
	private boolean bottom;
	/**
	 * Load progress from 0 to 1; the layer may only be hidden above 0.1.
	 */
	private double progress;
	private boolean volumeScroll;
	/**
	 * Step for volume and tap paging: 0 means height minus 20dp, -1 means a full height, anything
	 * else is pixels. The sentinel is replaced by the computed value on first use and not
	 * recomputed after that.
	 */
	private int volumeScrollValue;
	/**
	 * Content width and scrollY from restoreFlowState, consumed once by the restore runnable.
	 */
	private Integer restoredWidth;
	private Integer restoredScrollY;
	/**
	 * One-shot receiver for getHtmlContent, cleared after delivery.
	 */
	private HtmlListener htmlListener;
	/**
	 * Scale at construction, reapplied in onDestroy so a recycled view starts unscaled.
	 */
	private float defaultScale;
	private boolean visible;
	private final Runnable hideWorkaround = new Runnable() {
		@Override
		public void run() {
			if (Logs.enabled)
				Logs.d(TAG, "hideWorkaround() for " + this + "; title="
						+ getTitle());
			workaround.setVisibility(INVISIBLE);
			hidingWorkaround = false;
		}
	};
	/**
	 * Bottom padding in CSS pixels written to the page body; onPageFinished resets it and scrollBy
	 * grows it.
	 */
	private int paddingBottom = 0;
	/**
	 * Makes the first hide after creation or recycling use the long 800 ms delay.
	 */
	private boolean firstWorkaround = true;

	public MyWebView(Context context) {
		super(context);
		init();
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all constructors; the layer is added before the colour and the bridge are set, and
	 * the scale is read last.
	 */
	private void init() {
		Context context = getContext();
		px20dp = (int) UiTools.dpToPix(20, context);
		px70dp = (int) UiTools.dpToPix(70, context);
		int color = StyleHelper.getColor(R.attr.cacheBackgroundColor, Color.WHITE);
		// Only API 14 and 15 get the covering layer, and only for a non-white theme colour.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (color != Color.WHITE) {
				workaround = new LinearLayout(context);
				workaround.setBackgroundColor(color);
				addView(workaround, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
			}
		}
		setBackgroundColor(color);
		getSettings().setAllowFileAccess(true);
		// Context menus are registered only when the context is an Activity.
		if (context instanceof Activity) {
			((Activity) context).registerForContextMenu(this);
			this.setOnCreateContextMenuListener(this);
		}
		addJavascriptInterface(new Helper(), "helper");
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
		defaultScale = getScaleX();
	}

	/**
	 * loadUrl sets 0.1, which is not above the threshold, so a hide starts only once the chrome
	 * client reports real progress, e.g. 35 becomes 0.35.
	 */
	protected void setProgress(double p) {
		this.progress = p;
		if (p > 0.1) {
			hideWorkaroundTimeout(true);
		}
	}

	protected Activity getActivity() {
		return (Activity) getContext();
	}

	protected String getString(int s) {
		return getContext().getString(s);
	}

	public View getTopBar() {
		return topBar;
	}

	public View getBottomBar() {
		return bottomBar;
	}

	/**
	 * Replacing a bar removes the old view first; the new one sits at 0,0 and drawChild keeps it
	 * aligned with the horizontal scroll.
	 */
	public void setTopBar(View topBar) {
		if (this.topBar != topBar) {
			if (this.topBar != null) {
				removeView(this.topBar);
			}
			this.topBar = topBar;
			if (topBar != null) {
				this.addView(topBar,
						new AbsoluteLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT, 0, 0));
			}
		}
	}

	/**
	 * Initial y is height minus bar height, which is 0 before layout; drawChild repositions the
	 * bar on each draw anyway.
	 */
	public void setEmbeddedBottomBar(View bottomBar) {
		if (this.bottomBar != bottomBar) {
			if (this.bottomBar != null) {
				removeView(this.bottomBar);
			}
			this.bottomBar = bottomBar;
			if (bottomBar != null) {
				this.addView(bottomBar,
						new AbsoluteLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT, 0, getHeight()
										- bottomBar.getHeight()));
			}
		}
	}

	public void setOpenInBrowser(boolean openInBrowser) {
		this.openInBrowser = openInBrowser;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Pins the bottom bar to the larger of scaled content height, view height and view bottom
		// under the scroll. For example, content 1000 at scale 1.5 gives 1500, height 800 with
		// scrollY 900 gives 1700, so a 100 px bar is placed at 1600.
		if (child == bottomBar) {
			bottomBar.offsetLeftAndRight(getScrollX() - bottomBar.getLeft());
			int h = Math.max((int) (getContentHeight() * getScale()),
					getHeight());
			h = Math.max(h, getHeight() + getScrollY());
			bottomBar.offsetTopAndBottom(h - bottomBar.getHeight()
					- bottomBar.getTop());
		} else if (child == topBar) {
			// The top bar only follows horizontal scroll, so it scrolls away vertically with the
			// page.
			topBar.offsetLeftAndRight(getScrollX() - topBar.getLeft());
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * With height 800 and 20dp equal to 40 px, a 0 step becomes 760.
	 */
	private void scrollDown() {
		if (volumeScrollValue == 0) {
			volumeScrollValue = getHeight() - px20dp;
		} else if (volumeScrollValue == -1) {
			volumeScrollValue = getHeight();
		}
		scrollBy(0, volumeScrollValue);
	}

	private void scrollUp() {
		if (volumeScrollValue == 0) {
			volumeScrollValue = getHeight() - px20dp;
		} else if (volumeScrollValue == -1) {
			volumeScrollValue = getHeight();
		}
		// Clamped to the current scrollY so the view never goes above 0; at scrollY 300 with a 760
		// step it moves only 300.
		scrollBy(0, -Math.min(volumeScrollValue, getScrollY()));
	}

	public void setVolumeScrollValue(int volumeScrollValue) {
		this.volumeScrollValue = volumeScrollValue;
	}

	public void setVolumeScroll(boolean volumeScroll) {
		this.volumeScroll = volumeScroll;
	}

	@Override
	public void scrollBy(int x, int y) {
		if (Logs.enabled) Logs.d(TAG, "scrollBy(" + x + "," + y + "); height="
				+ getHeight() + "; scale=" + getScale());
		// diff is how far the viewport bottom would pass the scaled content. With scrollY 1000, y
		// 760, height 800 and content 2000 at scale 1 it is 560, so the body padding grows by 560
		// CSS px and the page becomes long enough.
		float diff = getScrollY() + y + getHeight() - getContentHeight()
				* getScale();
		if (diff > 0) {
			paddingBottom += (int) (diff / getScale());
			loadUrl("javascript: document.body.style.paddingBottom='"
					+ paddingBottom + "px'");
		}
		super.scrollBy(x, y);
	}

	@Override
	public String getUrl() {
		return url;
	}

	public void saveUrl(String url) {
		if (checkUrl(url))
			this.url = url;
	}

	/**
	 * True only for non-null URLs that are neither script nor inline HTML.
	 */
	private boolean checkUrl(String url) {
		return url != null && !url.startsWith(JAVASCRIPT)
				&& !url.startsWith("data:text/html");
	}

	/**
	 * Order matters: record the URL, ask the hook, drop the bridge for real pages, load, mark
	 * progress 0.1, then show the layer again.
	 */
	@Override
	public void loadUrl(String url) {
		if (Logs.enabled) Logs.d(TAG, "loadUrl() " + url);
		saveUrl(url);
		if (onUrlLoad(url)) {
			// A page not built here gets no helper; loadDataWithBaseURL gives it back
			if (checkUrl(url))
				removeJavascriptInterface("helper");
			super.loadUrl(url);
			setProgress(0.1);
		}
		// Each non-script load shows the layer again and cancels any pending hide, so a hide from
		// the previous page cannot uncover the new one early.
		if (workaround != null && url != null && !url.startsWith(JAVASCRIPT)) {
			workaround.setVisibility(VISIBLE);
			ValraZo.handler.removeCallbacks(hideWorkaround);
			hidingWorkaround = false;
		}
	}

	/**
	 * Hides only when the layer exists, progress is past 0.1, the view is visible, no hide is
	 * pending and the layer is still shown.
	 */
	public void hideWorkaroundTimeout(boolean longTime) {
		if (workaround != null && progress > 0.1 && visible && !hidingWorkaround
				&& workaround.getVisibility() != INVISIBLE) {
			if (Logs.enabled) Logs
					.d(TAG, "hideWorkaroundTimeout(" + longTime + ") " + this
							+ "; title=" + getTitle());
			hidingWorkaround = true;
			// Uses 800 ms when asked for a long wait or on the first hide, otherwise 200 ms.
			ValraZo.handler.postDelayed(hideWorkaround,
					longTime || firstWorkaround ? 800 : 200);
			firstWorkaround = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Returning false skips the real load, but the URL is still recorded and the layer still
	 * shown.
	 */
	protected boolean onUrlLoad(String url) {
		return true;
	}

	/**
	 * The bridge is registered again before loading, because loadUrl removes it for real pages.
	 */
	public void loadDataWithBaseURL(final String url, final String data,
			final String historyUrl) {
		// Loading must happen on the UI thread
		if (Thread.currentThread() != ValraZo.uiThread) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						addJavascriptInterface(new Helper(), "helper");
						MyWebView.this.loadDataWithBaseURL(url, data,
								"text/html", "UTF-8", historyUrl);
					} catch (Exception e) {
						Logs.d(TAG, "Error opening url", e);
					}
				}
			});
		} else {
			addJavascriptInterface(new Helper(), "helper");
			loadDataWithBaseURL(url, data, "text/html", "UTF-8", historyUrl);
		}
	}

	private class WebViewClient extends android.webkit.WebViewClient {
		public static final String ANDROID_MARKET_URL = "market.android.com/details";
		public static final String ANDROID_MARKET2_URL = "play.google.com/store";
		public static final String YOUTUBE1_URL = "youtube.com/watch";
		public static final String YOUTUBE2_URL = "youtu.be/";

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Logs.d(TAG, "onLoadResource() " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Logs.d(TAG, "onReceivedError() code=" + errorCode + "; desc="
					+ description + "; url=" + failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logs.d(TAG, "shouldOverrideUrlLoading() " + url);
			boolean overridden;
			if (url != null && url.startsWith("http")) {
				if (openInBrowser || url.contains(ANDROID_MARKET_URL)
						|| url.contains(ANDROID_MARKET2_URL)
						|| url.contains(YOUTUBE1_URL)
						|| url.contains(YOUTUBE2_URL)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(browserIntent);
				} else {
					loadUrl(url);
				}
				overridden = true;
			} else {
				overridden = false;
			}
			return overridden;
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			super.onPageFinished(view, url);
			if (Logs.enabled) Logs.d("InternalBrowser", "onPageFinished " + url);
			if (topBar != null) {
				view.loadUrl("javascript: if(!topProcessed) document.body.style.paddingTop='"
						+ (int) (topBar.getHeight() / view.getScale() + 20) + "px'");
			}
			if (bottomBar != null) {
				view.loadUrl("javascript: if(!bottomProcessed) document.body.style.paddingBottom='"
						+ (int) (bottomBar.getHeight() / view.getScale() + 20) + "px'");
				// Resets the Java-side padding to the same value, so later growth in scrollBy
				// starts from it.
				paddingBottom = (int) (bottomBar.getHeight() / view.getScale() + 20);
			}
			// The scroll restore is scheduled before progress reaches 1, so it is queued before
			// the layer hide.
			doRestoreScroll();
			MyWebView.this.onPageFinished(url);
			setProgress(1);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (Logs.enabled) Logs.d("InternalBrowser", "onPageStarted " + url);
			if (!url.equals(MyWebView.this.url)) {
				saveUrl(url);
				onUrlLoad(url);
			}
		}
	}

	private class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Maps the 0 to 100 scale to 0 to 1, so 35 becomes 0.35.
			setProgress(newProgress / 100.0);
		}
	}

	/**
	 * Methods exposed to page script as "helper"; they run on a WebView thread, not the UI thread,
	 * so UI work is posted to a handler.
	 */
	private class Helper {
		@android.webkit.JavascriptInterface
		public int getTopBarHeight() {
			return topBar != null ? (int) (topBar.getHeight() / getScale() + 20) : 0;
		}

		@android.webkit.JavascriptInterface
		public int getBottomBarHeight() {
			return bottomBar != null ? (int) (bottomBar.getHeight()
					/ getScale() + 20) : 0;
		}

		@android.webkit.JavascriptInterface
		public void playVideo(String videoId) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.youtube.com/watch?v=" + videoId));
			getContext().startActivity(i);
		}

		@android.webkit.JavascriptInterface
		public void setHtml(String html) {
			if (htmlListener != null) {
				htmlListener.onReady(html);
				htmlListener = null;
			}
		}

		@android.webkit.JavascriptInterface
		public boolean onEvent(String evName, boolean link) {
			boolean result;
			if (!link && "touchend".equals(evName) && tapped) {
				getHandler().post(checkTap);
				result = false;
			} else if (!link && "mouseup".equals(evName) && tapped) {
				getHandler().post(checkTap);
				result = false;
			} else {
				result = true;
			}
			return result;
		}

		@android.webkit.JavascriptInterface
		public void log(String s) {
			Logs.d(TAG, s);
		}

		@android.webkit.JavascriptInterface
		public void showTitle(String title) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle(R.string.title);
			alert.setMessage(title);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
						}
					});
			ValraZo.handler.post(new Runnable() {
				@Override
				public void run() {
					alert.show();
				}
			});
		}
	}

	public void onPageFinished(String url) {
	}

	/**
	 * A second call replaces the pending listener; the result arrives only if the helper bridge is
	 * registered on the current page.
	 */
	public void getHtmlContent(HtmlListener listener) {
		this.htmlListener = listener;
		loadUrl("javascript: helper.setHtml(document.body.innerHTML)");
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		hideWorkaroundTimeout(false);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Default top and bottom taps page by volumeScrollValue; left and right do nothing unless
	 * overridden.
	 */
	protected void onTapTop() {
		scrollUp();
	}

	protected void onTapBottom() {
		scrollDown();
	}

	protected void onTapLeft() {
	}

	protected void onTapRight() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean touch;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
			case MotionEvent.ACTION_POINTER_3_DOWN:
				Logs.d(TAG, "tapped = true");
				tapped = true;
				tapTime = System.currentTimeMillis();
				lastX = ev.getX();
				lastY = ev.getY();
				if (multiTouchZoom && !buttonsZoom) {
					// Zoom is only enabled while more than one finger is down
					if (ev.getPointerCount() > 1) {
						getSettings().setBuiltInZoomControls(true);
						getSettings().setSupportZoom(true);
					} else {
						getSettings().setBuiltInZoomControls(false);
						getSettings().setSupportZoom(false);
					}
				}
				touch = false;
				break;
			// super handles the up first. Within 250 ms the edge bands are computed: with width
			// 1080 and 70dp equal to 210 px, x below 210 is left and x above 870 is right.
			case MotionEvent.ACTION_UP:
				touch = super.onTouchEvent(ev);
				if (tapped && System.currentTimeMillis() - tapTime < 250) {
					left = ev.getX() < px70dp;
					right = ev.getX() > getWidth() - px70dp;
					top = ev.getY() < px70dp;
					bottom = ev.getY() > getHeight() - px70dp;
				} else {
					Logs.d(TAG, "tapped = false timeout");
					tapped = false;
				}
				// Returns early so super does not see the up event twice.
				return touch;
			case MotionEvent.ACTION_MOVE:
				// Movement over 30 px on either axis cancels the tap; this case falls through to
				// default.
				if (tapped
						&& (Math.abs(ev.getX() - lastX) > 30 || Math.abs(ev
								.getY()
								- lastY) > 30)) {
					Logs.d(TAG, "tapped = false moved");
					tapped = false;
				}
			default:
				touch = false;
		}
		// Button-only zoom with several pointers consumes the event without super. Down and move
		// events reach super through the last operand, because touch is false for them.
		return !multiTouchZoom && buttonsZoom && ev.getPointerCount() > 1
				|| touch || super.onTouchEvent(ev);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added only to an empty menu, so a second callback for the same long press adds
		// nothing.
		if (menu.size() == 0) {
			lastSelect = getHitTestResult();
			// Images and links get their own menus, anything else the general one
			if (lastSelect != null
					&& lastSelect.getType() != HitTestResult.UNKNOWN_TYPE) {
				// Images that are also links get the image menu.
				if (lastSelect.getType() == HitTestResult.IMAGE_TYPE
						|| lastSelect.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					menu.setHeaderTitle(lastSelect.getExtra());
					MenuItem menuItem1 = menu.add(0, ID_SAVEIMAGE, 0,
							getContext().getString(R.string.saveImage));
					MenuItem menuItem2 = menu.add(0, ID_SHOWTITLE, 1,
							getContext().getString(R.string.showTitle));
					menuItem1.setOnMenuItemClickListener(this);
					menuItem2.setOnMenuItemClickListener(this);
				} else if (lastSelect.getType() == HitTestResult.ANCHOR_TYPE
						|| lastSelect.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
					menu.setHeaderTitle(R.string.link);
					MenuItem menuItem1 = menu.add(0, ID_OPEN_WEBVIEW, 0,
							getString(R.string.openWebView));
					MenuItem menuItem2 = menu.add(0, ID_OPEN_EXTERNAL, 1,
							getString(R.string.openExternal));
					MenuItem menuItem3 = menu.add(0, ID_COPY, 2,
							getString(R.string.copy));
					MenuItem menuItem4 = menu.add(0, ID_SHARE, 3,
							getString(R.string.share));
					menuItem1.setOnMenuItemClickListener(this);
					menuItem2.setOnMenuItemClickListener(this);
					menuItem3.setOnMenuItemClickListener(this);
					menuItem4.setOnMenuItemClickListener(this);
				}
			} else {
				onGeneralCreateContextMenu(menu);
			}
		}
	}

	public void onGeneralCreateContextMenu(ContextMenu menu) {
		menu.setHeaderTitle(getTitle());
		// Text selection is offered only below API 16.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			MenuItem menuItem0 = menu.add(0, ID_SELECT_TEXT, 0,
					getString(R.string.textSelection));
			menuItem0.setOnMenuItemClickListener(this);
		}
		MenuItem menuItem1 = menu.add(0, ID_OPEN_WEBVIEW_DOC, 1,
				getString(R.string.link) + ": " + getString(R.string.openWebView));
		MenuItem menuItem2 = menu.add(0, ID_OPEN_EXTERNAL_DOC, 2,
				getString(R.string.link) + ": " + getString(R.string.openExternal));
		MenuItem menuItem3 = menu.add(0, ID_COPY_DOC, 3,
				getString(R.string.copy));
		MenuItem menuItem4 = menu.add(0, ID_SHARE_DOC, 4,
				getString(R.string.share));
		menuItem1.setOnMenuItemClickListener(this);
		menuItem2.setOnMenuItemClickListener(this);
		menuItem3.setOnMenuItemClickListener(this);
		menuItem4.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case ID_SAVEIMAGE:
				pickDirectory();
				handled = true;
				break;
			case ID_OPEN_WEBVIEW:
				loadUrl(lastSelect.getExtra());
				handled = true;
				break;
			case ID_OPEN_EXTERNAL:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(lastSelect.getExtra()));
				getContext().startActivity(browserIntent);
				handled = true;
				break;
			case ID_SHOWIMAGE:
				handled = true;
				break;
			case ID_COPY: {
				ClipboardManager clipboardManager = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setText(lastSelect.getExtra());
				handled = true;
				break;
			}
			case ID_SHARE: {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, lastSelect.getExtra());
				getContext().startActivity(
						Intent.createChooser(shareIntent, getContext()
								.getString(R.string.share)));
				handled = true;
				break;
			}
			case ID_SELECT_TEXT:
				startTextSelection();
				handled = true;
				break;
			case ID_OPEN_EXTERNAL_DOC:
				openLinkBrowser();
				handled = true;
				break;
			case ID_COPY_DOC:
				copyLink();
				handled = true;
				break;
			case ID_SHARE_DOC:
				sendLink();
				handled = true;
				break;
			case ID_OPEN_WEBVIEW_DOC:
				openLinkInternal();
				handled = true;
				break;
			case ID_SHOWTITLE:
				loadUrl("javascript:showTitle()");
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	/**
	 * Suggests the saved "image_folder" preference or a "download" folder under external storage.
	 * OK saves the edited path and then downloads into it.
	 */
	private void pickDirectory() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.downloadFile);
		alert.setMessage(R.string.downloadFolderSet);
		String folder;
		folder = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("image_folder", null);
		if (folder == null) {
			folder = new File(Environment.getExternalStorageDirectory(),
					"download").getAbsolutePath();
		}
		final EditText input = new EditText(getContext());
		input.setPadding(10, 10, 10, 10);
		input.setText(folder);
		RelativeLayout rl = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.rightMargin = 10;
		p.leftMargin = 10;
		rl.addView(input, p);
		alert.setView(rl);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String download = input.getText().toString();
						String imgUrl = lastSelect.getExtra();
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getContext());
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("image_folder", download);
						edit.commit();
						downloadFile(imgUrl, download);
					}
				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Downloads lastSelect's image into the path of the returned URI.
		if (requestCode == REQUEST_CODE_PICK_DIRECTORY
				&& resultCode == Activity.RESULT_OK) {
			String imgUrl = lastSelect.getExtra();
			downloadFile(imgUrl, data.getData().getPath());
		}
	}

	/**
	 * The file name comes from StorageTools; a malformed URL only shows a toast, and the transfer
	 * runs as a DownloadTask under a progress dialog.
	 */
	private void downloadFile(String imgUrl, String path) {
		try {
			URL url = new URL(imgUrl);
			String fileName = StorageTools.getFileName(url);
			File imageFile = new File(path, fileName);
			ProgressDialog.showProgressDialog(getActivity(), new DownloadTask(url, imageFile));
		} catch (MalformedURLException e) {
			Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@SuppressWarnings("deprecation")
	public void sendLink() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The template decides whether the title goes into the text, into the subject, or is left
		// out.
		switch (ValraZo.getSettings().shareLinkTemplate) {
			case TEXT_LINK:
				shareIntent.putExtra(Intent.EXTRA_TEXT, getTitle() + ' '
						+ getLink());
				break;
			case SUBJECT_LINK:
				shareIntent.putExtra(Intent.EXTRA_TEXT, getLink());
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
				break;
			case LINK_ONLY:
				shareIntent.putExtra(Intent.EXTRA_TEXT, getLink());
				break;
		}
		getContext().startActivity(
				Intent.createChooser(shareIntent, getContext().getString(
						R.string.share)));
	}

	public void openLinkBrowser() {
		String link = getLink();
		if (link != null) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(link));
			getContext().startActivity(browserIntent);
		}
	}

	public void copyLink() {
		ClipboardManager clipboardManager = (ClipboardManager) getActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(getLink());
	}

	public void openLinkInternal() {
		loadUrl(getLink());
	}

	/**
	 * Hook for the page link; by default it is the tracked URL.
	 */
	protected String getLink() {
		return getUrl();
	}

	/**
	 * Tries selectText by reflection, then emulateShiftHeld below API 16, and finally a synthetic
	 * shift-down key event with a toast.
	 */
	public void startTextSelection() {
		try {
			WebView.class.getMethod("selectText").invoke(this);
		} catch (Exception exception) {
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					WebView.class.getMethod("emulateShiftHeld").invoke(this);
				} else {
					KeyEvent shiftPressEvent = new KeyEvent(0, 0,
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT,
							0, 0);
					shiftPressEvent.dispatch(this);
					Toast.makeText(getContext(),
							R.string.textSelection,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				KeyEvent shiftPressEvent = new KeyEvent(0, 0,
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
				shiftPressEvent.dispatch(this);
				Toast.makeText(getContext(),
						R.string.textSelection, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Buttons only: built-in controls and zoom support are both on. Multi-touch only: support on,
	 * controls off, and onTouchEvent toggles both per gesture.
	 */
	public void setZoom(boolean multiTouchZoom, boolean buttonsZoom) {
		this.multiTouchZoom = multiTouchZoom;
		this.buttonsZoom = buttonsZoom;
		getSettings().setBuiltInZoomControls(buttonsZoom);
		getSettings().setSupportZoom(multiTouchZoom);
		if (buttonsZoom && !multiTouchZoom) {
			getSettings().setSupportZoom(true);
		}
	}

	public int myGetContentWidth() {
		try {
			// Any reflection failure is rethrown unchecked, so callers such as the edge checks and
			// saveFlowState fail with it.
			Method gcw = WebView.class.getMethod("getContentWidth");
			return ((Integer) gcw.invoke(this)).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isTop() {
		// Edge checks allow 2 px of rounding and report false while the selection dialog is up.
		return getScrollY() <= 0 && !isSelectingText();
	}

	@Override
	public boolean isLeft() {
		return getScrollX() <= 0 && !isSelectingText();
	}

	@Override
	public boolean isRight() {
		return getScrollX() + getWidth() >= myGetContentWidth() * getScale() - 2 && !isSelectingText();
	}

	public boolean isBottom() {
		return getScrollY() + getHeight() >= getContentHeight() * getScale()
				- 2 && !isSelectingText();
	}

	public boolean isAllTextVisible() {
		// Ignores the added bottom padding: content 2000, padding 60 and scale 1 count as fully
		// visible once scrollY plus height reaches 1939.
		return getScrollY() + getHeight() >= (getContentHeight() - paddingBottom)
				* getScale() - 1 && !isSelectingText();
	}

	@Override
	public void saveFlowState(Bundle saveTo) {
		// Stores the URL, scrollY and content width under fixed keys, then pauses the view.
		saveTo.putBoolean("saved", true);
		saveTo.putString("wvUrl", getUrl());
		saveTo.putInt("wvScrollY", getScrollY());
		saveTo.putInt("wvWidth", myGetContentWidth());
		onPause();
	}

	@Override
	public void restoreFlowState(Bundle restoreFrom) {
		// Needs the "saved" marker. The URL reloads only if the hook allows, and the scroll is
		// applied later by restore.
		if (restoreFrom != null && restoreFrom.containsKey("saved")) {
			if (loadUrlOnRestore()) {
				loadUrl(restoreFrom.getString("wvUrl"));
			}
			restoredWidth = restoreFrom.getInt("wvWidth");
			restoredScrollY = restoreFrom.getInt("wvScrollY");
		}
	}

	protected boolean loadUrlOnRestore() {
		return true;
	}

	public boolean isSelectingText() {
		boolean selecting = false;
		try {
			// From Honeycomb on this always reports false; before it, reflection is used and any
			// failure also gives false.
			if (UiTools.IS_HONEYCOMB) {
				selecting = false;
			} else {
				Method dsu = WebView.class.getMethod("selectDialogIsUp",
						(Class[]) null);
				Boolean dialogIsUp = (Boolean) dsu.invoke(this);
				selecting = dialogIsUp.booleanValue();
			}
		} catch (Exception exception) {
		}
		return selecting;
	}

	public void setPluginState(String state) {
		// The string must name a PluginState constant exactly, or valueOf throws.
		getSettings().setPluginState(WebSettings.PluginState.valueOf(state));
	}

	public void myOnResume() {
		// Calls onResume by reflection; a failure is only logged.
		try {
			Method or = WebView.class.getMethod("onResume",
					(Class[]) null);
			or.invoke(this, (Object[]) null);
		} catch (Exception e) {
			if (Logs.enabled) Logs.d(TAG, e.getMessage(), e);
		}
	}

	public void myOnPause() {
		try {
			Method or = WebView.class.getMethod("onPause",
					(Class[]) null);
			or.invoke(this, (Object[]) null);
		} catch (Exception e) {
			if (Logs.enabled) Logs.d(TAG, e.getMessage(), e);
		}
	}

	protected void doRestoreScroll() {
		try {
			// Waits 400 ms after the page finishes so the content width has settled before
			// rescaling.
			if (restoredScrollY != null) getHandler().postDelayed(restore, 400);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		// destroy() is deferred, and the scale and first-hide flag are reset so the view can be
		// recycled.
		try {
			ValraZo.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					destroy();
				}
			}, ZOOM_CONTROLS_TIMEOUT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setScaleX(defaultScale);
				setScaleY(defaultScale);
			}
			// reset for recycle
			firstWorkaround = true;
		} catch (Exception e) {
		}
	}

	private Runnable restore = new Runnable() {
		@Override
		public void run() {
			int htmlWidth = myGetContentWidth();
			if (restoredScrollY != null && htmlWidth != 0) {
				try {
					// Rescales by the width ratio: scrollY 3000 saved at width 1000 becomes 2400
					// at width 800. With width 0 nothing happens, and the saved value waits for
					// the next page finish.
					int newScrollY = restoredScrollY.intValue()
							* restoredWidth.intValue() / htmlWidth;
					scrollToJavascript(getScrollX(), newScrollY);
				} catch (Exception exception) {
				}
				restoredScrollY = null;
			}
		}
	};

	@Override
	public void onRecycle() {
		// A recycled view shows the covering layer again until the next hide.
		if (workaround != null) {
			workaround.setVisibility(VISIBLE);
		}
	}

	@Override
	public int getRecycleCount() {
		return 0;
	}

	public static interface HtmlListener {
		void onReady(String html);
	}

	public void scrollToJavascript(int x, int y) {
		// Scrolls both the view and the page window so they stay in step.
		scrollTo(x, y);
		loadUrl("javascript:window.scrollTo(" + x + "," + y + ")");
	}

	/**
	 * With volume scrolling, a key down pages unless already at the top or with all text shown;
	 * then it returns false so the activity can handle the key. Key ups are consumed.
	 */
	public boolean dispatchActivityKeyEvent(KeyEvent event) {
		boolean handled;
		if (volumeScroll) {
			int keyCode = event.getKeyCode();
			int action = event.getAction();
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (action == KeyEvent.ACTION_DOWN) {
						if (!isTop()) {
							scrollUp();
							handled = true;
						} else {
							handled = false;
						}
					} else if (action == KeyEvent.ACTION_UP && volumeScroll) {
						handled = true;
					} else {
						handled = super.dispatchKeyEvent(event);
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN) {
						if (!isAllTextVisible()) {
							scrollDown();
							handled = true;
						} else {
							handled = false;
						}
					} else if (action == KeyEvent.ACTION_UP && volumeScroll) {
						handled = true;
					} else {
						handled = super.dispatchKeyEvent(event);
					}
					break;
				default:
					handled = super.dispatchKeyEvent(event);
					break;
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
