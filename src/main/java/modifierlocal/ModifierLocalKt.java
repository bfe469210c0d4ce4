/*
 * Makes a new ValueKey on every call; because keys compare by identity, each call yields a
 * distinct local.
 */
package modifierlocal;

import kotlin.jvm.functions.Function0;

public final class ModifierLocalKt {
    public static final <T> ValueKey<T> keyOf(Function0<? extends T> factory) {
        return new ValueKey<>(factory);
    }
}
