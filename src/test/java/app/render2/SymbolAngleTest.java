/*
 * Checks that a symbol angle given in gon is converted to degrees once, so that repeated
 * per-feature updates keep the value unchanged.
 */
package app.render2;

import static org.junit.Assert.assertEquals;

import de.garverex.riwajump.model.style.SymbolStyleModel;

import org.junit.Test;

/** A fixed symbol angle in gon is turned into degrees once, not once per feature. */
public class SymbolAngleTest {

    @Test
    public void gonAngleStaysTheSameOverSeveralFeatures() {
        SymbolStyleModel style = new SymbolStyleModel();
        // Selects gon as the angle unit, so "100" means 100 × 0.9 = 90 degrees.
        style.setIntUnitAngle(1);
        SymbolLayout layout = new SymbolLayout(style, null);

        layout.setAngle("100");
        // Three updates must each leave 90; if the conversion were applied again, the angle would
        // drop to 81 and then to 72.9.
        for (int i = 0; i < 3; i++) {
            layout.updateAngle(null);
            assertEquals(90f, layout.getAngle(), 1e-4f);
        }
    }
}
