package app.util;

import java.io.Serializable;

/**
 * Contract for a string-keyed attribute store with typed getters, get-or-put helpers, and setters
 * that return the map for chaining.
 */
public interface AttributeMap extends Serializable, Cloneable {
    Object getOrPutAttribute(String key, Object value);

    AttributeMap setBoolean(String key, boolean value);

    AttributeMap setInt(String key, int value);

    Object getAttribute(String key);

    int getInt(String key);

    String getString(String key);

    int getOrPutInt(String key, int value);

    void remove(String key);

    AttributeMap setAttribute(String key, Object value);
}
