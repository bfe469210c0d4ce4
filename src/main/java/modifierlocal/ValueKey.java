package modifierlocal;

import functions.Producer;

public final class ValueKey<T> extends ModifierLocalKey<T> {
    public ValueKey(Producer<? extends T> factory) {
        // The null marker only selects the public superclass constructor, which delegates straight
        // on.
        super(factory, null);
    }
}
