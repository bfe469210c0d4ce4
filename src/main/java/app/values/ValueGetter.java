/*
 * Joins Supplier2 and Value without adding members; Supplier2 already extends Value.
 */
package app.values;

public interface ValueGetter<V> extends Supplier2<V>, Value<V>  {
}
