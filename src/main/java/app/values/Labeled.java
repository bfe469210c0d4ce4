/*
 * Declares a label, a description and an acceptance test for any object.
 */
package app.values;

import kotlin.reflect.KAnnotatedElement;

public interface Labeled<T> extends KAnnotatedElement {

    String getLabel();

    String getDescription();

    boolean accepts(final Object object);
}
