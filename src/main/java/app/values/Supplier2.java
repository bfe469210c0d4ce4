/*
 * Supplies a V with no input and is also usable as a Kotlin Function0.
 */
package app.values;

public interface Supplier2<V> extends Value<V>, kotlin.jvm.functions.Function0<V> {

    V get();
}
