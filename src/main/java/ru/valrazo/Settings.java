/*
 * Holds the app's preferences in two forms. Construction reads display, reading and sync options
 * into final fields. It also seeds the tablet defaults on first run and, as side effects, sets the
 * global debug log flag and starts auto sync. A second set of values lives in static fields: init
 * loads them, and each setter updates memory and commits the preference synchronously. Every
 * setter except setTheme then broadcasts an intent so listeners re-read through the getters.
 * ValraZo.initSettings builds the snapshot and then calls init.
 */
package ru.valrazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ru.melvono.common.UiTools;
import ru.melvono.common.logs.Logs;
import ru.seldalin.browser.OnlineMode;
import ru.valrazo.model.FontFamily;
import ru.valrazo.model.MarkReadTask;
import ru.valrazo.model.ShareLinkTemplate;
import ru.valrazo.sync.newtasks.NewSyncTask;

public final class Settings {
	public final boolean askToMark;
	public final int padding;
	public final boolean tabletSize;
	public final boolean tablet;
	public final FontFamily fontFamily;
	public final int feedsFontSize;
	public final int postsFontSize;
	public final boolean fastScroll;
	public final int displayOrientation;
	public final int swipeSensitivity;
	public final boolean openWeb;
	public final boolean openCached;
	public final boolean optimizeForMobiles;
	public final boolean justify;
	public final boolean bold;
	public final boolean dontUseCache;
	public final boolean openLinksInBrowser;
	public final boolean volumeSwitch;
	public final boolean swipeEnabled;
	public final boolean scrollEnabled;
	public final boolean volumeScroll;
	public final int volumeScrollValue;
	public final boolean showZoomButtons;
	public final boolean enablePinchToZoom;
	public final int fontSize;
	public final boolean fullScreen;
	public final String pluginState;
	public final String swipeUpAction;
	public final String swipeDownAction;
	public final String swipeLeftAction;
	public final String swipeRightAction;
	public final boolean ignoreFontFamily;
	public final boolean ignoreFontSize;
	public final boolean ignoreColors;
	public final String notificationColor;
	public final boolean showNotification;
	public final boolean simpleNotification;
	public final MarkReadTask afterMark;
	public final boolean toListAfterRead;
	public final boolean postSummary;
	public final boolean postThumb;
	public final boolean https;
	public final String protocol;
	public final boolean gotoFeedsEmpty;
	public final boolean markAuto;
	public final boolean tapToChange;
	public final boolean tapToScroll;
	public final int lineHeight;
	public final boolean errorNotification;
	public final boolean fullSync;
	public final boolean boldUnread;
	public final int thumbSize;
	public final int summarySize;
	public final ShareLinkTemplate shareLinkTemplate;

	/**
	 * These are not part of the snapshot: init loads them and only the setters below change and
	 * persist them.
	 */
	private static int rotationLock;
	private static boolean screenOn;
	private static OnlineMode syncMode;
	private static Theme theme;
	private static boolean showAll;
	private static boolean newToOld;


