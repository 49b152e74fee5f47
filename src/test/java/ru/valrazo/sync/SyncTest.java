/*
 * Tests Sync and SyncStreamTask against a real app database, without the app's own start-up. setUp
 * points ValraZo's static context and handler at the Robolectric application and main looper and
 * clears its database and DAO statics, so each test gets them afresh through ValraZo's getters. It
 * also empties FeedsCache and resets Sync with Sync.init, and tearDown closes the database. The
 * tests cover SyncItem equality and serialization, how Sync counts running items and informs
 * listeners, and how loadOnePart pages through a stream using a fake Api.
 */
package ru.valrazo.sync;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.brisarex.MapTools;
import ru.qualatix.api.Api;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.PostsContainer;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.FeedsCache;
import ru.valrazo.data.dao.Inter;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;
import ru.valrazo.model.StreamType;
import ru.valrazo.sync.newtasks.SyncStreamTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sync item identity, the running-item registry, and how SyncStreamTask pages through a stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SyncTest {

    @Before
    public void setUp() throws Exception {
        setStatic("ctx", RuntimeEnvironment.getApplication());
        setStatic("handler", new Handler(Looper.getMainLooper()));
        // Nulling these makes the later getWriteDao, getReadDao and getNewSyncDao calls build them
        // against this test's application.
        for (String f : new String[]{"db", "readDao", "writeDao", "newSyncDao"}) setStatic(f, null);
        FeedsCache.invalidate();
        Sync.init();
    }

    @After
    public void tearDown() {
        // db stays null when a test never touches the database, hence the check.
        if (ValraZo.db != null) ValraZo.db.close();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = ValraZo.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void itemsAreEqualByAccountTypeAndParametersOnly() throws Exception {
        SyncItem full = new SyncItem(1, Sync.FULL, null, MapTools.asMap("toSync", (Object) new StreamInfo(1, 5, StreamType.FEED, true)));
        // Equality ignores the fourth argument: a full sync with a toSync extra equals a bare one
        // and has the same hash. An empty map in the third slot also equals none.
        assertEquals(new SyncItem(1, Sync.FULL), full);
        assertEquals(new SyncItem(1, Sync.FULL).hashCode(), full.hashCode());
        assertEquals(new SyncItem(1, Sync.FULL, new HashMap<String, Object>(), null), new SyncItem(1, Sync.FULL));
        assertNotEquals(new SyncItem(2, Sync.FULL), full);
        assertNotEquals(new SyncItem(1, Sync.SUBSCRIPTIONS), full);
        // The third argument does count: the same STREAM item with start true and with start false
        // are not equal.
        assertNotEquals(new SyncItem(1, Sync.STREAM, MapTools.asMap("start", (Object) true), null),
                new SyncItem(1, Sync.STREAM, MapTools.asMap("start", (Object) false), null));
        assertFalse(full.equals(null));
        // it travels as an intent extra
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A serialization round trip keeps equality, type and extras, which lets the item travel
        // as an intent extra.
        new ObjectOutputStream(bytes).writeObject(full);
        SyncItem copy = (SyncItem) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(full, copy);
        assertEquals(Sync.FULL, copy.type);
        assertEquals(full.extras, copy.extras);
    }

    @Test
    public void listenersHearTheFirstStartAndTheLastEnd() {
        final List<String> heard = new ArrayList<String>();
        SyncListener l = new SyncListener() {
            @Override
            public void onSyncStart(SyncItem item) {
                heard.add("start " + item.type);
            }

            @Override
            public void onSyncEnd(SyncItem item) {
                heard.add("end " + item.type);
            }
        };
        Sync.addListener(l, null);
        SyncItem save = new SyncItem(1, Sync.SAVE_STATUS, null, MapTools.asMap("updateServerCount", (Object) true));
        // Two equal SAVE_STATUS items count as two running. Only the first start is heard, and
        // after one end the item still counts as syncing.
        Sync.setSyncing(save, true);
        Sync.setSyncing(new SyncItem(1, Sync.SAVE_STATUS), true);
        Sync.setSyncing(new SyncItem(1, Sync.FULL, null, MapTools.asMap("toSync", (Object) null)), true);
        assertTrue(Sync.isFullSyncing(1));
        assertFalse(Sync.isFullSyncing(2));
        Sync.setSyncing(save, false);
        assertTrue(Sync.isSyncing(new SyncItem(1, Sync.SAVE_STATUS)));
        // The second end of SAVE_STATUS brings its count to zero, so its end is heard. FULL then
        // ends too.
        Sync.setSyncing(save, false);
        Sync.setSyncing(new SyncItem(1, Sync.FULL), false);
        assertFalse(Sync.isSyncing(null));
        // The listener only hears its calls once the main looper is idled, which gives the order
        // of the expected list.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("start SAVE_STATUS", "start FULL", "end SAVE_STATUS", "end FULL"), heard);
    }

    /**
     * The server lists i9 .. i0, newest first; i9 and i5 are stored. Fetch 2 at a time.
     */
    @Test
    public void streamPartsStartAtTheTopThenContinueWhereTheLastStopped() throws Exception {
        long account = ValraZo.getWriteDao().insertAccount("acc", "t", AccountType.BAZQUX, true, null, null, null);
        final StreamInfo stream = new StreamInfo(account, 0, StreamType.ALL, false);
        final List<String> server = new ArrayList<String>();
        for (int i = 9; i >= 0; i--) server.add("i" + i);
        final List<List<String>> fetched = new ArrayList<List<String>>();
        Api api = new FakeApi() {
            @Override
            public List<String> getIds(String streamId, Integer n, boolean newToOld, boolean unreadOnly, Long newerThan, String continuation) {
                // Ignores the continuation and always returns the first n ids from the top, newest
                // first.
                return new ArrayList<String>(server.subList(0, Math.min(n, server.size())));
            }

            @Override
            public List<Entry> getItems(List<String> ids) {
                fetched.add(ids);
                List<Entry> entries = new ArrayList<Entry>();
                for (String id : ids)
                    entries.add(new Entry(id, id, "feed/f", "F", 0, null, null, null, null, null, Long.parseLong(id.substring(1)) * 1000,
                            false, new HashSet<String>(Collections.singleton("state/com.google/reading-list")), 0, null, null, null));
                return entries;
            }
        };
        Account a = ValraZo.getReadDao().getAccount(account);
        // i9 and i5 are stored to leave gaps. fetched is cleared afterwards so that only the
        // task's own getItems calls are recorded.
        ValraZo.getNewSyncDao().insertEntries(api.getItems(Arrays.asList("i9", "i5")), stream, new HashSet<Long>());
        fetched.clear();

        // the top part: only what is missing among the top two
        PostsContainer top = new PostsContainer();
        // With n of 2 the top ids are i9 and i8. i9 is already stored, so only i8 is fetched,
        // giving crawl 8000 and one new id.
        SyncStreamTask.loadOnePart(api, stream, a, true, null, top, 2, null, false);
        assertEquals(Arrays.asList(Arrays.asList("i8")), fetched);
        assertEquals(8000, top.getMaxCrawl());
        assertEquals(1, top.getNewIds().size());
        // no stored stop: continue after the last stored post (i5), growing the id window past it
        SyncStreamTask.SyncResult r = SyncStreamTask.loadOnePart(api, stream, a, true, new Inter(stream, true, null), new PostsContainer(), 2, null, false);
        // fetched.get(1) is the second getItems call after i8. i3, the last one fetched, becomes
        // both the result's and the stored continuation.
        assertEquals(Arrays.asList("i4", "i3"), fetched.get(1));
        assertEquals("i3", r.inter.continuation);
        assertEquals("i3", ValraZo.getReadDao().getInter(stream, true).continuation);
        // the stored stop leaves the gap (i7, i6) to the top part, and ignores a stray stored post (i0)
        ValraZo.getNewSyncDao().insertEntries(api.getItems(Arrays.asList("i0")), stream, new HashSet<Long>());
        SyncStreamTask.loadOnePart(api, stream, a, true, ValraZo.getReadDao().getInter(stream, true), new PostsContainer(), 2, null, false);
        // Starting from the stored stop i3, the next two ids are i2 and i1. The stored i0 lies
        // beyond them and does not end the part early.
        assertEquals(Arrays.asList("i2", "i1"), fetched.get(3));
        // The middle part also reported that the server holds more items.
        assertTrue(r.atomResult.hasContinuation);
    }

    /** An Api whose methods the tests above do not use. */
    private abstract static class FakeApi implements Api {
        /**
         * Every body returns null or does nothing; getIds and getItems are left for each test's
         * own subclass.
         */
        public Map<String, Long> getUnreadCount() { return null; }
        public List<Feed> getSubscriptions(SortInfo info, Map<String, Long> unreadCount) { return null; }
        public List<String> getTags(SortInfo info) { return null; }
        public Map<String, String> getOrdering() { return null; }
        public void editTag(List<EntryId> posts, String add, String remove) { }
        public void markAllAsRead(String streamId, Long crawl) { }
        public void checkConnection() { }
        public void setAccount(Account account) { }
    }
}
