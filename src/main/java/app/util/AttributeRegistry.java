/*
 * Process-wide registry that hands out one shared AttributeMap per id and creates it lazily on the
 * first request.
 */
package app.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AttributeRegistry {


  private static Map<String, AttributeMap> attributeMaps = new ConcurrentHashMap<>(4);
  private static Lock lock = new ReentrantLock();

  /**
   * Drops every map. Callers still holding an old instance keep using it, while the next
   * getOrCreate for that id hands out a fresh empty map.
   */
  public static void clearAll() {
    attributeMaps.clear();
  }

  /**
   * Double-checked creation: the lock-free lookup serves maps that already exist, and the second
   * lookup under the lock stops two threads from each installing a different new map for the same
   * id.
   */
  public static AttributeMap getOrCreate(String attributeMapId) {
    AttributeMap n = null;
    n = attributeMaps.get(attributeMapId);
    if (n != null) {
      return n;
    }
    try {
      lock.lock();
      n = attributeMaps.get(attributeMapId);
      if (n != null) {
        return n;
      }
      n = new AttributeHashMap();
      attributeMaps.put(attributeMapId, n);
    } catch (Exception ex) {
      n = attributeMaps.get(attributeMapId);
      if (n != null) {
        return n;
      }
      n = new AttributeHashMap();
      attributeMaps.put(attributeMapId, n);
    } finally {
      lock.unlock();
    }
    // Returns the stored instance, so every caller asking for the same id shares one map.
    return attributeMaps.get(attributeMapId);
  }
}
