/*
 * Creates a map layer model with a fixed key that is always visible and does not switch rendering
 * by scale.
 */
package app.obrovex;

import de.garverex.riwajump.model.layerable.AbstractLayerableModel;

public class ObrovexLayer extends AbstractLayerableModel {
    public ObrovexLayer() {
        this(null);
    }

    public ObrovexLayer(String str) {
        super(str);
        setKey("1174_geonotes");
        setScaleDependentRenderingEnabled(false);
        setVisible(true);
    }
}