	/**
	 * Numeric options are stored as strings and parsed here, so a non-numeric stored value throws
	 * from the constructor. The font family and share method instead fall back to defaults.
	 */
	Settings(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		askToMark = sp.getBoolean("ask_to_mark", true);
		String paddingValue = sp.getString("article_padding", "DEF");
		tabletSize = UiTools.isTablet(ctx);
		// "DEF" means 20 dp on tablet-sized screens and 0 otherwise; any other value is a dp
		// count, so "10" becomes dpToPix(10).
		if ("DEF".equals(paddingValue)) {
			padding = (int) UiTools.dpToPix(tabletSize ? 20 : 0, ctx);
		} else {
			padding = (int) UiTools.dpToPix(Integer.valueOf(paddingValue), ctx);
		}
		// Runs only while tablet_mode is unset: it seeds tablet_mode from the screen size. It
		// commits before the reads below so tablet and the swipe actions see the seeded values.
		if (!sp.contains("tablet_mode")) {
			Editor edit = sp.edit();
			edit.putBoolean("tablet_mode", tabletSize);
			if (tabletSize) {
				//disable vertical swipes on tablets
				edit.putString("swipe_up_action", "none");
				edit.putString("swipe_down_action", "none");
			}
			edit.commit();
		}
		tablet = sp.getBoolean("tablet_mode", false);
		FontFamily family;
		try {
			// An unknown or missing font name falls back to SERIF.
			family = FontFamily.valueOf(sp.getString("article_font", "SERIF"));
		} catch (Exception e) {
			family = FontFamily.SERIF;
		}
		fontFamily = family;
		feedsFontSize = Integer.valueOf(sp.getString("feeds_font_size", "18"));
		postsFontSize = Integer.valueOf(sp.getString("posts_font_size", "15"));
		fastScroll = sp.getBoolean("fast_scroll", false);
		displayOrientation = Integer.valueOf(sp.getString("display_orientation", "5"));
		swipeSensitivity = Integer.parseInt(sp.getString("swipe_sens", "105"));
		openWeb = sp.getBoolean("open_web", false);
		openCached = sp.getBoolean("open_cached", true);
		optimizeForMobiles = sp.getBoolean("better_mobile_view", true);
		justify = sp.getBoolean("justify_text", false);
		bold = sp.getBoolean("bold_text", false);
		dontUseCache = sp.getBoolean("dont_cache", false);
		openLinksInBrowser = sp.getBoolean("link_open_browser", false);
		volumeSwitch = sp.getBoolean("volume_change", true);
		swipeEnabled = sp.getBoolean("swipe_enabled", true);
		scrollEnabled = sp.getBoolean("scrolling_enabled", true);
		volumeScroll = sp.getBoolean("volume_scroll", false);
		volumeScrollValue = Integer.parseInt(sp.getString("scroll_value", "150"));
		showZoomButtons = sp.getBoolean("show_zoom_buttons", false);
		enablePinchToZoom = sp.getBoolean("pinch_to_zoom", true);
		fontSize = Integer.valueOf(sp.getString("post_font_size", "15"));
		fullScreen = sp.getBoolean("fullscreen", false);

		pluginState = sp.getString("plugin_state", "ON_DEMAND");

		swipeUpAction = sp.getString("swipe_up_action", "none");
		swipeDownAction = sp.getString("swipe_down_action", "mark");
		swipeLeftAction = sp.getString("swipe_left_action", "next");
		swipeRightAction = sp.getString("swipe_right_action", "prev");

		ignoreFontFamily = sp.getBoolean("ignore_font_family", true);
		// No separate preference exists for font size; it follows the font family option.
		ignoreFontSize = ignoreFontFamily;
		ignoreColors = sp.getBoolean("ignore_article_colors", true);
		notificationColor = sp.getString("notification_color", "DEFAULT");
		showNotification = sp.getBoolean("show_notification", true);
		simpleNotification = sp.getBoolean("simple_notification", false);
		// A stored name the enum lacks makes valueOf throw IllegalArgumentException.
		afterMark = MarkReadTask.valueOf(sp.getString("mark_read", "NONE"));
		toListAfterRead = sp.getBoolean("last_post", true);
		postSummary = sp.getBoolean("post_summary", true);
		postThumb = sp.getBoolean("post_thumb", true);
		https = sp.getBoolean("use_https", false);
		// Scheme prefix derived from use_https.
		protocol = https ? "https://" : "http://";
		gotoFeedsEmpty = sp.getBoolean("goto_feeds_empty", true);
		markAuto = sp.getBoolean("mark_auto", false);
		tapToChange = sp.getBoolean("tap_to_change", true);
		tapToScroll = sp.getBoolean("tap_to_scroll", true);
		lineHeight = Integer.parseInt(sp.getString("post_line_height", "125"));
		// Sets the global log switch as a side effect, each time settings are rebuilt.
		Logs.enabled = sp.getBoolean("debug_mode", false);
		errorNotification = sp.getBoolean("show_error_notification", false);

		int tempThumbSize = Integer.parseInt(sp.getString("thumb_size", "0"));
		fullSync = sp.getBoolean("full_sync", false);
		boldUnread = sp.getBoolean("bold_unread", false);
		final float minDimension = UiTools.getMinDimension(ctx);
		// A stored 0 means automatic: the size scales with the screen's smaller side at 100 per
		// 600 units, so minDimension 720 gives 120.
		if (tempThumbSize == 0) {
			thumbSize = (int) (minDimension / 600f * 100);
		} else {
			thumbSize = tempThumbSize;
		}
		// Derived from the final thumb size: thumbSize 120 with minDimension 720 gives 120 * 720 /
		// 80 = 1080.
		summarySize = (int) (thumbSize * minDimension / 80f);

		ShareLinkTemplate shareTemplate;
		// An unknown share method name falls back to SUBJECT_LINK.
		try {
			shareTemplate = ShareLinkTemplate.valueOf(sp.getString("share_method", "SUBJECT_LINK"));
		} catch (Exception e) {
			shareTemplate = ShareLinkTemplate.SUBJECT_LINK;
		}
		shareLinkTemplate = shareTemplate;

		// Runs on every rebuild, before ValraZo.initSettings stores this instance and calls
		// Settings.init.
		NewSyncTask.initAutoSync();
	}

