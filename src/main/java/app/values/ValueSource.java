package app.values;

import kotlin.reflect.KCallable;

/**
 * Joins KCallable and kotlin.Function under the single type parameter R.
 */
public interface ValueSource<R> extends KCallable<R>, kotlin.Function<R> {
}
