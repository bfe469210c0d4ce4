/*
 * Read-only holder for one picklist entry: an ID, a label, an optional description, an enabled
 * flag and an optional position.
 */
package app.spinner;

/**
 * Object, das Daten eines Eintrags in einem Picklist-Widget enthält.
 * Wichtig: der Aufruf toString() liefert das Label des Elements.
 *
 */
public class SpinnerItem {

    private Integer itemId;
    private String label;
    private String description;
    private boolean enabled;
    /**
     * Only the five-argument constructor sets this. The other constructors leave it null.
     */
    private Integer position;

    public SpinnerItem(Integer id, String label, boolean enabled) {
        this(id, label, null, enabled);
    }

    public SpinnerItem(Integer id, String label, String description, boolean enabled) {
        this.itemId = id;
        this.label = label;
        this.description = description;
        this.enabled = enabled;
    }

    public SpinnerItem(Integer id, String label, String description, boolean enabled, int position) {
        this.itemId = id;
        this.label = label;
        this.description = description;
        this.enabled = enabled;
        this.position = position;
    }

    public Integer getItemId() {
        return itemId;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the label so ArrayAdapter-based views show it directly. A null label yields null.
     */
    @Override
    public String toString() {
        return label;
    }
}