	public static int getRotationLock() {
		return rotationLock;
	}

	public static void setRotationLock(int rotationLock) {
		// Memory is updated before the commit and the broadcast, so listeners calling the getter
		// see the new value.
		Settings.rotationLock = rotationLock;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
		Editor edit = sp.edit();
		edit.putInt("rotation_lock_int", rotationLock);
		edit.commit();
		ValraZo.getCtx().sendBroadcast(Intents.screenChangeIntent);

	}

	public static boolean isScreenOn() {
		return screenOn;
	}

	public static void setScreenOn(boolean screenOn) {
		// Shares screenChangeIntent with the rotation lock, so a receiver of that intent cannot
		// tell which of the two changed.
		Settings.screenOn = screenOn;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
		Editor edit = sp.edit();
		edit.putBoolean("screen_on", screenOn);
		edit.commit();
		ValraZo.getCtx().sendBroadcast(Intents.screenChangeIntent);
	}

	public static OnlineMode getSyncMode() {
		return syncMode;
	}

	public static void setSyncMode(OnlineMode syncMode) {
		// Stored by enum name, which init parses back with valueOf.
		Settings.syncMode = syncMode;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
		Editor edit = sp.edit();
		edit.putString("sync_mode", syncMode.name());
		edit.commit();
		ValraZo.getCtx().sendBroadcast(Intents.modeChangeIntent);
	}

	public static Theme getTheme() {
		return theme;
	}

	public static void setTheme(Theme theme) {
		// Unlike the other setters it sends no broadcast, so the new theme is seen only by code
		// that calls getTheme afterwards.
		Settings.theme = theme;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
		Editor edit = sp.edit();
		edit.putString("post_theme", theme.name());
		edit.commit();
	}

	public static boolean isShowAll() {
		return showAll;
	}

	public static void setShowAll(boolean showAll) {
		// Acts only on a real change, so repeating the current value sends no broadcast and shows
		// no toast.
		if (Settings.showAll != showAll) {
			Settings.showAll = showAll;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
			Editor edit = sp.edit();
			// Stored as int 1 or 0 under "show.all"; init treats only 1 as true.
			edit.putInt("show." + "all", showAll ? 1 : 0);
			edit.commit();
			ValraZo.getCtx().sendBroadcast(Intents.filterChangeIntent);
			if (showAll) {
				Toast.makeText(ValraZo.getCtx(), R.string.toast_show_all, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ValraZo.getCtx(), R.string.toast_show_unread, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static boolean isNewToOld() {
		return newToOld;
	}

	public static void setNewToOld(boolean newToOld) {
		if (Settings.newToOld != newToOld) {
			Settings.newToOld = newToOld;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
			Editor edit = sp.edit();
			// The sort flag is a boolean under sort_desc, which init defaults to true, newest
			// first.
			edit.putBoolean("sort_desc", newToOld);
			edit.commit();
			ValraZo.getCtx().sendBroadcast(Intents.filterChangeIntent);
			if (newToOld) {
				Toast.makeText(ValraZo.getCtx(), R.string.toast_sort_new_first, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ValraZo.getCtx(), R.string.toast_sort_old_first, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Must run after ValraZo.ctx is set; reloads every static value from preferences.
	 */
	public static void init() {
		// Defaults when a key is absent are unread only, newest first, ONLINE sync, screen-on off
		// and rotation lock 0. The keys must match the ones the setters write.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
		showAll = sp.getInt("show." + "all", 0) == 1;
		newToOld = sp.getBoolean("sort_desc", true);
		syncMode = OnlineMode.valueOf(sp.getString("sync_mode", "ONLINE"));
		theme = Theme.getFromSettings(ValraZo.getCtx());
		screenOn = sp.getBoolean("screen_on", false);
		rotationLock = sp.getInt("rotation_lock_int", 0);
	}

}
