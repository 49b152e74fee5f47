/*
 * Reads the stream preference list and keeps, for each stream, the value of its
 * subscription-ordering preference.
 */
package ru.qualatix.greader.methods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.qualatix.greader.AtomHandler;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;
import ru.qualatix.greader.model.Obj;

/**
 * The "subscription-ordering" preference of each stream, keyed by the stream's simple id.
 */
public final class GetOrdering implements NetworkRunnable<Map<String, String>> {
    @Override
    public Map<String, String> execute(GoogleReader r) throws Exception {
        Map<String, String> result = new HashMap<String, String>();
        Obj prefs = Calls.getObj(r, "/reader/api/0/preference/stream/list", Calls.params()).objects.get("streamprefs");
        // A reply without streamprefs gives an empty map. Streams with no subscription-ordering
        // entry are left out. If a stream had two such entries, the later one would win.
        if (prefs != null)
            for (Map.Entry<String, List<Obj>> stream : prefs.lists.entrySet())
                for (Obj pref : stream.getValue())
                    if ("subscription-ordering".equals(pref.strings.get("id")))
                        result.put(AtomHandler.getSimpleId(stream.getKey()), pref.strings.get("value"));
        return result;
    }
}
