/*
 * A mutable string-keyed attribute bag backed by a HashMap, with fluent setters and get-or-put
 * helpers. Values are stored as plain objects and the typed getters cast on read, so a key must be
 * read with the type it was written with.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public class AttributeHashMap implements AttributeMap {

  private final Map<String, Object> attributes = new HashMap<>();

  public static AttributeMap of(Map<String, Object> attributes) {
    AttributeHashMap n = new AttributeHashMap();
    n.reset(attributes);
    return n;
  }

  @Override
  public Object getOrPutAttribute(String name, Object value) {
    if (getAttribute(name) == null) {
      setAttribute(name, value);
    }
    return getAttribute(name);
  }

  @Override
  public AttributeMap setBoolean(String id, boolean value) {
    setAttribute(id, value);
    return this;
  }

  public AttributeMap putAll(Map<String, Object> attributes) {
    this.attributes.putAll(attributes);
    return this;
  }

  /**
   * Copies the entries into a new instance through of. The value objects are shared between both
   * maps, not duplicated.
   */
  public Object clone() {
    return of(attributes);
  }

  public void clear() {
    this.attributes.clear();
  }

  /**
   * Called to reset the properties to the given properties.
   * @param attributes The new Attributes.
   */
  protected final void reset(final Map<String, Object> attributes) {
    clear();
    putAll(attributes);
  }

  @Override
  public AttributeMap setInt(String id, int value) {
    setAttribute(id, value);
    return this;
  }

  @Override
  public Object getAttribute(String attribute) {
    return attributes.get(attribute);
  }

  @Override
  public int getInt(String attribute) {
    // The cast unboxes an Integer: a missing key throws NullPointerException, and a value of
    // another type throws ClassCastException.
    return (int) getAttribute(attribute);
  }

  @Override
  public String getString(String attribute) {
    return (String) getAttribute(attribute);
  }

  @Override
  public int getOrPutInt(String attribute, int value) {
    if (getAttribute(attribute) == null) {
      setInt(attribute, value);
    }
    // After the put the key holds an Integer, unless it already held another type, in which case
    // getInt throws.
    return getInt(attribute);
  }

  @Override
  public void remove(String attribute) {
    attributes.remove(attribute);
  }

  @Override
  public AttributeMap setAttribute(String attribute, Object value) {
    attributes.put(attribute, value);
    return this;
  }
}
