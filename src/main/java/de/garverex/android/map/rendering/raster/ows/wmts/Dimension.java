/*
 * Holds one dimension of a WMTS layer: its identifier, an optional default value and the list of
 * allowed values. getValue picks the single value to use for that dimension.
 */
package de.garverex.android.map.rendering.raster.ows.wmts;

import java.util.List;

/**
 * A WMTS layer dimension (e.g. TIME): its identifier, default and allowed values.
 */
public class Dimension {
    private final String identifier;
    private final String defaultValue;
    private final List<String> values;

    public Dimension(String identifier, String defaultValue, List<String> values) {
        this.identifier = identifier;
        this.defaultValue = defaultValue;
        this.values = values;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * The value sent with a tile request: the default, else the first allowed value.
     */
    public String getValue() {
        // An empty default counts as absent. For example, default "" with values ["a", "b"] falls
        // through and returns "a".
        if (defaultValue != null && !defaultValue.isEmpty()) {
            return defaultValue;
        }
        // Returns null when there is no usable default and the list is null or empty.
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }
}
