/*
 * Maps an input T to a V and exposes that mapping as a Projection.
 */
package app.values;

import kotlin.jvm.functions.Function1;

public interface Mapper<T, V> extends Value<V>, Function1<T, V> {

    V get(final T input);

    interface Projection<T, V> extends ValueSource<V>, Function1<T, V> {
    }

    Projection<T, V> projection();
}
