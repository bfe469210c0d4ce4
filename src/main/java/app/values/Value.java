package app.values;

/**
 * Adds nothing beyond Member and keeps the same type parameter.
 */
public interface Value<V> extends Member<V> {
}
