/*
 * Holds a label, icon resource and code for one entry, plus a mutable enabled flag defaulting to
 * true; toString returns the label, so displays that render by toString show it.
 */
package app.ui;

public class ItemEntry {
    public final String label;
    public final int iconRes;
    public final int code;
    public boolean enabled;

    public ItemEntry(String label, int iconRes, int code) {
        this(label, iconRes, code, true);
    }

    public ItemEntry(String label, int iconRes, int code, boolean enabled) {
        this.label = label;
        this.iconRes = iconRes;
        this.code = code;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return label;
    }
}
