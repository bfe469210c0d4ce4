/*
 * Builds a map-to-view transform by chaining translate and scale calls and checks transform and
 * inverseTransform. The second test shows that a transform with a zero scale cannot be inverted
 * and throws TransformException.
 */
package geom;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The map-to-view transform (y flipped, scaled, shifted) and its inverse agree. */
public class AffineTransformTest {

    @Test
    public void inverseTransformUndoesTheViewTransform() {
        AffineTransform t = new AffineTransform();
        t.translate(0, 100);
        t.scale(1, -1);
        t.scale(2, 2);
        // The last call acts on the point first. (15, 30) moves to (5, 10), doubles to (10, 20),
        // flips to (10, -20) and shifts to (10, 80).
        t.translate(-10, -20);

        double[] view = new double[2];
        t.transform(new double[]{15, 30}, 0, view, 0, 1);
        assertArrayEquals(new double[]{10, 80}, view, 1e-9);

        double[] model = new double[2];
        // Inverting the result must give back the model point (15, 30) within 1e-9.
        t.inverseTransform(view, 0, model, 0, 1);
        assertArrayEquals(new double[]{15, 30}, model, 1e-9);
    }

    @Test(expected = TransformException.class)
    public void collapsedTransformCannotBeInverted() {
        AffineTransform t = new AffineTransform();
        // A zero x scale makes the determinant zero, so the transform has no inverse.
        t.scale(0, 1);
        t.inverseTransform(new double[]{1, 1}, 0, new double[2], 0, 1);
    }
}
