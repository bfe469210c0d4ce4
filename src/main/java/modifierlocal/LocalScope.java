/*
 * Scope contract: check hasKey before calling getLocal. Subclasses must use the public
 * constructor, passing a marker that is ignored.
 */
package modifierlocal;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class LocalScope {
    public abstract <T> T getLocal(ModifierLocalKey<T> key);

    public abstract boolean hasKey(ModifierLocalKey<?> key);

    private LocalScope() {
    }

    public LocalScope(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
