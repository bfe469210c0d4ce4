/*
 * Shared scope that provides no keys: hasKey is always false and getLocal always throws
 * IllegalStateException, so callers must test hasKey before reading. The single instance is
 * created in the static initializer.
 */
package modifierlocal;

public final class EmptyLocalScope extends LocalScope {
    public static final EmptyLocalScope INSTANCE;

    private EmptyLocalScope() {
        super(null);
    }

    @Override // modifierlocal.LocalScope
    public boolean hasKey(ModifierLocalKey<?> key) {
        return false;
    }

    @Override // modifierlocal.LocalScope
    public <T> T getLocal(ModifierLocalKey<T> key) {
        throw new IllegalStateException("".toString());
    }

    static {
        EmptyLocalScope emptyLocalScope = new EmptyLocalScope();
        INSTANCE = emptyLocalScope;
    }
}
