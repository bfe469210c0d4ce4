package app.values;

import t5.l_2;

/**
 * get maps one T to one V; projection returns the matching Projection.
 */
public interface Mapper<T, V> extends Value<V>, l_2<T, V> {

    V get(final T input);

    interface Projection<T, V> extends ValueSource, l_2<T, V> {
    }

    Projection<T, V> projection();
}
