/*
 * Tests the five built-in plugins in three places: the plugin settings screen, the plugin bar on
 * the post screen, and each plugin's own activity. Activities are built with Robolectric
 * controllers. The tests then check the intents they start, the stored preferences, the clipboard,
 * toasts and Settings values. Lists and badges fill in asynchronously, so each check first waits
 * through AppHost.await. The post-bar test needs a finished sync so that PostActivity has a post
 * to show.
 */
package ru.valrazo.jobs;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.valrazo.Intents;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.host.AppHost;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.StreamType;
import ru.valrazo.plugins.Plugins;
import ru.valrazo.plugins.PluginsActivity;
import ru.valrazo.plugins.backlight.BacklightActivity;
import ru.valrazo.plugins.copy.CopyTextActivity;
import ru.valrazo.plugins.facebook.FacebookShareActivity;
import ru.valrazo.plugins.rotlock.RotationLockActivity;
import ru.valrazo.plugins.share.ShareTextActivity;
import ru.valrazo.sync.Sync;
import ru.valrazo.ui.post.PluginButton;
import ru.valrazo.ui.post.PostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the built-in plugins are discovered, listed, switched on and off, and run from the post view. */
@RunWith(RobolectricTestRunner.class)
public class PluginsJobsTest {
	/**
	 * JUnit wraps every test in this rule, giving each one a fresh app environment.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/** The plugin screen's rows: label → its enabled checkbox. */
	private static List<View> rows(PluginsActivity a) {
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		// Waits for all five built-ins before building rows, so a half-filled list can't make box
		// report a plugin as missing.
		AppHost.await("the plugin list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 5);
		ListAdapter ad = lv.getAdapter();
		List<View> rows = new ArrayList<View>();
		// getView with a null convertView builds a new row for each position; the tests click its
		// checkbox directly, without the row being attached.
		for (int i = 0; i < ad.getCount(); i++) rows.add(ad.getView(i, null, lv));
		return rows;
	}

	private static CheckBox box(List<View> rows, String label) {
		for (View r : rows) {
			// Matches the row's label text exactly against the localized label string.
			if (label.equals(((TextView) r.findViewById(R.id.plugins_list_item_label)).getText().toString())) {
				return (CheckBox) r.findViewById(R.id.plugins_list_item_is_plugin_enabled);
			}
		}
		// Fails with the label named, instead of a NullPointerException later.
		throw new AssertionError(label + " is not listed");
	}

	@Test
	public void builtInsAreListedAndSwitched() {
		PluginsActivity a = Robolectric.buildActivity(PluginsActivity.class).setup().get();
		List<View> rows = rows(a);
		// Defaults: backlight and facebook start enabled; copy text, share text and rotation lock
		// start disabled.
		assertTrue(box(rows, a.getString(R.string.plugin_backlight_label)).isChecked());
		assertTrue(box(rows, a.getString(R.string.plugin_facebook_label)).isChecked());
		assertFalse(box(rows, a.getString(R.string.plugin_copy_text_label)).isChecked());
		assertFalse(box(rows, a.getString(R.string.plugin_share_text_label)).isChecked());
		assertFalse(box(rows, a.getString(R.string.plugin_rotlock_label)).isChecked());

		box(rows, a.getString(R.string.plugin_rotlock_label)).performClick();
		box(rows, a.getString(R.string.plugin_backlight_label)).performClick();
		box(rows, a.getString(R.string.plugin_facebook_label)).performClick();
		// Each getBoolean default is the opposite of the expected value, so a missing key fails
		// the assert. After three clicks only rotation lock is on.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("plugin_ru.valrazo.beta_rotlock", false));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("plugin_ru.valrazo.beta_backlight", true));
		assertTrue(Plugins.isPluginsEnabled());
		box(rows, a.getString(R.string.plugin_rotlock_label)).performClick();
		// Turning rotation lock back off leaves all five disabled.
		assertFalse("all off: no plugin bar", Plugins.isPluginsEnabled());

		// Discovery runs again and the test waits for all five plugins before checking that the
		// stored choices still apply.
		Plugins.discover();
		AppHost.await("the plugins to be found again", () -> Plugins.plugins.size() == 5);
		assertFalse("the choices outlive a new discovery", Plugins.isPluginsEnabled());
	}

	private static List<PluginButton> buttons(View v, List<PluginButton> out) {
		// Collects PluginButtons depth-first and doesn't search inside a PluginButton's own
		// children.
		if (v instanceof PluginButton) out.add((PluginButton) v);
		else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static String badge(PluginButton b) throws Exception {
		// Reads the field "img" declared on PluginButton's superclass, then the field "text"
		// declared on img's type. Renaming either field or changing the class hierarchy makes this
		// throw NoSuchFieldException.
		Field img = b.getClass().getSuperclass().getDeclaredField("img"), text = img.getType().getDeclaredField("text");
		img.setAccessible(true);
		text.setAccessible(true);
		return (String) text.get(img.get(b));
	}

	@Test
	public void postViewButtonsRunTheirPlugins() throws Exception {
		long acc = AppHost.addAccount(AccountType.BAZQUX, "bob@bazqux.com", "bq-bob", null, null, null);
		ValraZo.getCtx().sendBroadcast(Intents.syncIntent(acc, 0, StreamType.ALL, true));
		// Waits until the full sync has ended and at least one post is stored, so the post screen
		// has something at position 0.
		AppHost.await("the sync", () -> !Sync.isFullSyncing(acc) && DatabaseUtils.longForQuery(ValraZo.db, "select count(*) from post", null) > 0);

		Intent open = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("pos", 0)
				.putExtra("stream", new StreamInfo(acc, 0, StreamType.ALL, false)).putExtra("showAll", true).putExtra("newToOld", true);
		PostActivity p = Robolectric.buildActivity(PostActivity.class, open).setup().get();
		// topMenu is read by reflection and searched for the plugin buttons it holds.
		Field f = PostActivity.class.getDeclaredField("topMenu");
		f.setAccessible(true);
		List<PluginButton> bar = buttons((View) f.get(p), new ArrayList<PluginButton>());
		// Two buttons: backlight and facebook, the plugins that builtInsAreListedAndSwitched shows
		// as enabled by default.
		assertEquals("the plugins on by default", 2, bar.size());
		PluginButton backlight = bar.stream().filter(b -> b.plugin.id.equals("backlight")).findFirst().get();
		PluginButton facebook = bar.stream().filter(b -> b.plugin.id.equals("facebook")).findFirst().get();
		AppHost.await("the shown post to reach the bar", () -> {
			try {
				// "..." counts as not ready yet. Reflection errors are wrapped in AssertionError
				// because the lambda can't throw checked exceptions.
				return badge(facebook) != null && !"...".equals(badge(facebook));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Digits and dots with an optional k, such as "37" or "1.2k".
		assertTrue("a share count", badge(facebook).matches("[0-9.]+k?"));
		facebook.performClick();
		Intent share = shadowOf(p).getNextStartedActivity();
		assertEquals(FacebookShareActivity.class.getName(), share.getComponent().getClassName());
		String link = share.getStringExtra("link");
		// The shared link must belong to exactly one stored post.
		assertEquals(1, DatabaseUtils.longForQuery(ValraZo.db, "select count(*) from post where link = ?", new String[]{link}));
		// Running the share activity with the plugin's intent must start a VIEW intent for the
		// sharer URL with the link encoded.
		Intent view = shadowOf(Robolectric.buildActivity(FacebookShareActivity.class, share).setup().get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link), view.getDataString());

		// The screen state is recorded first so the toggle can be checked either way. For example,
		// if on is true, the screen must end off and the badge must read backlight_off.
		boolean on = Settings.isScreenOn();
		backlight.performClick();
		Intent run = shadowOf(p).getNextStartedActivity();
		assertEquals(BacklightActivity.class.getName(), run.getComponent().getClassName());
		Robolectric.buildActivity(BacklightActivity.class, run).setup();
		assertNotEquals(on, Settings.isScreenOn());
		AppHost.await("the plugin's reply on the button", () -> {
			try {
				return p.getString(on ? R.string.backlight_off : R.string.backlight_on).equals(badge(backlight));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void textPluginsCopyShareAndRotationLockToggles() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The HTML "<p>Bees <b>count</b></p>" must reach the clipboard as plain "Bees count"; trim
		// allows whitespace around the text.
		Robolectric.buildActivity(CopyTextActivity.class, new Intent(ctx, CopyTextActivity.class).putExtra("text", "<p>Bees <b>count</b></p>")).setup();
		assertEquals("Bees count", ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().trim());
		assertEquals(ctx.getString(R.string.toast_text_copied), ShadowToast.getTextOfLatestToast());

		ShareTextActivity s = Robolectric.buildActivity(ShareTextActivity.class, new Intent(ctx, ShareTextActivity.class)
				.putExtra("link", "http://127.0.0.1/a.html").putExtra("title", "A").putExtra("text", "body")).setup().get();
		// The share activity starts a chooser whose EXTRA_INTENT is the SEND intent checked below.
		Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("A", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://127.0.0.1/a.html"));

		Robolectric.buildActivity(RotationLockActivity.class, new Intent(ctx, RotationLockActivity.class).putExtra("rotation", 1)).setup();
		assertEquals(1, Settings.getRotationLock());
		// The same rotation value is sent twice: the first call sets the lock to 1, the second
		// clears it back to 0.
		Robolectric.buildActivity(RotationLockActivity.class, new Intent(ctx, RotationLockActivity.class).putExtra("rotation", 1)).setup();
		assertEquals(0, Settings.getRotationLock());
	}
}
