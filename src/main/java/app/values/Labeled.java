package app.values;

/**
 * accepts takes any Object, so implementations must cope with unrelated types.
 */
public interface Labeled<T> extends Element {

    String getLabel();

    String getDescription();

    boolean accepts(final Object object);
}
