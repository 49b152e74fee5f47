/*
 * Bundles the sort-key map and the fallback rank map that CommonComparator reads by item id.
 */
package ru.qualatix.greader.model;

import java.util.Map;

public final class SortInfo {
    public final Map<String, String> sortMap;
    public final Map<String, Integer> order;

    public SortInfo(Map<String, String> sortMap, Map<String, Integer> order) {
        this.sortMap = sortMap;
        this.order = order;
    }
}
