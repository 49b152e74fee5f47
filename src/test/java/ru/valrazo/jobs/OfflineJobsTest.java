package ru.valrazo.jobs;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;
import ru.valrazo.host.AppHost;
import ru.valrazo.model.Article;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.stubs.StandIns;
import ru.valrazo.stubs.Store;
import ru.valrazo.text.processing.TextSourceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.valrazo.jobs.SyncJobsTest.awaitSync;
import static ru.valrazo.jobs.SyncJobsTest.bob;
import static ru.valrazo.jobs.SyncJobsTest.column;
import static ru.valrazo.jobs.SyncJobsTest.pref;
import static ru.valrazo.jobs.SyncJobsTest.refresh;
import static ru.valrazo.jobs.SyncJobsTest.requests;

/** Job 9: after a full sync, full texts, images and enclosures are saved per the account's preferences. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
	@Rule
	public final AppHost host = new AppHost();

	static Article post(String title) {
		// column returns the matching _id values as strings, and the first one is parsed and
		// loaded through the read DAO. A title with no row makes get(0) throw, which fails the
		// test.
		return ValraZo.getReadDao().getPost(Long.parseLong(column("select _id from post where title = ?", title).get(0)));
	}

	@Test
	public void fullSyncSavesTextsImagesAndEnclosures() {
		// a device has its storage mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long account = bob();
		pref("full_sync", true);
		pref("load_content_new", true);
		pref("load_images", true);
		pref("load_audio_podcasts", true);
		pref("full_text_service", "ORIGINAL");
		// Called after every pref call, so the sync that refresh starts works from the options set
		// above.
		ValraZo.initSettings();
		refresh();
		awaitSync(account);
		// full text from the post's own page, saved as the post's page
		Article bees = post("Bees and maths");
		assertEquals(LoadStatus.OK, bees.contentCached);
		// Exactly one request for the article over the whole sync shows the page was fetched once.
		assertEquals(1, requests("GET 127.0.0.1/articles/science-2.html").size());
		assertTrue(TextSourceHelper.getCached(bees.id).toString().contains("Bees, it turns out, can count to four."));
		// images of the saved pages: a missing one is an error (the post header's error icon)
		assertEquals(1, requests("GET 127.0.0.1/img/missing.png").size());
		assertEquals(LoadStatus.ERROR, post("Benchmarks, revisited").imagesCached);
		assertEquals(LoadStatus.OK, post("Chip makers race to 20 nm").imagesCached);
		// enclosures
		Article ep1 = post("Episode 1: Origins");
		assertEquals(LoadStatus.OK, ep1.podcastCached);
		assertEquals(LoadStatus.ERROR, post("Episode 2: Lost tapes").podcastCached);
		assertEquals(1, requests("GET 127.0.0.1/media/episode-1.mp3").size());
		long size = 0;
		// Keeps the largest file in the post's folder, so smaller files saved beside the episode
		// don't matter; a missing folder makes listFiles return null, and the loop then fails the
		// test.
		for (File f : new File(StorageTools.getPostSdFolder(ep1.id)).listFiles()) size = Math.max(size, f.length());
		assertEquals(24000, size);
	}

	@Test
	public void nothingIsDownloadedWhenTheAccountDoesNotAskForIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long account = bob();
		pref("full_sync", true);
		ValraZo.initSettings();
		refresh();
		awaitSync(account);
		assertEquals(LoadStatus.NONE, post("Bees and maths").contentCached);
		// The three request counts are summed, so any full-text, article or media fetch makes the
		// total non-zero.
		assertEquals(0, requests("www.instapaper.com").size() + requests("127.0.0.1/articles/").size() + requests("127.0.0.1/media/").size());
	}

	@Test
	public void aMissingImageBeforeALoadedOneKeepsThePostInError() {
		// a post whose first image is gone and whose last one is served
		Store s = StandIns.store();
		// The limit of 10 keeps the last field, the post's HTML, in one piece even if it held a
		// pipe, and it keeps the empty ninth field.
		String[] f = ("item|1004|http://127.0.0.1/feeds/tech.xml|2013-06-04T10:00:00Z|1370340000000|Two charts|Ann Lee|http://127.0.0.1/articles/tech-3.html||"
				+ "<p><img src=\"http://127.0.0.1/img/missing.png\"></p><p><img src=\"http://127.0.0.1/img/comet.png\"></p>").split("\\|", 10);
		s.items.put(0x1004L, ReflectionHelpers.callConstructor(Store.Item.class, ClassParameter.from(String[].class, f), ClassParameter.from(Store.Feed.class, s.feeds.get(f[2]))));
		long account = bob();
		pref("full_sync", true);
		pref("load_images", true);
		ValraZo.initSettings();
		refresh();
		awaitSync(account);
		// The later image was requested, so the loader went on past the missing first one; the
		// status must still stay ERROR afterwards.
		assertTrue(requests("GET 127.0.0.1/img/comet.png").size() > 0);
		assertEquals(LoadStatus.ERROR, post("Two charts").imagesCached);
	}
}
