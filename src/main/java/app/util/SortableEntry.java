/*
 * Pairs a key with a value and orders pairs by value alone; the key only matters for equality,
 * hashing and, when showKey is set, toString. compareTo either compares values as numbers,
 * treating null as zero, or by their type, treating null as an empty string.
 */
package app.util;

import org.apache.commons.lang3.ObjectUtils;

public class SortableEntry<K, V> implements Comparable<SortableEntry<K, V>> {
    private boolean showKey = false;
    private boolean numeric = false;


    private final K key;
    private final V value;

    public SortableEntry(final K key, final V value) {
        this.key = key;
        this.value = value;
    }

    private int compareNumeric(SortableEntry<K, V> sortableEntry) {
        Object o1 = value;
        if (o1 == null) {
            o1 = 0;
        }
        Object o2 = sortableEntry.getValue();
        if (o2 == null) {
            o2 = 0;
        }

        // find numbers
        double d1 = toNumber(o1), d2 = toNumber(o2);
        if (d1 > d2) {
            return 1;
        }
        if (d1 < d2) {
            return -1;
        }
        return 0;
    }

    /**
     * Numbers convert directly; other values are cut one character at a time from the end until
     * the rest parses, so "12px" tries "12px", "12p" and then yields 12.0. The loop never tries an
     * empty string, and text with no numeric prefix gives 0.
     */
    private double toNumber(Object o1) {
        if (o1 == null) {
            return 0;
        }
        if (o1 instanceof Number) {
            return ((Number) o1).doubleValue();
        }
        // remove non-numbers from end of string
        String s = o1.toString();
        for (int cut = 0; cut < s.length(); cut++) {
            String testString = s.substring(0, s.length() - cut);
            try {
                return Double.parseDouble(testString);
            } catch (NumberFormatException e) {
                // ignore, try again
            }
        }
        return 0;
    }

    public int compareTo(final SortableEntry<K, V> sortableEntry) {
        if (numeric) {
            return compareNumeric(sortableEntry);
        }

        Object o1 = value;
        if (o1 == null) {
            o1 = "";
        }
        Object o2 = sortableEntry.getValue();
        if (o2 == null) {
            o2 = "";
        }
        // Values of different classes, or values that are not Comparable, fall back to comparing
        // their strings, so Integer 5 and Long 5 compare equal as "5" and "5".
        if (!o1.getClass().equals(o2.getClass()) || !(o1 instanceof Comparable)) {
            return o1.toString().compareTo(o2.toString());
        }
        if (o1 instanceof String) {
            // Strings compare after lowercasing, so "apple" sorts before "Banana" though plain
            // compareTo would put "B" first.
            return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
        } else {
            return ((Comparable) o1).compareTo(o2);
        }
    }

    /**
     * An entry with a null key or value is never equal to anything, including itself.
     */
    public boolean equals(final Object o) {
        if (key == null || value == null) {
            return false;
        }
        if (!(o instanceof SortableEntry)) {
            return false;
        }
        SortableEntry sortableEntry = (SortableEntry) o;
        return key.equals(sortableEntry.getKey()) && value.equals(sortableEntry.getValue());
    }

    public K getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 83 * hash + (this.key != null ? this.key.hashCode() : 0);
        hash = 83 * hash + (this.value != null ? this.value.hashCode() : 0);
        return hash;
    }

    public V getValue() {
        return value;
    }

    public String toString() {
        if (!showKey) {
            return ObjectUtils.toString(value);
        } else {
            return ObjectUtils.toString(value) + " (" + ObjectUtils.toString(key) + ")";
        }
    }
}
