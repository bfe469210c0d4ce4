/*
 * Scope that exposes exactly one LocalValue under that value's key; setProvider replaces the
 * value, so one scope object can be reused.
 */
package modifierlocal;

import androidx.compose.ui.internal.InlineClassHelperKt;

public final class LocalProvider extends LocalScope {
    private LocalValue<?> provider;

    public LocalProvider(LocalValue<?> provider) {
        super(null);
        this.provider = provider;
    }

    @Override // modifierlocal.LocalScope
    public boolean hasKey(ModifierLocalKey<?> key) {
        // Keys match by identity, so keys made by separate keyOf calls never match each other.
        return key == this.provider.getKey();
    }

    @Override // modifierlocal.LocalScope
    public <T> T getLocal(ModifierLocalKey<T> key) {
        if (!(key == this.provider.getKey())) {
            InlineClassHelperKt.throwIllegalStateException("Check failed.");
        }
        return (T) ((LocalValue) this.provider).getValue();
    }

    public final void setProvider(LocalValue<?> provider) {
        this.provider = provider;
    }
}
