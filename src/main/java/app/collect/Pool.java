/*
 * Contract for object reuse: acquire takes an instance and release hands one back.
 */
package app.collect;

public interface Pool<T> {
    T acquire();

    boolean release(T instance);
}
