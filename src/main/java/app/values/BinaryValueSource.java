/*
 * Combines Mapper and Value under one result type V, adding no members.
 */
package app.values;

public interface BinaryValueSource<T, V> extends Mapper<T, V>, Value<V> {
}
