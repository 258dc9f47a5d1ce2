package com.taltato.common.utils;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A concurrent sorted map whose keys carry a priority ("priority#identity", made by
 * {@link #getPriorityKey}). Entries iterate by priority, lowest first when created with
 * {@code ascending} true, highest first otherwise.
 */
public class PriorityConcurrentSkipListMap<K extends String, V> extends ConcurrentSkipListMap<String, V> {
    private static final char SEPARATOR = '#';

    public PriorityConcurrentSkipListMap(boolean ascending) {
        super(comparator(ascending));
    }

    private static Comparator<String> comparator(boolean ascending) {
        return (a, b) -> {
            int pa = getPriorityByKey(a);
            int pb = getPriorityByKey(b);
            if (pa != pb) {
                return ascending ? Integer.compare(pa, pb) : Integer.compare(pb, pa);
            }
            return a.compareTo(b);
        };
    }

    public static String getPriorityKey(int priority, Object owner) {
        return priority + String.valueOf(SEPARATOR) + owner.getClass().getName() + '@'
                + Integer.toHexString(System.identityHashCode(owner));
    }

    public static int getPriorityByKey(String key) {
        int index = key.indexOf(SEPARATOR);
        return Integer.parseInt(index < 0 ? key : key.substring(0, index));
    }

    /** The key under which {@code value} is stored, or null. */
    public String findKey(V value) {
        for (Map.Entry<String, V> entry : entrySet()) {
            if (entry.getValue() == value || (value != null && value.equals(entry.getValue()))) {
                return entry.getKey();
            }
        }
        return null;
    }
}
