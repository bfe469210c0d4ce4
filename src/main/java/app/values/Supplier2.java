package app.values;

/**
 * get takes no input and returns a V.
 */
public interface Supplier2<V> extends Value<V>, t5.a_2<V> {

    V get();
}
