/*
 * Static accessor for the shared empty scope singleton.
 */
package modifierlocal;

public final class LocalScopeKt {
    public static final LocalScope emptyScope() {
        return EmptyLocalScope.INSTANCE;
    }
}
