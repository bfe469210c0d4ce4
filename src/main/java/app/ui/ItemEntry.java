package app.ui;

/**
 * Holds one selectable entry; toString returns the label, so adapters that call toString show the
 * label text.
 */
public class ItemEntry {
    public final String label;
    public final int code;
    public final int count;
    /**
     * Only this field is mutable; the two-argument-less constructor starts it as true.
     */
    public boolean enabled;

    public ItemEntry(String label, int code, int count) {
        this(label, code, count, true);
    }

    public ItemEntry(String label, int code, int count, boolean enabled) {
        this.label = label;
        this.code = code;
        this.count = count;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return label;
    }
}
