package app.values;

/**
 * Joins Member and g5.e_2 under the single type parameter R.
 */
public interface ValueSource<R> extends Member<R>, g5.e_2<R> {
}
