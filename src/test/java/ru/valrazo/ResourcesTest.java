/*
 * Checks the app's resources against what its Java code expects. Layouts, menus and preference
 * screens from the LAYOUTS, MENUS and PREFS tables are built under every theme of Theme,
 * preference defaults are compared with the values the code reads, and theme attributes and
 * drawables read by StyleHelper must resolve. themes() collects the theme ids, id() turns names
 * into ids by reflection on the R classes, and FragmentFactory with FragmentStub lets layouts
 * holding fragment elements inflate without creating fragments. literalIdsArePinned and
 * actionBarSherlockStyleableIndexesHold read src/main and target/aar paths relative to the working
 * directory, so they need the module root as working directory and a built ActionBarSherlock
 * R.txt.
 */
package ru.valrazo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.melvono.common.styles.StyleHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Resources against what the code expects: every layout, menu and preference screen under every
 * theme, the ids the code uses as numbers, the theme attributes StyleHelper reads, and the
 * ActionBarSherlock styleable indexes compiled into its classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ResourcesTest {

	/**
	 * Views the code looks up, per layout, as "id:Class" (Class defaults to View, a plain name is
	 * in android.widget; "android:x" is a framework id; class "fragment" is a &lt;fragment&gt;).
	 */
	private static final String[][] LAYOUTS = {
		{"about_dlg", "root lblAppName:TextView lblMainText:TextView btnRateMe:Button btnFeedback:Button"},
		{"account", "login:EditText password:EditText btnOk:Button btnCancel:Button tokenExpired"},
		{"accounts_ac", "fragment:fragment"},
		{"accounts_fragment", "android:list:ListView android:empty"},
		{"accounts_item", "image:ImageView text1:TextView lblAdditionInfo:TextView"},
		{"actionbar_title", "aa_title:TextView aa_subtitle:TextView"},
		{"activity_post", "fragment:fragment"},
		{"activity_post_list", "posts_fragment:fragment"},
		{"activity_tablet", "feeds:fragment posts:fragment post:fragment feedsDivider postsDivider"},
		{"error", "text:TextView cancel_btn:Button cb:CheckBox info:TextView send_btn:Button"},
		{"feed_dialog", "account:Spinner fragment:fragment cancel:Button"},
		{"feedly_account", "login:ru.melvono.common.feedly.FeedlyLoginWebView"},
		{"feeds", "Feeds:fragment"},
		{"feeds_child", "feeds_label:TextView feeds_unread:TextView feeds_cached:TextView"},
		{"feeds_fragment", "android:list:ExpandableListView android:empty"},
		{"feeds_group", "feeds_label:TextView feeds_unread:TextView feeds_cached:TextView"},
		{"ia_post", "fragment:fragment"},
		{"new_install_dlg", "root lblAppName:TextView lblMainText:TextView btnFeatures:Button btnWhatsNew:Button"
				+ " btnRate:ImageView btnFeedback:ImageView btnTwitter:ImageView btnFacebook:ImageView"},
		{"notloaded", "nl_checkbox:CheckBox nl_btn_dismiss nl_btn_settings"},
		{"plugins", "plugins_fragment:fragment"},
		{"plugins_item", "plugins_list_item_icon:ImageView plugins_list_item_label:TextView"
				+ " plugins_list_item_is_plugin_enabled:CheckBox"},
		{"plugins_list", "android:list:ListView android:empty"},
		{"post_browser", "webViewRollUp:ru.valrazo.ui.post.PostBrowser"
				+ " progressBar:ru.melvono.common.widgets.SimpleProgressBar loading:ProgressBar"},
		{"post_fragment_noswipe", "viewflow:ru.seldalin.viewflow.ViewFlow viewflowindic:ru.seldalin.viewflow.FlowIndicator"},
		{"post_fragment_swipe", "swipe:ru.melvono.common.swipe.SwipeView viewflow:ru.seldalin.viewflow.ViewFlow"
				+ " viewflowindic:ru.seldalin.viewflow.FlowIndicator"},
		{"post_title", "feedName:TextView postName:TextView time:TextView pagecounter:TextView play:TextView img_panel"
				+ " download:ImageView download_error:ImageView images:ImageView images_error:ImageView audio:ImageView"
				+ " video:ImageView audio_download:ImageView video_download:ImageView audio_download_error:ImageView"
				+ " video_download_error:ImageView webRss:ru.valrazo.ui.post.TextImageButton"},
		{"post_title_tablet", "feedName:TextView postName:TextView time:TextView pagecounter:TextView play:TextView"
				+ " img_panel download:ImageView download_error:ImageView images:ImageView images_error:ImageView"
				+ " audio:ImageView video:ImageView audio_download:ImageView video_download:ImageView"
				+ " audio_download_error:ImageView video_download_error:ImageView buttons:LinearLayout"},
		{"posts_list", "android:list:ListView android:empty"},
		{"preferences_account", "android:list:ListView preferences_account_delete:Button"},
		{"progress_in_status_bar", "mainText:TextView subText:TextView progressBar:ProgressBar"},
		{"read_post_item", "readPostTitle:ru.seldalin.widgets.CheckableTextView favorite:ImageView"
				+ " readPostSummary:ru.seldalin.widgets.CheckableTextView textDownloaded:ImageView textError:ImageView"
				+ " imageDownloaded:ImageView imageError:ImageView musicNotDownloaded:ImageView"
				+ " videoNotDownloaded:ImageView musicDownloaded:ImageView videoDownloaded:ImageView"
				+ " musicError:ImageView videoError:ImageView readPostDate:ru.seldalin.widgets.CheckableTextView"
				+ " readPostImg:ImageView readPostFeedTitle:ru.seldalin.widgets.CheckableTextView listProgressBar"
				+ " horizontalList"},
		{"row_post", "title:TextView author:TextView catDate:TextView text:TextView rowRoot"},
		{"selectmode", "ts_top_menu li_root aa_title:TextView sl_online_btn:ru.valrazo.ui.post.TextImageButton"
				+ " sl_offline_btn:ru.valrazo.ui.post.TextImageButton sl_online_desc:TextView sl_offline_desc:TextView"},
		{"ttrss_account", "TTRssServerName:EditText GoogleLoginText:EditText GoogleLoginPassword:EditText"
				+ " GoogleLoginOK:Button GoogleLoginCancel:Button TTRssTokenExpired"},
		{"unmounted", "um_ok:Button"},
		{"widget_list", "refresh:ImageView btnApp labelParentTitle:TextView idsTxt:TextView btnMore list:ListView"},
	};

	/** Item ids each menu must hold. */
	private static final String[][] MENUS = {
		{"accounts_ac_main", "accounts_ac_main_menu_add accounts_ac_main_menu_backup accounts_ac_main_menu_restore"},
		{"accounts_items_context", "accounts_items_context_menu_delete"},
		{"feeds_menu", "menu_refresh green_markAll send_logs menu_all_unread rotation preferences menu_accounts"
				+ " theme_Light theme_Dark theme_Holo_Light theme_Holo_Dark theme_Lelyak green_plugins green_about"},
		{"post_menu", "mark_all_posts star leave share"},
		{"posts_context", "menu_share menu_unread menu_mark_above menu_mark_below"},
		{"posts_menu", "menu_show menu_refresh menu_sort menu_rotation_stream menu_mark"},
	};

	/**
	 * Keys each preference screen must hold, as "key:Type=default" (Type: a Preference class
	 * without the "Preference" suffix, empty for any; the default is the one the code reads).
	 */
	private static final String[][] PREFS = {
		{"preferences", "scrolling_enabled:CheckBox=true load_content_new:CheckBox=false load_images:CheckBox=false"
				+ " load_audio_podcasts:CheckBox=false load_video_podcasts:CheckBox=false mark_auto:CheckBox=false"
				+ " tablet_mode:CheckBox swipe_left_action:List=next swipe_right_action:List=prev"
				+ " goto_feeds_empty:=true load_images_unread:=true load_images_wifi_only:=false notification:"
				+ " schedule: fullscreen:=false locale:=DEF backup: restore: sync_mode:List=ONLINE"
				+ " open_web_new:CheckBox=true open_only_cached:CheckBox=true ask_to_mark:CheckBox=true"
				+ " article_padding:=DEF article_font:=SERIF feeds_font_size:=18 posts_font_size:=15"
				+ " fast_scroll:CheckBox=false display_orientation:=5 swipe_sens:=105 better_mobile_view:CheckBox=true"
				+ " justify_text:CheckBox=false bold_text:CheckBox=false dont_cache:CheckBox=false"
				+ " link_open_browser:CheckBox=false volume_change:CheckBox=true swipe_enabled:CheckBox=true"
				+ " volume_scroll:CheckBox=false scroll_value:=150 show_zoom_buttons:CheckBox=false"
				+ " pinch_to_zoom:CheckBox=true post_font_size:=15 plugin_state:List=ON_DEMAND"
				+ " swipe_up_action:List=none swipe_down_action:List=mark ignore_font_family:CheckBox=true"
				+ " ignore_article_colors:CheckBox=true notification_color:List=DEFAULT show_notification:CheckBox=true"
				+ " simple_notification:CheckBox=false mark_read:List=NONE last_post:CheckBox=true"
				+ " post_summary:CheckBox=true post_thumb:CheckBox=true use_https:CheckBox=false tap_to_change:CheckBox=true"
				+ " tap_to_scroll:CheckBox=true post_line_height:=125 debug_mode:CheckBox=false"
				+ " show_error_notification:CheckBox=false thumb_size:=0 full_sync:CheckBox=false"
				+ " bold_unread:CheckBox=false share_method:List=SUBJECT_LINK post_theme:List=LIGHT"
				+ " auto_sync:CheckBox=false auto_sync_time:=60 auto_sync_wifi_only:CheckBox=true"
				+ " auto_sync_wifi_connected:CheckBox=false auto_sync_charge_only:CheckBox=false"
				+ " auto_sync_charge_connected:CheckBox=false load_offline_starred:CheckBox=true"
				+ " auto_sync_not_more_often:CheckBox=false auto_sync_not_more_often_time:=15"
				+ " auto_sync_startup:CheckBox=false full_text_service:List=INSTAPAPER max_favourites_age:=91"
				+ " max_unread_fetch:=1000 max_read_age:=3"},
		{"account_preferences", "a_load_content_new:CheckBox=false a_load_images:CheckBox=false"
				+ " a_load_audio_podcasts:CheckBox=false a_load_video_podcasts:CheckBox=false a_load_images_unread:=true"
				+ " a_load_images_wifi_only:=false load_data:PreferenceCategory disabled: a_custom_settings:CheckBox=false"
				+ " a_auto_sync:CheckBox=false a_auto_sync_time:=60 a_auto_sync_wifi_only:CheckBox=false"
				+ " a_auto_sync_wifi_connected:CheckBox=false a_auto_sync_charge_only:CheckBox=false"
				+ " a_auto_sync_charge_connected:CheckBox=false a_load_offline_starred:CheckBox=true"
				+ " a_auto_sync_not_more_often:CheckBox=false a_auto_sync_not_more_often_time:=15"
				+ " a_auto_sync_startup:CheckBox=false a_full_text_service:List=INSTAPAPER a_max_read_age:=3"
				+ " a_max_favourites_age:=91 a_max_unread_fetch:=1000"},
		{"feed_preferences", "f_load_content_new:CheckBox f_load_images:CheckBox f_load_audio_podcasts:CheckBox"
				+ " f_load_video_podcasts:CheckBox f_ignore:CheckBox load_data:PreferenceCategory disabled:"
				+ " f_custom_preferences:CheckBox f_open_web_new:CheckBox f_open_only_cached:CheckBox f_full_text_service:List"},
		{"widget_preferences", "unread_only-%d:CheckBox=true summary-%d:CheckBox=true new_to_old-%d:CheckBox=true feed-%d:"},
	};

	/** Theme attributes read as icons that StyleHelper.maskImage decodes (Icons[1..13] of beta.R). */
	private static final int[] ICON_ATTRS = {0x7f01007e, 0x7f01007f, 0x7f010080, 0x7f010081, 0x7f010082, 0x7f010083,
			0x7f010084, 0x7f010085, 0x7f010086, 0x7f010087, 0x7f010088, 0x7f010089, 0x7f01008a};
	/** Theme colour attributes: Icons[0], PostFragment[2], PostFragment[4] and the named ones. */
	private static final int[] COLOR_ATTRS = {0x7f01007d, 0x7f010079, 0x7f01007b, R.attr.action_barIcon,
			R.attr.iconColor, R.attr.post_action_color, R.attr.post_buttons_color, R.attr.cacheBackgroundColor};
	/** Drawables the code decodes as bitmaps by name (the numbered ones come from public.xml). */
	private static final int[] MASKS = {R.drawable.ic_add, R.drawable.ic_save, R.drawable.ic_restore,
			R.drawable.ic_configuration, R.drawable.ic_paneli_kartinka, R.drawable.ic_paneli_video,
			R.drawable.ic_paneli_vol, R.drawable.ic_paneli_pis, R.drawable.fast_image, R.drawable.video,
			R.drawable.music_player, R.drawable.file, R.drawable.star, R.drawable.youtube};

	/**
	 * Taken from Robolectric before each test; res is its Resources, used to resolve ids and to
	 * name them in failure messages.
	 */
	private Application app;
	private Resources res;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		res = app.getResources();
		ValraZo.initSettings();
	}

	/** Every distinct theme id of Theme.java: main, preference screen and dialog. */
	private static Set<Integer> themes() {
		// If several Theme values share an id it is checked once; the LinkedHashSet also keeps
		// enum order, so failures come in a stable order.
		final Set<Integer> ids = new LinkedHashSet<>();
		for (Theme t : Theme.values()) {
			ids.add(t.themeResourceId);
			ids.add(t.themeOnlyActionBarResourceId);
			ids.add(t.themeDialogResourceId);
		}
		return ids;
	}

	/**
	 * Names with the "android:" prefix (8 characters) are looked up in android.R.id whatever the
	 * type, e.g. "android:list" gives android.R.id.list; other names go to the nested class R$type
	 * of ru.valrazo, so id("layout", "about_dlg") reads R.layout.about_dlg. A missing name throws
	 * NoSuchFieldException and fails the calling test.
	 */
	private static int id(String type, String name) throws Exception {
		if (name.startsWith("android:"))
			return android.R.id.class.getField(name.substring(8)).getInt(null);
		return Class.forName("ru.valrazo.R$" + type).getField(name).getInt(null);
	}

	@Test
	public void layoutsMenusAndPreferencesLoadUnderEveryTheme() throws Exception {
		// The check runs both ways: each listed layout must exist, and any layout left after
		// removing them, ignoring the abs__ and sherlock_ ones, has no entry in LAYOUTS.
		final Set<String> names = new TreeSet<>();
		for (Field f : R.layout.class.getFields())
			if (!f.getName().startsWith("abs__") && !f.getName().startsWith("sherlock_"))
				names.add(f.getName());
		for (String[] l : LAYOUTS)
			assertTrue("layout " + l[0], names.remove(l[0]));
		assertTrue("layouts without expectations: " + names, names.isEmpty());

		for (int theme : themes()) {
			final String themeName = res.getResourceEntryName(theme);
			final Context ctx = new ContextThemeWrapper(app, theme);
			StyleHelper.setTheme(theme, ctx.getTheme());
			// A LayoutInflater accepts a factory only once, so each theme gets a fresh clone on
			// which FragmentFactory can be set.
			final LayoutInflater inflater = LayoutInflater.from(ctx).cloneInContext(ctx);
			inflater.setFactory2(new FragmentFactory());
			for (String[] l : LAYOUTS) {
				// The FrameLayout parent only supplies layout params for the root; with
				// attachToRoot false the layout's own root is returned and searched.
				final View root = inflater.inflate(id("layout", l[0]), new FrameLayout(ctx), false);
				// Each entry splits into id and optional class: "android:list:ListView" loses its
				// prefix first, giving id android:list and class android.widget.ListView, while
				// "root" has no class and only needs to exist.
				for (String view : l[1].split(" ")) {
					final boolean framework = view.startsWith("android:");
					final String[] parts = (framework ? view.substring(8) : view).split(":");
					final String idName = (framework ? "android:" : "") + parts[0];
					final View v = root.findViewById(id("id", idName));
					assertNotNull(themeName + " " + l[0] + ": no " + idName, v);
					if (parts.length > 1) {
						final String cls = parts[1];
						if ("fragment".equals(cls)) {
							// Only FragmentFactory creates FragmentStub views, so this proves the
							// id sits on a fragment element.
							assertTrue(l[0] + ": " + idName + " is no <fragment>", v instanceof FragmentStub);
						} else {
							// A class with a dot, such as ru.valrazo.ui.post.PostBrowser, is used
							// as written; isInstance lets subclasses pass.
							final Class<?> c = Class.forName(cls.contains(".") ? cls : "android.widget." + cls);
							assertTrue(themeName + " " + l[0] + ": " + idName + " is " + v.getClass().getName(),
									c.isInstance(v));
						}
					}
				}
			}
			// These three layouts are also built as RemoteViews, whose apply throws when a layout
			// holds a view class that RemoteViews does not allow.
			for (String remote : new String[]{"progress_in_status_bar", "row_post", "widget_list"})
				assertNotNull(new RemoteViews(app.getPackageName(), id("layout", remote)).apply(ctx, new FrameLayout(ctx)));

			// Each menu is inflated twice, by ActionBarSherlock's MenuInflater into its
			// MenuBuilder and by the platform MenuInflater into a PopupMenu's menu, and every
			// listed item id must be found in both.
			for (String[] m : MENUS) {
				final com.actionbarsherlock.internal.view.menu.MenuBuilder abs =
						new com.actionbarsherlock.internal.view.menu.MenuBuilder(ctx);
				new com.actionbarsherlock.view.MenuInflater(ctx).inflate(id("menu", m[0]), abs);
				final android.view.Menu menu = new PopupMenu(ctx, new View(ctx)).getMenu();
				new android.view.MenuInflater(ctx).inflate(id("menu", m[0]), menu);
				for (String item : m[1].split(" ")) {
					assertNotNull(m[0] + ": " + item, abs.findItem(id("id", item)));
					assertNotNull(m[0] + ": " + item, menu.findItem(id("id", item)));
				}
			}

			for (String[] p : PREFS) {
				// A new PrefsHost is built for every screen and theme; setTheme comes before
				// create() so the activity starts under the theme being checked.
				final ActivityController<PrefsHost> controller = Robolectric.buildActivity(PrefsHost.class);
				controller.get().setTheme(theme);
				final PrefsHost host = controller.create().get();
				host.addPreferencesFromResource(id("xml", p[0]));
				for (String key : p[1].split(" ")) {
					final String name = key.substring(0, key.indexOf(':'));
					final Preference pref = host.findPreference(name);
					assertNotNull(themeName + " " + p[0] + ": " + name, pref);
					// E.g. "scrolling_enabled:CheckBox=true" expects exactly
					// android.preference.CheckBoxPreference, "load_data:PreferenceCategory" keeps
					// its name since it already starts with Preference, and "notification:" only
					// needs the key. The class name must match exactly, so a subclass fails.
					String type = key.substring(key.indexOf(':') + 1).replaceAll("=.*", "");
					if (!type.isEmpty()) {
						type = type.startsWith("Preference") ? type : type + "Preference";
						assertEquals(p[0] + ": " + name, "android.preference." + type, pref.getClass().getName());
					}
				}
			}
		}
	}

	@Test
	public void preferenceDefaultsMatchTheCode() throws Exception {
		for (String[] p : PREFS) {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
			// Clearing first keeps values of the previous screen out; readAgain true makes
			// setDefaultValues apply the XML defaults even if it ran before, and it fills only
			// keys without a value, which the clear guarantees.
			sp.edit().clear().commit();
			PreferenceManager.setDefaultValues(app, id("xml", p[0]), true);
			final Map<String, ?> all = sp.getAll();
			for (String key : p[1].split(" ")) {
				// Keys without "=", like tablet_mode:CheckBox, have no default to compare.
				if (!key.contains("="))
					continue;
				final String name = key.substring(0, key.indexOf(':'));
				final String value = key.substring(key.indexOf('=') + 1);
				// Only "true" and "false" become Boolean; anything else is compared as a String,
				// so feeds_font_size=18 passes only if the stored default is the string "18".
				final Object expected = "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
				assertEquals(p[0] + ": " + name, expected, all.get(name));
			}
		}
	}

	/** Each number the code uses as a resource id is pinned in public.xml and names a resource of that type. */
	@Test
	public void literalIdsArePinned() throws Exception {
		// The pattern takes type, name and a lowercase hex id from each public entry, in that
		// attribute order.
		final String pub = new String(Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
		final Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"([^\"]+)\" id=\"0x([0-9a-f]+)\"").matcher(pub);
		final Set<Integer> pinned = new TreeSet<>();
		while (m.find()) {
			// Parsing as long and narrowing also accepts eight hex digits above 0x7fffffff that
			// Integer.parseInt would reject. Each pinned id must name exactly package:type/name in
			// the built resources.
			final int id = (int) Long.parseLong(m.group(3), 16);
			pinned.add(id);
			assertEquals(app.getPackageName() + ":" + m.group(1) + "/" + m.group(2), res.getResourceName(id));
		}
		// Matches a hex literal 0x7f plus six hex digits, or a ten-digit decimal starting with
		// 2130 or 2131; word boundaries keep digits inside longer numbers out.
		final Pattern literal = Pattern.compile("\\b(0x7f[0-9a-fA-F]{6}|213[01]\\d{6})\\b");
		// The string suffix test picks .java files, while Path.endsWith compares whole name
		// elements, so only a file whose trailing elements are ru, valrazo, beta and R.java is
		// skipped.
		Files.walk(new File("src/main/java").toPath())
				.filter(f -> f.toString().endsWith(".java") && !f.endsWith("ru/valrazo/beta/R.java"))
				.forEach(f -> {
					try {
						final Matcher l = literal.matcher(new String(Files.readAllBytes(f), "UTF-8"));
						while (l.find()) {
							final String s = l.group(1);
							// Hex literals are parsed like the public.xml ids, decimal ones
							// directly; each must be among the pinned ids.
							final int id = s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
							assertTrue(f + ": " + s + " is not pinned", pinned.contains(id));
						}
					} catch (java.io.IOException e) {
						// The forEach lambda cannot throw the checked IOException, so it is
						// rethrown unchecked and still fails the test.
						throw new RuntimeException(e);
					}
				});
		// beta.R's styleables that the code reads resolve to the app attrs.
		for (int attr : ru.valrazo.beta.R.styleable.TextImageButton)
			assertEquals("attr", res.getResourceTypeName(attr));
		// For these two arrays only the first entry is checked, by its entry name.
		assertEquals("lineColor", res.getResourceEntryName(ru.valrazo.beta.R.styleable.SimpleFlowIndicator[0]));
		assertEquals("state_read", res.getResourceEntryName(ru.valrazo.beta.R.styleable.state[0]));
	}

	/** What StyleHelper reads from each theme, and the bitmaps maskImage decodes. */
	@Test
	public void themesDefineWhatStyleHelperReads() throws Exception {
		// resolveAttribute with resolveRefs true follows references, so v.resourceId is the
		// resource finally named and v.type the final value type; one TypedValue is reused for
		// every lookup.
		for (int theme : themes()) {
			final String name = res.getResourceEntryName(theme);
			final Resources.Theme t = new ContextThemeWrapper(app, theme).getTheme();
			final TypedValue v = new TypedValue();
			for (int attr : ICON_ATTRS) {
				assertTrue(name + " " + res.getResourceEntryName(attr), t.resolveAttribute(attr, v, true));
				// decodeResource returns null for a resource it cannot decode as a bitmap, such as
				// an XML drawable, so each icon must be a bitmap image.
				assertNotNull(name + " " + res.getResourceEntryName(attr), BitmapFactory.decodeResource(res, v.resourceId));
			}
			for (int attr : COLOR_ATTRS) {
				assertTrue(name + " " + res.getResourceEntryName(attr), t.resolveAttribute(attr, v, true));
				// The type range covers the integer colour forms; a reference to a colour resource
				// passes once resolved, a string or dimension does not.
				assertTrue(name + " " + res.getResourceEntryName(attr), v.type >= TypedValue.TYPE_FIRST_COLOR_INT
						&& v.type <= TypedValue.TYPE_LAST_COLOR_INT);
			}
			// getResourceId falls back to 0 when the attribute is unset, and getDrawable(0) throws
			// Resources.NotFoundException, so an unset attribute fails here rather than at
			// assertNotNull.
			for (int attr : new int[]{0x7f01006e, 0x7f01006f, 0x7f01000f}) {
				final TypedArray a = t.obtainStyledAttributes(new int[]{attr});
				assertNotNull(name + " " + res.getResourceEntryName(attr), res.getDrawable(a.getResourceId(0, 0), t));
				a.recycle();
			}
			// This attribute only has to resolve; its type is not checked.
			assertTrue(name + " postsListMargin", t.resolveAttribute(0x7f01005c, v, true));
		}
		// Both ids must name style resources; their names are not checked.
		for (int theme : new int[]{0x7f0c0059, 0x7f0c005a})
			assertEquals("style", res.getResourceTypeName(theme));
		// MASKS and the numbered drawables share one TreeSet, so an id listed twice is decoded
		// once.
		final Set<Integer> masks = new TreeSet<>();
		for (int id : MASKS)
			masks.add(id);
		for (int id : new int[]{0x7f020095, 0x7f020096, 0x7f02009b, 0x7f02009d, 0x7f02009e, 0x7f0200c3, 0x7f0200c6,
				0x7f0200c9, 0x7f0200cd})
			masks.add(id);
		for (int id : masks)
			assertNotNull(res.getResourceEntryName(id), BitmapFactory.decodeResource(res, id));
	}

	/**
	 * ActionBarSherlock's classes.jar has its styleable indexes inlined from its own build: the
	 * arrays this build generates must keep every attr at that index.
	 */
	@Test
	public void actionBarSherlockStyleableIndexesHold() throws Exception {
		// R.txt lines read like "int styleable SherlockTheme_actionBarSize 7"; lines of the int[]
		// arrays or of other types are skipped, and each index must equal the constant of the same
		// name in this build's com.actionbarsherlock.R.styleable.
		final File rTxt = new File("target/aar/actionbarsherlock/R.txt");
		int checked = 0;
		for (String line : Files.readAllLines(rTxt.toPath())) {
			final String[] p = line.split(" ");
			if (!"int".equals(p[0]) || !"styleable".equals(p[1]))
				continue;
			assertEquals(p[2], Integer.parseInt(p[3]),
					com.actionbarsherlock.R.styleable.class.getField(p[2]).getInt(null));
			checked++;
		}
		// More than 100 matches are required so that an empty or unrelated R.txt cannot pass.
		assertTrue(checked > 100);
		for (int theme : themes()) {
			// The dialog themes of LIGHT, HOLO_LIGHT and LELYAK are left out of the per-theme
			// comparison.
			if (theme == Theme.LIGHT.themeDialogResourceId || theme == Theme.HOLO_LIGHT.themeDialogResourceId
					|| theme == Theme.LELYAK.themeDialogResourceId)
				continue;
			// Indexes as ActionBarSherlock 4.4.0 compiled them into its classes: SherlockTheme_actionBarSize 7,
			// _actionBarItemBackground 9, _selectableItemBackground 20, _homeAsUpIndicator 53.
			final Resources.Theme t = new ContextThemeWrapper(app, theme).getTheme();
			// The TypedArray holds values by position in SherlockTheme; if this build put another
			// attr at 7, 9, 20 or 53, peekValue would read that attr and its type, data or
			// resourceId would differ from a direct resolveAttribute.
			final TypedArray a = t.obtainStyledAttributes(com.actionbarsherlock.R.styleable.SherlockTheme);
			final int[][] indexes = {{7, com.actionbarsherlock.R.attr.actionBarSize},
					{9, com.actionbarsherlock.R.attr.actionBarItemBackground},
					{20, com.actionbarsherlock.R.attr.selectableItemBackground},
					{53, com.actionbarsherlock.R.attr.homeAsUpIndicator}};
			for (int[] i : indexes) {
				final String what = res.getResourceEntryName(theme) + " " + res.getResourceEntryName(i[1]);
				final TypedValue byIndex = a.peekValue(i[0]);
				final TypedValue byAttr = new TypedValue();
				assertTrue(what, t.resolveAttribute(i[1], byAttr, true));
				// peekValue is null when the slot has no value in the theme, so this runs before
				// byIndex's fields are read.
				assertNotNull(what, byIndex);
				assertEquals(what, byAttr.type, byIndex.type);
				assertEquals(what, byAttr.data, byIndex.data);
				assertEquals(what, byAttr.resourceId, byIndex.resourceId);
			}
			a.recycle();
		}
	}

	/** Stands in for a &lt;fragment&gt;: checks its class and keeps its id. */
	static final class FragmentStub extends View {
		FragmentStub(Context ctx) {
			super(ctx);
		}
	}

	/**
	 * Called for every tag during inflation; returning null for anything but "fragment" lets the
	 * inflater build those views itself. For a fragment element it asserts that the class
	 * attribute names a support-library Fragment subclass, then returns a FragmentStub carrying
	 * the element's android:id, or View.NO_ID without one, so findViewById and the FragmentStub
	 * check in the layout test can find it.
	 */
	private static final class FragmentFactory implements LayoutInflater.Factory2 {
		@Override
		public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
			if (!"fragment".equals(name))
				return null;
			final String cls = attrs.getAttributeValue(null, "class");
			try {
				assertTrue(cls, android.support.v4.app.Fragment.class.isAssignableFrom(Class.forName(cls)));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(cls, e);
			}
			final View v = new FragmentStub(ctx);
			v.setId(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", View.NO_ID));
			return v;
		}

		@Override
		public View onCreateView(String name, Context ctx, AttributeSet attrs) {
			// The Factory entry point has no parent and passes on null.
			return onCreateView(null, name, ctx, attrs);
		}
	}

	/** Hosts addPreferencesFromResource. */
	public static class PrefsHost extends PreferenceActivity {
	}
}
