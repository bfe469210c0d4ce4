/*
 * Modifier element carrying one value and the key under which LocalProvider exposes it.
 */
package modifierlocal;

import androidx.compose.ui.Modifier;

public interface LocalValue<T> extends Modifier.Element {
    ValueKey<T> getKey();

    T getValue();
}
