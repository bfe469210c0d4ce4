package modifierlocal;

import functions.Producer;

public final class ModifierLocalKt {
    /**
     * Each call creates a distinct key, because keys match only by identity.
     */
    public static final <T> ValueKey<T> keyOf(Producer<? extends T> factory) {
        return new ValueKey<>(factory);
    }
}
