/*
 * Concrete key that forwards its factory to the base with an ignored null marker.
 */
package modifierlocal;

import kotlin.jvm.functions.Function0;

public final class ValueKey<T> extends ModifierLocalKey<T> {
    public ValueKey(Function0<? extends T> factory) {
        super(factory, null);
    }
}
