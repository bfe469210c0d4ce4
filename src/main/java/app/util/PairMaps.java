/*
 * Builds a one-entry immutable map. Map.ofEntries rejects a null key or value with
 * NullPointerException, and the result throws on any change.
 */
package app.util;

import java.util.AbstractMap;
import java.util.Map;

public final class PairMaps {
    public static Map pairMap(Object key, Object value) {
        return Map.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key, value)});
    }
}
