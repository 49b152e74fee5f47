/*
 * Orders categories and feeds for display using a SortInfo and an optional root-ordering string.
 * Each item's string id is looked up in the sort map, and the resulting key's index in the
 * root-ordering string gives its position. The broadcast-friends category is special-cased ahead
 * of everything.
 */
package ru.qualatix.greader.model;

import java.util.Comparator;

public final class CommonComparator<T extends HasId> implements Comparator<T> {

    private final SortInfo info;
    private final String rootOrdering;

    public CommonComparator(SortInfo info, String rootOrdering) {
        this.info = info;
        this.rootOrdering = rootOrdering;
    }

    @Override
    public int compare(T o1, T o2) {
        int result;
        String sort1 = info.sortMap.get(o1.getId());
        String sort2 = info.sortMap.get(o2.getId());
        int pos1 = -1;
        int pos2 = -1;
        // If the first item is the broadcast-friends category it is placed first. This is checked
        // before the second item, so it wins even when both match.
        if (o1 instanceof Cat && "state/com.google/broadcast-friends".equals(o1.getId())) {
            return -1;
        } else if (o2 instanceof Cat && "state/com.google/broadcast-friends".equals(o2.getId())) {
            return 1;
        } else {
            // indexOf does a substring search in the ordering string. For example, with ordering
            // "AABB", key "BB" gives 2 and key "AA" gives 0, so the second item sorts first.
            if (rootOrdering != null && sort1 != null) pos1 = rootOrdering.indexOf(sort1);
            if (rootOrdering != null && sort2 != null) pos2 = rootOrdering.indexOf(sort2);
        }


        // Items with a position come first. Among those without one, categories come before feeds,
        // then the order map decides, with unmapped ids last and in id order.
        if (pos1 == -1 && pos2 == -1) {
            if (o1 instanceof Cat && o2 instanceof Feed) {
                result = -1;
            } else if (o2 instanceof Cat && o1 instanceof Feed) {
                result = 1;
            } else {
                Integer order1 = info.order.get(o1.getId());
                // If neither id is in the order map, the ids are compared as strings. If only the
                // second is mapped, the first goes after it.
                if (order1 == null) return info.order.get(o2.getId()) == null ? o1.getId().compareTo(o2.getId()) : 1;
                Integer order2 = info.order.get(o2.getId());
                if (order2 == null) return -1;
                result = order1.compareTo(order2);
            }
        } else if (pos1 == -1) {
            result = 1;
        } else if (pos2 == -1) {
            result = -1;
        } else {
            if (pos1 == pos2) {
                result = 0;
            } else {
                result = (pos1 < pos2) ? -1 : 1;
            }
        }
        return result;
    }
}
