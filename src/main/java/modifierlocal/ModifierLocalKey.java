/*
 * Identity key for a modifier local, holding the factory that supplies a default when no ancestor
 * provides it. The private constructor is reached through the public one, whose marker is ignored.
 */
package modifierlocal;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ModifierLocalKey<T> {
    private final Function0<T> factory;

    public ModifierLocalKey(Function0 producer, DefaultConstructorMarker defaultConstructorMarker) {
        this(producer);
    }

    private ModifierLocalKey(Function0<? extends T> producer) {
        this.factory = (Function0<T>) producer;
    }

    public final Function0<T> getFactory() {
        return this.factory;
    }
}
