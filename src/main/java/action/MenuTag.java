/*
 * Names a map action mode by a fixed key and holds its current selection, which setValue can
 * replace at any time.
 */
package action;

import android.os.Bundle;

/**
 * Tag of a map action mode: names the mode and holds what it has selected (a feature, a list of
 * features or coordinates).
 */
public class MenuTag {

    private final String key;
    /**
     * Untyped; null until setValue runs.
     */
    private Object value;

    public MenuTag(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Called when the host saves its state; modes that keep state override it.
     */
    public void onSaveState(Bundle state) {
    }
}
