/*
 * Read access to a value by its ModifierLocalKey; LocalReader's default implementation searches
 * ancestor nodes.
 */
package modifierlocal;

public interface LocalReadable {
    <T> T getLocal(ModifierLocalKey<T> key);
}
