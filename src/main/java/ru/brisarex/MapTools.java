/*
 * Shorthand builders for small mutable HashMaps and for lists of string pairs; each larger asMap
 * overload builds on the next smaller one and adds one entry.
 */
package ru.brisarex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapTools {

	public static <K, V> Map<K, V> asMap(K k1, V v1) {
		final Map<K, V> m = new HashMap<K, V>();
		m.put(k1, v1);
		return m;
	}

	public static <K, V> Map<K, V> asMap(K k1, V v1, K k2, V v2) {
		// A repeated key keeps the later value, since put overwrites.
		final Map<K, V> m = asMap(k1, v1);
		m.put(k2, v2);
		return m;
	}

	public static <K, V> Map<K, V> asMap(K k1, V v1, K k2, V v2, K k3, V v3) {
		final Map<K, V> m = asMap(k1, v1, k2, v2);
		m.put(k3, v3);
		return m;
	}

	/**
	 * Pairs up key, value, key, value... The list is mutable, so callers may add more pairs.
	 */
	public static List<KeyValue<String, String>> asPairs(String... keysAndValues) {
		final List<KeyValue<String, String>> result = new ArrayList<KeyValue<String, String>>(keysAndValues.length / 2);
		// The i + 1 bound drops an odd trailing key: asPairs("a", "1", "b") gives only a=1.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			result.add(new KeyValue<String, String>(keysAndValues[i], keysAndValues[i + 1]));
		}
		return result;
	}
}
