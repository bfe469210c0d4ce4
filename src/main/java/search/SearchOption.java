/*
 * Immutable value and label pair for list inputs; an ArrayAdapter shows its toString, so the label
 * is what the spinner displays.
 */
package search;

/**
 * One option of a list input: the key that goes into the search condition and its label.
 */
public class SearchOption<K, V> {
    private final K value;
    private final V label;

    public SearchOption(K value, V label) {
        this.value = value;
        this.label = label;
    }

    public K getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null label shows as empty text.
        return label != null ? label.toString() : "";
    }
}
