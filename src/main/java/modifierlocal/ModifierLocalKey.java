package modifierlocal;

import functions.Producer;

import runtime.DefaultConstructorMarker;

/**
 * Keys match by reference identity. The factory supplies the value when no ancestor scope provides
 * the key.
 */
public abstract class ModifierLocalKey<T> {
    private final Producer<T> factory;

    public ModifierLocalKey(Producer producer, DefaultConstructorMarker defaultConstructorMarker) {
        this(producer);
    }

    private ModifierLocalKey(Producer<? extends T> producer) {
        this.factory = (Producer<T>) producer;
    }

    public final Producer<T> getFactory() {
        return this.factory;
    }
}
