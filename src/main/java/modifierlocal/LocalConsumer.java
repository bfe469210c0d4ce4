/*
 * Modifier element whose single callback receives a LocalReadable to read locals from.
 */
package modifierlocal;

import androidx.compose.ui.Modifier;

public interface LocalConsumer extends Modifier.Element {
    void onLocalsChanged(LocalReadable locals);
}
