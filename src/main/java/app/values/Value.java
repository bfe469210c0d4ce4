package app.values;

import kotlin.reflect.KCallable;

/**
 * Adds nothing beyond KCallable and keeps the same type parameter.
 */
public interface Value<V> extends KCallable<V> {
}
